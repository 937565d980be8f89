// Runs in every page; acts only in an extension's background page. It registers the page, builds
// chrome from the runtime info that comes back, and then tells Java that the chrome APIs are
// complete, which releases the held last background script.
(function () {
  if (location.protocol !== "iam-extension:" || !bridge.viewInfo().isBackgroundPage) return;
  var id = location.host;
  bridge.on("extensionInfo", function (message) {
    if (message.toExtensionId !== id) return;
    var info = JSON.parse(message.info);
    info.id = id;
    window.chrome = createChromeApi(info);
    bridge.send({ name: "backgroundChromeAPIsComplete", fromExtensionId: id });
    window.chrome.runtime.onInstalled.dispatch({ reason: info.onInstalledReason });
  });
  bridge.send({ name: "registerExtension", fromExtensionId: id, isBackgroundPage: true, routingId: 0 });
})();
