// chrome.webNavigation: the frames with this extension's content scripts report their loads
// (foreground/webNavigation.js); the background router brings them to this page.
chrome.webNavigation = { onCommitted: apiEvent(), onDOMContentLoaded: apiEvent(), onCompleted: apiEvent() };

["onCommitted", "onDOMContentLoaded", "onCompleted"].forEach(function (event) {
  bridge.on("webNavigation." + event, function (message) {
    if (message.toExtensionId !== info.id && message.toExtensionId !== "ANY_EXTENSION_ID") return;
    chrome.webNavigation[event].dispatch({ tabId: message.tabId, frameId: message.frameId,
        url: message.url, timeStamp: message.timeStamp });
  });
});
