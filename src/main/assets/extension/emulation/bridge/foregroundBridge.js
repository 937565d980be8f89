// Runs in every http(s) page and frame. It registers the frame; the
// frameInfo reply lists the extensions whose content scripts match it, each with its runtime
// info and the css and scripts to inject at document start and at DOMContentLoaded.
(function () {
  if (!/^https?:$/.test(location.protocol)) return;
  var view = bridge.viewInfo();

  function inject(injection, chrome) {
    if (!injection) return;
    if (injection.css) {
      var style = document.createElement("style");
      style.textContent = injection.css;
      (document.head || document.documentElement).appendChild(style);
    }
    ((injection.script && injection.script.scriptSources) || []).forEach(function (source) {
      new Function("chrome", source.code + "\n//# sourceURL=" + source.url)(chrome);
    });
  }

  bridge.on("frameInfo", function (message) {
    message.extensions.forEach(function (extension) {
      var info = JSON.parse(extension.info);
      info.id = info.messages["@@extension_id"].message;
      var chrome = createChromeApi(info);
      inject(extension.documentStart, chrome);
      if (document.readyState === "loading") {
        document.addEventListener("DOMContentLoaded", function () { inject(extension.documentEnd, chrome); });
      } else {
        inject(extension.documentEnd, chrome);
      }
    });
  });
  bridge.send({ name: "registerFrame", viewId: view.viewId, url: location.href, isMainFrame: window === top });
})();
