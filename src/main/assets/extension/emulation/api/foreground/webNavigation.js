// Reports this frame's load to the extension's background page as webNavigation events.
(function () {
  function send(event) {
    bridge.send({ name: "webNavigation." + event, fromExtensionId: info.id, toExtensionId: info.id,
        tabId: info.tabId, frameId: info.frameId, url: location.href, timeStamp: Date.now() });
  }
  send("onCommitted");
  if (document.readyState === "loading") {
    document.addEventListener("DOMContentLoaded", function () { send("onDOMContentLoaded"); });
  } else {
    send("onDOMContentLoaded");
  }
  if (document.readyState !== "complete") {
    window.addEventListener("load", function () { send("onCompleted"); });
  } else {
    send("onCompleted");
  }
})();
