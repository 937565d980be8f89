// chrome.cookies: get, getAll, set and remove through the engine's cookie manager. The details
// travel as JSON text; set needs secure and httpOnly, so both default to false.
chrome.cookies = {
  getAll: function (details, callback) {
    apiRequest({ name: "cookies.getAll", fromExtensionId: info.id, cookiesGetAllJson: JSON.stringify(details) },
        null, function (reply) {
          if (callback) callback(reply ? JSON.parse(reply.cookiesGetAllResultsJson || "[]") : undefined);
        });
  },
  get: function (details, callback) {
    chrome.cookies.getAll({ url: details.url, name: details.name }, function (cookies) {
      if (callback) callback(cookies && cookies.length ? cookies[0] : null);
    });
  },
  set: function (details, callback) {
    var cookie = { secure: false, httpOnly: false };
    Object.keys(details).forEach(function (key) { cookie[key] = details[key]; });
    apiRequest({ name: "cookies.set", fromExtensionId: info.id, cookiesSetJson: JSON.stringify(cookie) },
        "cookieInfoJson", callback);
  },
  remove: function (details, callback) {
    apiRequest({ name: "cookies.remove", fromExtensionId: info.id, cookiesRemoveJson: JSON.stringify(details) },
        "cookiesRemoveResultsJson", function (results) { if (callback) callback(results && results[0]); });
  }
};
