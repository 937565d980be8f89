package net.cyvolor.iam.extension.emulation.request.intercept.resource;

import net.cyvolor.iam.BrowserHost2;
import net.cyvolor.iam.state.ApplicationManager;

import org.xwalk.core.JavascriptInterface;

public class LocalPageInterface {

    BrowserHost2 ui;

    public LocalPageInterface(BrowserHost2 ui)
    {
        this.ui = ui;
    }
    @JavascriptInterface
    public void allowUntrustedExceptionAndReloadPage(final String host, final String url)
    {
        ApplicationManager.getInstance().getConnectionHelper().getUntrustedExceptions().add(host);
        ui.getWebView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ui.getActiveTab().loadUrl(url);
            }
        });
    }

}
