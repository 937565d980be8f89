// Helpers of the API files. apiRequest posts a request and hands the reply's payload to the
// callback: the JSON text of field `field` parsed, or the whole reply when field is not given.
// An error reply (<name>Error) sets chrome.runtime.lastError during the callback.
// Function declarations, so that they are defined whatever the order of the API files.
function apiRequest(message, field, callback, replyName) {
  bridge.request(message, function (reply) {
    var runtime = chrome.runtime || (chrome.runtime = {});
    var failed = /Error$/.test(reply.name);
    if (failed) {
      runtime.lastError = { message: reply.errorMessage || reply.name };
    }
    try {
      if (callback) {
        callback(failed ? undefined
            : field ? JSON.parse(reply[field]) : reply);
      }
    } finally {
      delete runtime.lastError;
    }
  }, replyName);
}

function apiEvent() {
  var listeners = [];
  return {
    addListener: function (fn) { listeners.push(fn); },
    removeListener: function (fn) { listeners = listeners.filter(function (l) { return l !== fn; }); },
    hasListener: function (fn) { return listeners.indexOf(fn) >= 0; },
    dispatch: function () {
      var args = arguments;
      return listeners.map(function (l) { return l.apply(null, args); });
    }
  };
}
