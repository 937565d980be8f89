// chrome.trustedDomain: lets a trusted web page see the installed extensions, set the trusted
// hosts and install an extension from the extension store. The Java side does not check the
// page, so installExtension asks for the details of this host first.
chrome.trustedDomain = {
  getTrustedDomainDetails: function (hostName, callback) {
    apiRequest({ name: "trustedDomain.getTrustedDomainDetails", hostName: hostName }, null,
        callback, "trustedDomain.trustedDomainDetails");
  },
  setTrustedDomains: function (trustedDomains, callback) {
    apiRequest({ name: "trustedDomain.setTrustedDomains", trustedDomains: trustedDomains,
        fromExtensionId: info.id }, null, function () { if (callback) callback(); });
  },
  installExtension: function (extensionId, callback) {
    chrome.trustedDomain.getTrustedDomainDetails(location.hostname, function (details) {
      if (!details || !details.isTrustedDomain) {
        if (callback) callback(false);
        return;
      }
      apiRequest({ name: "trustedDomain.installExtension", extensionId: extensionId,
          fromExtensionId: info.id }, null, function (reply) { if (callback) callback(!!reply); });
    });
  }
};
