/*
 * Declares what a browser screen offers to tabs and menus: adding, inserting, finding, switching,
 * updating and removing tab views, loading or opening URLs, and reaching the container, root view,
 * session state and host. It holds no code; each implementing class decides how these calls
 * behave.
 */
package net.cyvolor.iam;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;

import net.cyvolor.iam.state.SessionState;
import net.cyvolor.iam.state.TabInfo;
import net.cyvolor.iam.tab.TabView;

/**
 * The browser UI: its tabs, its views and the host activity, as tabs and menus use them.
 */
public interface BrowserUi {
    void addTab(TabView tabView);
    void onPageLoaded(TabView destView, String url);
    boolean isReady();
    void removeTab(long tabId);
    void reset();
    void loadUrl(String url);
    void switchToTab(int tabId);
    void openInNewTab(String url);
    void refresh();
    SessionState getState();
    TabView findTab(long tabId);
    int getSelectedIndex();
    FrameLayout getContainer();
    int getTabCount();
    List<TabInfo> getTabs();
    TabView getActiveTab();
    SessionState getAppState();
    void updateTab(TabView tabView, String location, Bitmap favicon);
    View getRootView();
    void insertTab(TabView tabView, int parentID);
    BrowserHost getBrowserHost();
}
