/*
 * Adapts the shared browser UI to a phone layout: one web-view wrapper shows only the active tab,
 * and a NavigationBarPhone plus a progress bar reflect that tab's URL and loading state. Page and
 * progress callbacks from background tabs update only per-tab data, never the shared bars. Tab
 * opening, closing and restoring all end by re-attaching a tab through setActiveTab and refreshing
 * the tab count.
 */
package net.cyvolor.iam.handset;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import net.cyvolor.iam.BaseBrowserUi;
import net.cyvolor.iam.BrowserHost;
import net.cyvolor.iam.tab.TabView;
import net.cyvolor.iam.ui.Analytics;
import net.serverdata.connectid.R;

public class PhoneBrowserUi extends BaseBrowserUi {

	protected NavigationBarPhone navBar;

	public PhoneBrowserUi(BrowserHost browserHost) {
		super(browserHost);

		// The constructor reads nav_bar_phone, webview_wrapper and progress from rootView, so the
		// base constructor must already have inflated it.
		appManager.setActivity(this);

		navBar = (NavigationBarPhone) rootView.findViewById(
				R.id.nav_bar_phone);

		navBar.setUi(this);

		webViewWrapper = (FrameLayout) rootView.findViewById(
				R.id.webview_wrapper);

		progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
		progressBar.setMax(100);
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void loadUrl(String url) {
		browserHost.getActiveTab().loadUrl(url);
	}

	@Override
	public void openNewTab(String url) {
		synchronized(lock) {
			// The blank tab becomes active first because loadUrl always targets
			// browserHost.getActiveTab().
			setActiveTab(browserHost.createBlankTab());
			navBar.setUrl(url);
			loadUrl(url);
			navBar.updateTabCount();
			Analytics.logEvent("New tab opened");
		}
	}

	public void closeCurrentTab() {
		int indices[] = {browserHost.getActiveTab().getId()};
		browserHost.closeTabs(indices);
		// After closing, the last remaining tab is shown. If none is left, restoreActiveTab
		// creates a blank one.
		if (browserHost.getTabCount() > 0) {
			setActiveTab(browserHost.getLastTab());
		} else {
			restoreActiveTab();
		}
		navBar.updateTabCount();
	}

    @Override
    public void onTabCountChanged() {
        navBar.updateTabCount();
    }

    @Override
    public void closeTab(long closeTabId)
    {
        // Closing the active tab goes through closeCurrentTab so that another tab is attached. The
        // long id is cast to int for closeTabs.
        if (closeTabId == browserHost.getActiveTab().getId()) {
            closeCurrentTab();
        } else {
            browserHost.closeTabs(new int [] { (int) closeTabId });
        }
        navBar.updateTabCount();
    }

	@Override
	public void onPageStarted(TabView view, String url, Bitmap favicon) {
		if (browserHost.getActiveTab() == view) {
			navBar.setUrl(url);
			progressBar.setProgress(0);
			progressBar.setVisibility(View.VISIBLE);
			navBar.onLoadingStarted();
			navBar.updateTabCount();
		}
	}

	@Override
	public void onPageFinished(TabView view, String url) {
		super.onPageFinished(view, url);

		boolean loadedLoginPage = false;

		// While the app is not active, check whether the finished page is the login page.
		if (!appManager.isAppActive()) {

			// While the app is inactive, handleLoginPage decides whether this page was the login
			// page. When it was and the page belongs to the shown tab, the view is re-attached to
			// the wrapper.
			loadedLoginPage = handleLoginPage(url);

			// Re-attach the view when it belongs to the current tab
			if (loadedLoginPage && browserHost.getActiveTab() == view) {
				webViewWrapper.removeAllViews();
				webViewWrapper.addView(view);
			}

		}

		// After a handled login page, the nav bar and progress bar are left as they are.
		if (!loadedLoginPage && browserHost.getActiveTab() == view) {
			navBar.setUrl(url);
			progressBar.setProgress(100);
			progressBar.setVisibility(View.GONE);
			navBar.onLoadingFinished();
		}
	}

	@Override
	public void onProgressChanged(TabView view, int progress) {
		// The progress is stored on every tab so setActiveTab can later show the right bar state
		// for a background tab.
		view.setProgress(progress);
		if (browserHost.getActiveTab() == view) {
			progressBar.setProgress(progress);
		}
	}

	@Override
	public boolean onBackPressed() {
		TabView view = browserHost.getActiveTab();
		// The base handler goes first. When the app is active, a focused or edited nav bar is
		// reset before any history step. Returning false lets the caller apply its default back
		// handling.
		if (!super.onBackPressed() && appManager.isAppActive()) {
			if (navBar.getState() == NavigationBarPhone.STATE_FOCUSED ||
							navBar.getState() == NavigationBarPhone.STATE_EDITED) {
				navBar.resetState();
				return true;
			} else if(view.canGoBack()) {
				view.goBack();
				return true;
			}
		}
		return false;
	}

	@Override
	public void setActiveTab(TabView view) {
		// A View can have only one parent, and addView would throw IllegalStateException if the
		// tab were still attached elsewhere.
		ViewParent vParent = view.getParent();
		if (vParent != null) {
			((ViewGroup) vParent).removeView(view);
		}
		browserHost.setActiveTab(view);
		webViewWrapper.removeAllViews();
		webViewWrapper.addView(view);
		navBar.setUrl(view.getUrl());
		// Progress below 100 counts as still loading. For example, a tab at 40 shows the bar and
		// the loading state.
		if (view.getProgress() < 100) {
			progressBar.setVisibility(View.VISIBLE);
			navBar.onLoadingStarted();
		} else {
			progressBar.setVisibility(View.GONE);
			navBar.onLoadingFinished();
		}
	}

    @Override
    public View getNavigationBar()
    {
        return navBar;
    }

	@Override
	public void restoreActiveTab() {
		super.restoreActiveTab();

		TabView tab;
		// With no tabs left, a blank tab loads the dashboard URL when the app is active and the
		// default URL otherwise.
		if (browserHost.getTabCount() == 0) {
			tab = browserHost.createBlankTab();
			String url = (appManager.isAppActive())
						? getSessionState().getDashboardUrl() : getSessionState().getDefaultUrl();
			navBar.setUrl(url);
			loadUrl(url);
		} else {
			tab = browserHost.getActiveTab();
		}
		setActiveTab(tab);

		navBar.updateTabCount();
	}
}
