package net.cyvolor.iam;

import net.cyvolor.iam.tab.TabView;

/**
 * The browser UI as the rest of the app sees it: a BrowserUi that also takes load progress and
 * a URL to open when the browser comes back to the front.
 */
public interface BrowserWindow extends BrowserUi {
    void updateTabProgress(TabView tabView, int progress);
    /**
     * Kept until taken once; a newer URL replaces one not yet taken.
     */
    void setPendingUrl(String url);
}
