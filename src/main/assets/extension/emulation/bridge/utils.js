// Shared by the three bridges. bridge.send posts a JSON message to the Java side;
// bridge.request adds a connectionId and hands the reply with that connectionId to the callback
// (replies that carry no connectionId are matched by replyName, first come first served);
// bridge.on listens to the messages of one name that no callback took.
var bridge = (function () {
  // Unique per page, so that the ids of relayed messages from other pages never meet this one's.
  var prefix = Math.random().toString(36).slice(2) + ".";
  var nextId = 0;
  var callbacks = {};
  var waiting = {};
  var listeners = {};

  function send(message) {
    extension.postMessage(JSON.stringify(message));
  }

  function request(message, callback, replyName) {
    message.connectionId = prefix + (++nextId);
    if (callback) {
      callbacks[message.connectionId] = callback;
    }
    if (replyName) {
      (waiting[replyName] = waiting[replyName] || []).push(message.connectionId);
    }
    send(message);
  }

  function on(name, listener) {
    (listeners[name] = listeners[name] || []).push(listener);
  }

  extension.setMessageListener(function (text) {
    var message = JSON.parse(text);
    var id = message.connectionId;
    if (!(id in callbacks) && waiting[message.name] && waiting[message.name].length) {
      id = waiting[message.name].shift();
    }
    var callback = callbacks[id];
    if (callback) {
      delete callbacks[id];
      callback(message);
      return;
    }
    (listeners[message.name] || []).forEach(function (listener) { listener(message); });
  });

  // {viewId, isBackgroundPage} of this page, answered by the request interceptor.
  function viewInfo() {
    var xhr = new XMLHttpRequest();
    xhr.open("GET", "iam://view", false);
    xhr.send();
    return JSON.parse(xhr.responseText);
  }

  return { send: send, request: request, on: on, viewInfo: viewInfo };
})();
