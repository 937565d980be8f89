// Runs in every page; web pages get the trusted-domain API as trustedDomainBridge.*.
(function () {
  if (!/^https?:$/.test(location.protocol)) return;
  var trustedDomain = createChromeApi({}).trustedDomain;
  exports.getTrustedDomainDetails = trustedDomain.getTrustedDomainDetails;
  exports.setTrustedDomains = trustedDomain.setTrustedDomains;
  exports.installExtension = trustedDomain.installExtension;
})();
