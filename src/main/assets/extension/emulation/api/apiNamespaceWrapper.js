// Wraps the API files. createChromeApi(info) builds the chrome object of one extension context;
// info is its runtime info (id, manifest, messages, uiLanguage, tabId, frameId). The API files
// add their namespaces to `chrome` and send through `bridge` (bridge/utils.js).
var createChromeApi = function (info) {
  var chrome = {};
${javascriptApi}
  return chrome;
};
