/*
 * A browser tab built on XWalkView that also tracks the metadata the owning BrowserUi needs:
 * index, opener, pinned and active flags, favicon, status and progress. The constructor sets XWalk
 * preferences and a JavaScript bridge, then attaches a UI client, screenshot helper, request
 * interceptor, download listener and file uploader. The inner UI client drives load state: a load
 * start clears the favicon, marks loading and reports the URL to the window. A load stop marks
 * complete and either records history on a background executor or, for tabs that skip history,
 * runs a pending extension install. Favicon arrivals update stored bookmarks for the page, and the
 * tab's state can round-trip through a string via BundleCodec.
 */
package net.cyvolor.iam.tab;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewParent;
import android.webkit.ValueCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

import net.cyvolor.iam.BrowserUi;
import net.cyvolor.iam.data.error.BundleCodec;
import net.cyvolor.iam.data.network.InterceptorModule;
import net.cyvolor.iam.database.AppDatabaseHelper;
import net.cyvolor.iam.database.models.BookmarkItem;
import net.cyvolor.iam.database.models.HistoryItem;
import net.cyvolor.iam.download.AppDownloadListener;
import net.cyvolor.iam.extension.emulation.request.intercept.InterceptResourceClient;
import net.cyvolor.iam.extension.emulation.request.intercept.resource.ErrorPageProvider;
import net.cyvolor.iam.extension.emulation.request.intercept.resource.LocalPageInterface;
import net.cyvolor.iam.extension.emulation.runtime.LoadExtensionRequest;
import net.cyvolor.iam.state.ApplicationManager;
import net.cyvolor.iam.upload.FileUploader;
import net.cyvolor.iam.widgets.TabScreenshotHelper;

import nl.qbusict.cupboard.CupboardFactory;

import org.xwalk.core.XWalkNavigationHistory;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;
import org.xwalk.core.internal.XWalkSettings;
import org.xwalk.core.internal.XWalkViewBridge;

public class TabView extends XWalkView {
    private Context context;
    private int index;
    /**
     * Also set as the view's id in the constructor.
     */
    private int tabId;
    /**
     * Boxed so it can be left unset as null.
     */
    private Integer openerTabId;
    /**
     * Random per instance, separate from tabId.
     */
    private String viewId;
    private boolean highlighted;
    private boolean active;
    private boolean pinned;
    private String favIconUrl;
    private String lastUrl;
    /**
     * Holds a TabLoadStatus label, written by the UI client at load start and stop.
     */
    private String status;
    private boolean incognito;
    private boolean privateMode;
    private TabScreenshotHelper screenshotHelper;
    /**
     * Null means getTabPreviewScreenshot falls back to the helper's default image.
     */
    private Bitmap tabPreviewScreenshot;
    /**
     * Set by reload(int) and cleared on every load stop.
     */
    private boolean reloading;
    /**
     * 0 at load start, 100 at load stop; any values in between come only from setProgress callers.
     */
    private int progress = 0;
    private int tabPriority;
    private InterceptResourceClient resourceInterceptor = null;
    private Activity parentActivity;
    /**
     * When true, loads are kept out of history, updateTab and onPageLoaded are not called, and a
     * pending extension request is handled at load stop instead.
     */
    private boolean skipHistory = false;
    private BrowserUi browserWindow;
    private String sessionId;
    private TabUIClient uiClient;
    private FileUploader fileUploader;
    /**
     * Consumed once, at the next load stop of a skip-history tab.
     */
    private LoadExtensionRequest loadExtensionRequest;

    public TabView(Context context, BrowserUi browserWindow, int tabId, boolean privateMode, boolean skipHistory) {
        super(context, browserWindow.getBrowserHost());
        super.setId(tabId);
        // Must be assigned before configureWebView and initRequestInterceptor, which both read
        // browserWindow.
        this.browserWindow = browserWindow;
        parentActivity = browserWindow.getBrowserHost();
        this.tabPreviewScreenshot = null;
        this.context = context;
        this.tabId = tabId;
        this.viewId = UUID.randomUUID().toString();
        this.skipHistory = skipHistory;
        this.privateMode = privateMode;
        configureWebView();
        uiClient = new TabUIClient(this);
        setUIClient(uiClient);
        screenshotHelper = new TabScreenshotHelper(context);
        initRequestInterceptor();

        setDownloadListener(new AppDownloadListener(context));

        fileUploader = new FileUploader(this);
    }

