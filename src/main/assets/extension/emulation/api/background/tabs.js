// chrome.tabs and chrome.extension.getViews of a background page. Tab details come back as JSON
// text (tabInfoJson, queryTabResultJson, extensionViewsJson). sendMessage goes to the content
// scripts of the tab (of one frame with options.frameId), whose runtime.onMessage answers it.
chrome.tabs = {
  get: function (tabId, callback) {
    apiRequest({ name: "getTabInfo", fromExtensionId: info.id, tabId: tabId }, "tabInfoJson", callback);
  },
  query: function (queryInfo, callback) {
    apiRequest({ name: "queryTab", fromExtensionId: info.id, queryTabJson: JSON.stringify(queryInfo) },
        "queryTabResultJson", callback);
  },
  update: function (tabId, properties, callback) {
    if (typeof tabId === "object") { callback = properties; properties = tabId; tabId = undefined; }
    apiRequest({ name: "updateTab", fromExtensionId: info.id, tabId: tabId, updateTabJson: JSON.stringify(properties) },
        "tabInfoJson", callback);
  },
  create: function (properties, callback) {
    apiRequest({ name: "createTab", fromExtensionId: info.id, createTabJson: JSON.stringify(properties) },
        "tabInfoJson", callback);
  },
  remove: function (tabIds, callback) {
    var ids = [].concat(tabIds), left = ids.length;
    ids.forEach(function (tabId) {
      apiRequest({ name: "removeTab", fromExtensionId: info.id, tabId: tabId }, null, function () {
        if (--left === 0 && callback) callback();
      });
    });
  },
  sendMessage: function (tabId, message, options, responseCallback) {
    if (typeof options === "function") { responseCallback = options; options = undefined; }
    sendRuntimeMessage(tabId, (options || {}).frameId, message, responseCallback);
  },
  captureVisibleTab: function (windowId, options, callback) {
    callback = [windowId, options, callback].filter(function (a) { return typeof a === "function"; })[0];
    apiRequest({ name: "captureVisibleTab", fromExtensionId: info.id }, null, function (reply) {
      if (callback) callback(reply && reply.dataUrl);
    });
  }
};

chrome.extension = chrome.extension || {};
chrome.extension.getViews = function (callback) {
  apiRequest({ name: "getExtensionViews", fromExtensionId: info.id }, "extensionViewsJson", callback);
};
