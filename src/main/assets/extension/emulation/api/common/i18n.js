// chrome.i18n: the messages and the UI language come with the runtime info; the accepted
// languages are asked of Java.
chrome.i18n = {
  getMessage: function (name, substitutions) {
    var entry = info.messages && info.messages[name];
    if (!entry) return "";
    var args = substitutions === undefined ? [] : [].concat(substitutions);
    return entry.message.replace(/\$(\d)/g, function (all, n) {
      return args[n - 1] === undefined ? "" : String(args[n - 1]);
    });
  },
  getUILanguage: function () { return info.uiLanguage; },
  getAcceptLanguages: function (callback) {
    apiRequest({ name: "getAcceptedLanguages", fromExtensionId: info.id }, "acceptedLanguagesJson", callback);
  }
};