    /**
     * Same as the main constructor with privateMode false.
     */
    public TabView(Context context, BrowserUi browserWindow, int tabId, boolean skipHistory) {
        this(context, browserWindow, tabId, false, skipHistory);
    }

    public String getViewId() {
        return viewId;
    }

    public void loadUrl(String url) {
        // Remembered so getUrl has a value before the engine reports one.
        lastUrl = url;
        load(url, null);

        if (uiClient != null) {
            uiClient.onRequestFocus(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with RESULT_OK feeds the uploader; every result still reaches the
        // superclass.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            fileUploader.addFromIntent(data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public FileUploader getFileUploader() {
        return fileUploader;
    }

    public LoadExtensionRequest getLoadExtensionRequest() {
        return loadExtensionRequest;
    }

    public void setLoadExtensionRequest(LoadExtensionRequest loadExtensionRequest) {
        this.loadExtensionRequest = loadExtensionRequest;
    }

    /**
     * No navigation history means there is nothing to go back to.
     */
    public boolean canGoBack() {
        XWalkNavigationHistory history = getNavigationHistory();
        if (history != null)
            return history.canGoBack();

        return false;
    }

    public void goBack() {
        XWalkNavigationHistory history = getNavigationHistory();
        if (history != null) {
            // Moves one entry; does nothing when there is no history.
            history.navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);
        }
    }

    public boolean canGoForward() {
        XWalkNavigationHistory history = getNavigationHistory();
        if (history != null) {
            return history.canGoForward();
        }

        return false;
    }

    public void goForward() {
        XWalkNavigationHistory history = getNavigationHistory();
        if (history != null) {
            history.navigate(XWalkNavigationHistory.Direction.FORWARD, 1);
        }
    }

    public int getTabPriority() {
        return tabPriority;
    }

    public void setTabPriority(int priority) {
        this.tabPriority = priority;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public Activity getParentActivity() {
        return this.parentActivity;
    }

    public int getTabId() {
        return tabId;
    }

    @Override
    public String getUrl() {
        String url = super.getUrl();
        // Falls back to the last loadUrl argument, which is itself null if loadUrl was never
        // called.
        return (url == null) ? lastUrl : url;
    }

    @Override
    public void reload(int mode) {
        super.reload(mode);
        // Cleared again in onPageLoadStopped.
        setReloading(true);
    }

    protected void configureWebView() {
        // XWalkPreferences are process-wide, so each new tab sets these again for every tab.
        XWalkPreferences.setValue(XWalkPreferences.JAVASCRIPT_CAN_OPEN_WINDOW, true);

        // Enable DevTools remote debugging when debug mode is on.
        if (ApplicationManager.getInstance().getAppState().isDebugMode()) {
            XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, true);
        }

        XWalkPreferences.setValue(XWalkPreferences.SUPPORT_MULTIPLE_WINDOWS, false);
        // Comma-separated schemes given CORS handling alongside the standard ones.
        XWalkPreferences.setValue("custom-cors-protocols", "iam,iam-extension");

        // Exposed to page JavaScript under the name LocalPageInterface.
        addJavascriptInterface(new LocalPageInterface(browserWindow), "LocalPageInterface");
    }

    protected void initRequestInterceptor() {
        // Keeps a single interceptor per tab if this is called again.
        if (resourceInterceptor == null) {
            ErrorPageProvider errorPageProvider = new ErrorPageProvider(this);

            InterceptorModule interceptorSet =
                    new InterceptorModule(this, browserWindow.getBrowserHost().getExtensionManager(), errorPageProvider);

            resourceInterceptor = interceptorSet.createRequestHandler();
        }
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Integer getOpenerTabId() {
        return openerTabId;
    }

    public void setOpenerTabId(Integer openerTabId) {
        this.openerTabId = openerTabId;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public String getFavIconUrl() {
        return favIconUrl;
    }

    public void setFavIconUrl(String favIconUrl) {
        this.favIconUrl = favIconUrl;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isIncognito() {
        return incognito;
    }

    public void setIncognito(boolean incognito) {
        this.incognito = incognito;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String saveStateToString() {
        // Stays null when saveState reports failure.
        String stateString = null;

        Bundle bundle = new Bundle();
        boolean ret = saveState(bundle);

        if (ret) {
            stateString = BundleCodec.encode(bundle);
        }

        return stateString;
    }

    public void restoreStateFromString(String stateString) {
        // Expects a string produced by saveStateToString.
        Bundle bundle = BundleCodec.decode(stateString);
        restoreState(bundle);
    }

    public boolean isSkipHistory() {
        return skipHistory;
    }

    public void captureTabPreview() {
        // Only the active tab is captured; background tabs keep their last preview.
        if (isActive()) {
            // Capture current page
            Bitmap bitmap = screenshotHelper.captureScreenshot(this);

            // A failed capture keeps the previous preview.
            if (bitmap != null) {
                tabPreviewScreenshot = bitmap;
            }
        }
    }

    public Bitmap getTabPreviewScreenshot() {
        return this.tabPreviewScreenshot != null ? this.tabPreviewScreenshot : screenshotHelper.getDefaultScreenshot();
    }

    public void setTabPreviewScreenshot(Bitmap bitmap) {
        this.tabPreviewScreenshot = bitmap;
    }

    public void setReloading(boolean reloading) {
        this.reloading = reloading;
    }

    public boolean isReloading() {
        return this.reloading;
    }

    /**
     * Most overrides only delegate to the base client; the favicon and load callbacks add the
     * tab's own bookkeeping.
     */
    private class TabUIClient extends XWalkUIClient {
        public TabUIClient(XWalkView view) {
            super(view);
        }

        @Override
        public boolean onCreateWindowRequested(XWalkView view, InitiateBy initiator,
                                               ValueCallback<XWalkView> callback) {
            return super.onCreateWindowRequested(view, initiator, callback);
        }

        @Override
        public void onIconAvailable(final XWalkView view, final String url, Message startDownload) {
            super.onIconAvailable(view, url, startDownload);

            ((TabView)view).setFavIconUrl(url);

            // Page URL, not icon URL; bookmarks are matched on it.
            final String finalUrl = view.getUrl();
            if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(finalUrl)) {
                // The database write runs on the shared task executor, off the calling thread.
                ApplicationManager.getInstance().getTaskExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        ContentValues values = new ContentValues();
                        values.put("favIconUrl", url);

                        // Updates every bookmark whose url equals the page URL; with no match
                        // nothing is inserted.
                        CupboardFactory.cupboard().withDatabase(AppDatabaseHelper.openWritableDatabase())
                                .update(BookmarkItem.class, values, "url == ?", finalUrl);
                    }
                });
            }
        }

        @Override
        public void onReceivedIcon(XWalkView view, String url, Bitmap icon) {
            super.onReceivedIcon(view, url, icon);
        }

        @Override
        public void onRequestFocus(XWalkView view) {
            super.onRequestFocus(view);
        }

        @Override
        public void onFullscreenToggled(XWalkView view, boolean enterFullscreen) {
            super.onFullscreenToggled(view, enterFullscreen);
        }

        @Override
        public void openFileChooser(XWalkView view, ValueCallback<Uri> uploadFile,
                                    String acceptType, String capture) {
            super.openFileChooser(view, uploadFile, acceptType, capture);
        }

        @Override
        public void onScaleChanged(XWalkView view, float oldScale, float newScale) {
            super.onScaleChanged(view, oldScale, newScale);
        }

        @Override
        public boolean shouldOverrideKeyEvent(XWalkView view, KeyEvent event) {
            return super.shouldOverrideKeyEvent(view, event);
        }

        @Override
        public void onUnhandledKeyEvent(XWalkView view, KeyEvent event) {
            super.onUnhandledKeyEvent(view, event);
        }

        @Override
        public void onReceivedTitle(XWalkView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onPageLoadStarted(XWalkView view, String url) {
            super.onPageLoadStarted(view, url);
            ((TabView)view).setFavIconUrl(null);
            setStatus(TabLoadStatus.LOADING.getLabel());
            setProgress(0);

            // Only tabs that keep history and have a non-empty URL are reported to the window.
            if (!((TabView) view).isSkipHistory() && url != null && !"".equals(url)) {
                browserWindow.updateTab((TabView)view, url, null);
            }
        }

        @Override
        public void onPageLoadStopped(final XWalkView view, final String url, LoadStatus status) {
            super.onPageLoadStopped(view, url, status);
            // Set on every stop, including failed loads.
            setStatus(TabLoadStatus.COMPLETE.getLabel());
            setProgress(100);

            if (!((TabView) view).isSkipHistory()) {
                // about:blank skips the history write but still goes through handlePageLoaded.
                if (url.equals("about:blank")) {
                    handlePageLoaded(view, url);
                } else if (status != LoadStatus.FAILED) {
                    final String title = view.getTitle();

                    // Check for real URL. Don't store empty places
                    if (!"".equals(title) && !"".equals(url)) {
                        // Extension setup pages are not stored in history
                        if (!url.contains("cam/setup.html?installExtension")) {
                            ApplicationManager.getInstance().getTaskExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Read when the task runs, so it reflects whatever
                                    // onIconAvailable had set by then.
                                    String favIconUrl = ((TabView) view).getFavIconUrl();
                                    HistoryItem item = new HistoryItem(title, url, favIconUrl);

                                    CupboardFactory.cupboard().withDatabase(AppDatabaseHelper.openWritableDatabase()).put(item);
                                }
                            });
                        }

                        // Reached only when title and URL are non-empty, so a page without a title
                        // never reaches onPageLoaded.
                        handlePageLoaded(view, url);
                    }
                } else {
                    Log.e("appXWalkView", "DEBUG: onPageLoadStopped: PageLoadFailed");
                }
            } else {
                // Pending extension load requests run once loading has finished.
                LoadExtensionRequest loadExtensionRequest = ((TabView)view).getLoadExtensionRequest();
                // Cleared before being handed over so the request is handled only once.
                if (loadExtensionRequest != null) {
                    ((TabView)view).setLoadExtensionRequest(null);
                    ApplicationManager.getInstance().getActivity().getBrowserHost().getExtensionManager()
                            .handleInstallEvent(loadExtensionRequest);
                }
            }

            // Runs on every path, so reloading never outlives a load stop.
            setReloading(false);
        }

        protected void handlePageLoaded(XWalkView view, String url) {
            // Checks skipHistory again since the about:blank path also calls this.
            if (!((TabView) view).isSkipHistory()) {
                browserWindow.getContainer().bringChildToFront(view);

                // On KitKat and below, bringChildToFront must be followed by requestLayout and
                // invalidate to show the change.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    ViewParent parentView = view.getParent();
                    if (parentView != null) {
                        parentView.requestLayout();
                    }

                    view.invalidate();
                }

                browserWindow.onPageLoaded((TabView) view, url);
            }
        }
    }

    /**
     * Calls XWalkView's private getBridge by reflection; returns null and logs when the method is
     * missing or the call fails.
     */
    private XWalkSettings getXWalkSettings() {
        XWalkSettings settings = null;
        try {
            Method method = XWalkView.class.getDeclaredMethod("getBridge");
            method.setAccessible(true);
            XWalkViewBridge xWalkViewBridge = (XWalkViewBridge) method.invoke(this);
            settings = xWalkViewBridge.getSettings();
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException exception) {
            Log.e(TabView.class.getName(), "Unable to get XWalkSettings object", exception);
        }
        return settings;
    }
}
