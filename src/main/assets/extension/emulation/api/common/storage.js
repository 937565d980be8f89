// chrome.storage.local and chrome.storage.sync. Values travel as JSON text (JSON.stringify on set,
// JSON.parse on get); remove, clear and getBytesInUse name their keys as getStorage does.
// Java sends storageChanged to the extension's pages after every change.
var storageArea = function (type) {
  function request(name, keys, callback, read) {
    var storageRequest = { type: type };
    if (keys !== null && keys !== undefined) {
      var defaults = typeof keys === "object" && !Array.isArray(keys) ? keys : {};
      storageRequest.items = (typeof keys === "string" ? [keys] : Array.isArray(keys) ? keys
          : Object.keys(keys)).map(function (key) {
        return key in defaults ? { key: key, defaultValue: JSON.stringify(defaults[key]) } : { key: key };
      });
    }
    apiRequest({ name: name, fromExtensionId: info.id, storageRequestJson: JSON.stringify(storageRequest) },
        null, function (reply) { if (callback) callback(reply && read ? read(reply) : undefined); });
  }
  return {
    get: function (keys, callback) {
      if (typeof keys === "function") { callback = keys; keys = null; }
      request("getStorage", keys, callback, function (reply) {
        var result = {};
        JSON.parse(reply.storageResponseJson).forEach(function (entry) {
          if (entry.value !== undefined) result[entry.key] = JSON.parse(entry.value);
        });
        return result;
      });
    },
    set: function (items, callback) {
      var setRequest = { type: type, items: Object.keys(items).map(function (key) {
        return { key: key, value: JSON.stringify(items[key]) };
      }) };
      apiRequest({ name: "setStorage", fromExtensionId: info.id, setStorageRequestJson: JSON.stringify(setRequest) },
          null, function () { if (callback) callback(); });
    },
    remove: function (keys, callback) { request("removeStorage", keys, callback); },
    clear: function (callback) { request("clearStorage", null, callback); },
    getBytesInUse: function (keys, callback) {
      if (typeof keys === "function") { callback = keys; keys = null; }
      request("getStorageBytesInUse", keys, callback, function (reply) { return reply.bytesInUse; });
    }
  };
};

chrome.storage = { local: storageArea("local"), sync: storageArea("sync"), onChanged: apiEvent() };

bridge.on("storageChanged", function (message) {
  if (message.toExtensionId !== info.id) return;
  var changes = JSON.parse(message.changesJson);
  Object.keys(changes).forEach(function (key) {
    ["oldValue", "newValue"].forEach(function (field) {
      if (field in changes[key]) changes[key][field] = JSON.parse(changes[key][field]);
    });
  });
  chrome.storage.onChanged.dispatch(changes, message.areaName);
});
