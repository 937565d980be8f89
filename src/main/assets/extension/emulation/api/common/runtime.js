// chrome.runtime: the extension's id and manifest, one-time messages between content scripts
// and the background page (relayed by the routers as "message" and "response"), and ports:
// "connect" opens one, "message" with the port's connectionId carries its messages and
// "disconnect" (or an error answer to the port's messages) closes it.
var ports = {};

// A port of the connect message `connect`; its messages go to toExtensionId and, from the
// background page, to the tab and frame of the content script at its other end.
function runtimePort(connect, toExtensionId) {
  function send(name, data) {
    bridge.send({ name: name, fromExtensionId: info.id, toExtensionId: toExtensionId, tabId: connect.tabId,
        frameId: connect.frameId, connectionId: connect.connectionId, data: data });
  }
  ports[connect.connectionId] = { name: connect.portName, onMessage: apiEvent(), onDisconnect: apiEvent(),
    postMessage: function (message) {
      if (!ports[connect.connectionId]) throw new Error("Attempting to use a disconnected port object");
      send("message", message);
    },
    disconnect: function () { delete ports[connect.connectionId]; send("disconnect"); } };
  return ports[connect.connectionId];
}

// A one-time message to the extension's pages, or to the content scripts of the tab (and frame);
// the answer's data reaches the callback.
function sendRuntimeMessage(tabId, frameId, message, callback) {
  apiRequest({ name: "message", fromExtensionId: info.id, toExtensionId: info.id,
      tabId: tabId, frameId: frameId, data: message }, null,
      function (reply) { if (callback) callback(reply && reply.data); });
}

function senderOf(message) {
  return { id: message.fromExtensionId, tab: { id: message.tabId }, frameId: message.frameId };
}

chrome.runtime = {
  id: info.id,
  getManifest: function () { return info.manifest; },
  getURL: function (path) { return "iam-extension://" + info.id + "/" + String(path).replace(/^\//, ""); },
  onMessage: apiEvent(),
  onConnect: apiEvent(),
  onInstalled: apiEvent(),
  sendMessage: function (message, callback) {
    sendRuntimeMessage(info.tabId, info.frameId, message, callback);
  },
  connect: function (extensionId, connectInfo) {
    if (typeof extensionId !== "string") { connectInfo = extensionId; extensionId = info.id; }
    var connect = { name: "connect", fromExtensionId: info.id, toExtensionId: extensionId, tabId: info.tabId,
        frameId: info.frameId, portName: connectInfo && connectInfo.name };
    bridge.request(connect);
    return runtimePort(connect, extensionId);
  }
};

bridge.on("message", function (message) {
  if (message.toExtensionId !== info.id) return;
  var port = ports[message.connectionId];
  if (port) return port.onMessage.dispatch(message.data, port);
  chrome.runtime.onMessage.dispatch(message.data, senderOf(message), function (response) {
    bridge.send({ name: "response", fromExtensionId: info.id, toExtensionId: message.fromExtensionId,
        tabId: message.tabId, frameId: message.frameId, connectionId: message.connectionId,
        data: response });
  });
});

bridge.on("connect", function (message) {
  if (message.toExtensionId !== info.id) return;
  var port = runtimePort(message, message.fromExtensionId);
  port.sender = senderOf(message);
  chrome.runtime.onConnect.dispatch(port);
});

["disconnect", "connectError", "messageError"].forEach(function (name) {
  bridge.on(name, function (message) {
    var port = message.toExtensionId === info.id && ports[message.connectionId];
    if (!port) return;
    delete ports[message.connectionId];
    if (/Error$/.test(name)) chrome.runtime.lastError = { message: message.errorMessage || name };
    try {
      port.onDisconnect.dispatch(port);
    } finally {
      delete chrome.runtime.lastError;
    }
  });
});
