/*
 * Creates or refreshes the hidden tab that runs an extension's background page, using the page
 * path the manifest parser returns. With no page passed in, it takes a fresh TabView from the
 * provider, attaches the load request, creates the ready latch for the extension and loads a URL
 * built from the extension ID and path. With an existing page, it attaches the request, clears its
 * cache, creates the latch and reloads it. Callers keep the returned page and pass it back on the
 * next call.
 */
package net.cyvolor.iam.extension.emulation.runtime;

import android.util.Log;

import javax.inject.Provider;

import net.cyvolor.iam.tab.TabView;
import net.cyvolor.iam.crx.ExtensionInfo;
import net.cyvolor.iam.crx.ExtensionManifestParser;
import net.cyvolor.iam.state.ApplicationManager;

import org.json.JSONException;
import org.xwalk.core.XWalkView;

public class BackgroundPageLoader {
    private final ExtensionManifestParser manifestParser;
    private final Provider<TabView> backgroundPageProvider;

    public BackgroundPageLoader(Provider<TabView> backgroundPageProvider,
                               ExtensionManifestParser manifestParser) {
        super();

        this.backgroundPageProvider = backgroundPageProvider;
        this.manifestParser = manifestParser;
    }

    public TabView loadBackgroundPage(ExtensionInfo ei, TabView backgroundPage, LoadExtensionRequest loadExtensionRequest) throws JSONException {
        String backgroundPagePath = manifestParser.getBackgroundPage(ei);
        if (backgroundPagePath != null) {
            if (backgroundPage == null) {
                Log.i("ExtBackground", "DEBUG: No background page at all creating one" );
                String uri = String.format("iam-extension://%s", ei.getExtensionId()) + backgroundPagePath;

                //Loading for the first time there is no background page object
                backgroundPage = backgroundPageProvider.get();
                backgroundPage.setLoadExtensionRequest(loadExtensionRequest);
                //Creating if its the first time
                ApplicationManager.getInstance().createChromeReadyLatch(ei.getExtensionId());
                
                // The latch is created before the load starts, so it already exists when the page
                // begins running.
                backgroundPage.loadUrl(uri);
            } else {
                Log.i("ExtBackground", "DEBUG: Loading the existing background page" );
            	backgroundPage.setLoadExtensionRequest(loadExtensionRequest);
            	backgroundPage.clearCache(false);
                //Creating if its not the first time
                ApplicationManager.getInstance().createChromeReadyLatch(ei.getExtensionId());
            	backgroundPage.reload(XWalkView.RELOAD_NORMAL);
            }
        } else {
        	// A null path means the manifest names no background page, so null is returned and any
        	// page passed in is dropped without being closed here.
        	backgroundPage = null;
        }

        return backgroundPage;
    }
}
