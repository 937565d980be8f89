// chrome.runtime: the extension's id and manifest, and one-time messages between content scripts
// and the background page (relayed by the routers as "message" and "response").
chrome.runtime = {
  id: info.id,
  getManifest: function () { return info.manifest; },
  getURL: function (path) { return "iam-extension://" + info.id + "/" + String(path).replace(/^\//, ""); },
  onMessage: apiEvent(),
  onInstalled: apiEvent(),
  sendMessage: function (message, callback) {
    apiRequest({ name: "message", fromExtensionId: info.id, toExtensionId: info.id,
        tabId: info.tabId, frameId: info.frameId, data: message }, null,
        function (reply) { if (callback) callback(reply && reply.data); });
  }
};

bridge.on("message", function (message) {
  if (message.toExtensionId !== info.id) return;
  var sender = { id: message.fromExtensionId, tab: { id: message.tabId }, frameId: message.frameId };
  chrome.runtime.onMessage.dispatch(message.data, sender, function (response) {
    bridge.send({ name: "response", fromExtensionId: info.id, toExtensionId: message.fromExtensionId,
        tabId: message.tabId, frameId: message.frameId, connectionId: message.connectionId,
        data: response });
  });
});
