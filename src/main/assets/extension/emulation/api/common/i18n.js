// chrome.i18n: the messages and the UI language come with the runtime info; the accepted
// languages are asked of Java. Each $name$ of a message takes the content of its placeholder
// (placeholder keys in lower case), which may hold $1..$9, before the numbered substitution.
chrome.i18n = {
  getMessage: function (name, substitutions) {
    var entry = info.messages && info.messages[name];
    if (!entry) return "";
    var args = substitutions === undefined ? [] : [].concat(substitutions);
    return entry.message.replace(/\$(\w+)\$/g, function (all, key) {
      var placeholder = entry.placeholders && entry.placeholders[key.toLowerCase()];
      return placeholder ? placeholder.content : all;
    }).replace(/\$(\d)/g, function (all, n) {
      return args[n - 1] === undefined ? "" : String(args[n - 1]);
    });
  },
  getUILanguage: function () { return info.uiLanguage; },
  getAcceptLanguages: function (callback) {
    apiRequest({ name: "getAcceptedLanguages", fromExtensionId: info.id }, "acceptedLanguagesJson", callback);
  }
};
