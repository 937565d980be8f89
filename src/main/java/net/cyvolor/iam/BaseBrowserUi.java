/*
 * Maps the BrowserWindow calls made by the rest of the app onto a smaller set of abstract UI hooks
 * that a concrete browser UI implements. Tab data comes from the TabManager singleton and session
 * data from the ApplicationManager singleton. Most interface methods forward to a single hook,
 * while addTab and insertTab both end in setActiveTab. A pending URL is kept in one field until
 * takePendingUrl reads and clears it. The root view is taken from the host's content frame in the
 * constructor, so the host must have set its layout before this object is built.
 */
package net.cyvolor.iam;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.List;

import net.cyvolor.iam.state.ApplicationManager;
import net.cyvolor.iam.state.SessionState;
import net.cyvolor.iam.state.TabInfo;
import net.cyvolor.iam.state.TabManager;
import net.cyvolor.iam.tab.TabView;

/**
 * The browser UI around the host activity's layout and the shared TabManager. The BrowserUi
 * members hand on to the UI methods below.
 */
public abstract class BaseBrowserUi implements BrowserWindow {

	protected ApplicationManager appManager;
	protected BrowserHost browserHost;
	protected View rootView;
	/**
	 * Nothing here assigns this field, so getContainer returns null until a subclass stores a view
	 * in it.
	 */
	protected FrameLayout webViewWrapper;
	protected ProgressBar progressBar;
	protected final Object lock = new Object();
	private String pendingUrl;

	public BaseBrowserUi(BrowserHost browserHost) {
		this.browserHost = browserHost;
		// A shared singleton; getSessionState, getAppState and isReady all read through it.
		this.appManager = ApplicationManager.getInstance();
		// The root of the layout the host has already set.
		this.rootView = ((ViewGroup) browserHost.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Full screen while logged out, the normal window otherwise.
	 */
	public static void updateWindowMode(Activity activity, boolean fullscreen) {
		if (fullscreen) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	public abstract void loadUrl(String url);

	public abstract void openNewTab(String url);

	public abstract void onTabCountChanged();

	public abstract void closeTab(long tabId);

	public abstract void onPageStarted(TabView view, String url, Bitmap favicon);

	public abstract void onProgressChanged(TabView view, int progress);

	public abstract void setActiveTab(TabView view);

	public abstract View getNavigationBar();

	public void onPageFinished(TabView view, String url) {
	}

	public boolean onBackPressed() {
		return false;
	}

	public void restoreActiveTab() {
	}

	/**
	 * True only for a non-null URL that exactly equals the stored login URL or forced login URL.
	 * Both settings are read from preferences on each call, and an unset setting never matches.
	 */
	protected boolean handleLoginPage(String url) {
		return url != null && (url.equals(getSessionState().getLoginUrl())
				|| url.equals(getSessionState().getForcedLoginUrl()));
	}

	public SessionState getSessionState() {
		return appManager.getAppState();
	}

	/**
	 * The URL left by setPendingUrl, once; null when there is none.
	 */
	public String takePendingUrl() {
		String url = pendingUrl;
		pendingUrl = null;
		return url;
	}

	@Override
	public void setPendingUrl(String url) {
		pendingUrl = url;
	}

	@Override
	public void updateTabProgress(TabView tabView, int progress) {
		onProgressChanged(tabView, progress);
	}

	@Override
	public void updateTab(TabView tabView, String location, Bitmap favicon) {
		onPageStarted(tabView, location, favicon);
	}

	@Override
	public void onPageLoaded(TabView destView, String url) {
		onPageFinished(destView, url);
	}

	@Override
	public void openInNewTab(String url) {
		openNewTab(url);
	}

	@Override
	public void switchToTab(int tabId) {
		// The int id is looked up in TabManager, and the result goes to setActiveTab unchecked.
		setActiveTab(TabManager.getInstance().getTabById(tabId));
	}

	@Override
	public void removeTab(long tabId) {
		closeTab(tabId);
	}

	@Override
	public void addTab(TabView tabView) {
		setActiveTab(tabView);
	}

	@Override
	public void insertTab(TabView tabView, int parentID) {
		// The opener id is set before activation, so setActiveTab in the subclass already sees it.
		tabView.setOpenerTabId(parentID);
		setActiveTab(tabView);
	}

	@Override
	public void refresh() {
		onTabCountChanged();
	}

	@Override
	public void reset() {
	}

	@Override
	public boolean isReady() {
		// Ready once the shared latch has counted down to zero; this only reads the count and
		// never blocks.
		return appManager.getReadyLatch().getCount() == 0;
	}

	@Override
	public FrameLayout getContainer() {
		return webViewWrapper;
	}

	@Override
	public View getRootView() {
		return rootView;
	}

	@Override
	public TabView getActiveTab() {
		return browserHost.getActiveTab();
	}

	@Override
	public List<TabInfo> getTabs() {
		return TabManager.getInstance().getTabInfos();
	}

	@Override
	public SessionState getState() {
		return getSessionState();
	}

	@Override
	public SessionState getAppState() {
		return appManager.getAppState();
	}

	@Override
	public TabView findTab(long tabId) {
		// The long id is narrowed to int to match TabManager's int ids; values outside int range
		// wrap.
		return TabManager.getInstance().getTabById((int) tabId);
	}

	@Override
	public int getSelectedIndex() {
		return TabManager.getInstance().getActiveIndex();
	}

	@Override
	public int getTabCount() {
		return TabManager.getInstance().getTabCount();
	}

	@Override
	public BrowserHost getBrowserHost() {
		return browserHost;
	}
}
