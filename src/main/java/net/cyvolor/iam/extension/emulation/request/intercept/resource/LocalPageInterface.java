/*
 * Gives pages a JavaScript-callable method that records a host as an allowed untrusted exception
 * and then loads a URL in the active tab.
 */
package net.cyvolor.iam.extension.emulation.request.intercept.resource;

import net.cyvolor.iam.BrowserUi;
import net.cyvolor.iam.state.ApplicationManager;

import org.xwalk.core.JavascriptInterface;

public class LocalPageInterface {

    BrowserUi ui;

    public LocalPageInterface(BrowserUi ui)
    {
        this.ui = ui;
    }
    /**
     * The host is added on the calling thread, but the load is posted to the UI thread because
     * Android web views must be driven from it.
     */
    @JavascriptInterface
    public void allowUntrustedExceptionAndReloadPage(final String host, final String url)
    {
        ApplicationManager.getInstance().getConnectionHelper().getUntrustedExceptions().add(host);
        ui.getBrowserHost().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ui.getActiveTab().loadUrl(url);
            }
        });
    }

}
