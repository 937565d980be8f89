/*
 * Holds process-wide services as the app's Android Application subclass: onCreate stores the
 * instance in a static field, so getInstance and getContext work from anywhere, and sets up the
 * universal image loader. The initialize method builds the session state, task executor,
 * connection helper, locale string and memory monitor under a shared lock. Preferences, the
 * resource copier and the cookie manager are instead built on their first access. Components
 * register by name, and when the list becomes empty the task executor is stopped and dropped, so a
 * later initialize creates a fresh one. The window and tab host are forwarded to the TabManager
 * singleton, and per-extension latches let callers wait until an extension's Chrome APIs are
 * ready.
 */
package net.cyvolor.iam.state;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.L;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import net.cyvolor.iam.BaseBrowserUi;
import net.cyvolor.iam.BrowserHost;
import net.cyvolor.iam.BrowserWindow;
import net.cyvolor.iam.data.error.ConnectionHelper;
import net.cyvolor.iam.data.error.ResourceCopier;
import net.cyvolor.iam.image.ImageDecoder;
import net.cyvolor.iam.data.network.ConnectionFactory;
import net.cyvolor.iam.runtime.MemoryMonitor;
import net.cyvolor.iam.runtime.TaskExecutor;
import net.cyvolor.iam.tablet.TabletBrowserWindow;
import net.serverdata.connectid.R;

import org.xwalk.core.XWalkCookieManager;

public class ApplicationManager extends Application {
	/**
	 * Guards lazy creation and the component list; getCookieManager and createConnectionFactory
	 * synchronize on this instance instead, so they don't exclude holders of this lock.
	 */
	private static final Object lock = new Object();
	/**
	 * Set in onCreate, so getInstance and getContext return null before the Application has been
	 * created.
	 */
	private static ApplicationManager instance = null;

	private ConnectionHelper connectionHelper = null;
	private SharedPreferences preferences = null;
	private TaskExecutor taskExecutor = null;
	private ResourceCopier resourceCopier = null;
	/**
	 * Fetched when this object is constructed; setActivity and setTabHost push their values into
	 * it.
	 */
	private TabManager tabManager = TabManager.getInstance();

	/**
	 * Names may repeat: each registerComponent call adds an entry, and unregisterComponent removes
	 * every entry equal to the name.
	 */
	private List<String> components = new ArrayList<String>(20);
	/**
	 * One-shot gate with count 1, handed out by getReadyLatch; a single countDown releases every
	 * waiter.
	 */
	private final CountDownLatch readyLatch = new CountDownLatch(1);

	/**
	 * A concurrent map, so ids can be added and signalled from different threads without the lock;
	 * there is one latch per id, and it is replaced if createChromeReadyLatch runs again.
	 */
	private Map<String, CountDownLatch> extensionLatches = new ConcurrentHashMap<String, CountDownLatch>(4);

	private BrowserWindow activity;
	private BrowserHost tabHost;

	private SessionState appState;

	private XWalkCookieManager cookieManager;

	private String locale;

	private int pendingCount;
	private MemoryMonitor memoryMonitor;

	public static ApplicationManager getInstance() {
		return instance;
	}

	public static Context getContext() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Published before initImageLoader, which reads the context through getContext and would
		// otherwise get null.
		instance = this;

		initImageLoader();
	}

	private void initImageLoader() {
		// Images are cached in memory only, not on disk per image, and decoded as 32-bit ARGB.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(false).bitmapConfig(Bitmap.Config.ARGB_8888).build();

		// Disk cache size is 100 * 1024 * 1024 = 104857600 bytes, and loading threads run at
		// minimum priority.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getContext())
				.defaultDisplayImageOptions(defaultOptions).threadPriority(Thread.MIN_PRIORITY)
				.diskCacheSize(100 * 1024 * 1024).imageDecoder(new ImageDecoder(false)).build();

		ImageLoader.getInstance().init(config);

		// Turns off the image loader library's own logging.
		L.writeLogs(false);
	}

	public void initialize() {
		// The ensure methods keep any object that already exists, so repeated calls reuse them,
		// while initLocale recomputes the locale on each call.
		synchronized (lock) {
			ensureAppState();
			ensureTaskExecutor();
			ensureConnectionHelper(this);
			initLocale();
			ensureMemoryMonitor(this);
		}
	}

	public void registerComponent(String name) {
		synchronized (lock) {
			// A null name throws RuntimeException and adds nothing.
			if (name == null) {
				throw new RuntimeException("Cannot register a null component");
			}

			this.components.add(name);
		}
	}

	/**
	 * Stops the task executor once the last registered component is gone.
	 */
	public void unregisterComponent(String name) {
		synchronized (lock) {
			Iterator<String> itr = this.components.iterator();
			while (itr.hasNext()) {
				String item = itr.next();
				// Removal through the iterator avoids ConcurrentModificationException and drops
				// every duplicate of the name; a null name matches nothing.
				if (item.equals(name)) {
					itr.remove();
				}
			}

			// Cleared after stopping, so that ensureTaskExecutor creates a new one.
			if (components.isEmpty() && taskExecutor != null) {
				// This runs whenever the list is empty, even if nothing matched, so unregistering
				// before any registration stops an executor created by initialize.
				taskExecutor.stop();
				taskExecutor = null;
			}
		}
	}

	public CountDownLatch getReadyLatch() {
		return this.readyLatch;
	}

	/**
	 * Throws NullPointerException if createChromeReadyLatch was not called first for this id.
	 */
	public void signalChromeReady(String extensionId) {
		Log.i("ApplicationManager", "DEBUG: Signal Chrome APIs ready latch for extensionId "
				+ extensionId);
		// countDown on a latch already at zero has no effect, so repeated signals change nothing.
		this.extensionLatches.get(extensionId).countDown();
	}

	public CountDownLatch getChromeReadyLatch(String extensionId) {
		Log.i("ApplicationManager", "DEBUG: Get Chrome APIs ready latch for extensionId "
				+ extensionId);
		// Returns null for an id with no latch, so a caller that waits on it must check first.
		return this.extensionLatches.get(extensionId);
	}

	public void createChromeReadyLatch(String extensionId) {
		Log.i("ApplicationManager", "DEBUG: Set Chrome APIs ready latch for extensionId "
				+ extensionId);
		// Creates a latch of count 1; it must be called before signalChromeReady for the same id.
		this.extensionLatches.put(extensionId, new CountDownLatch(1));
	}

	public TaskExecutor getTaskExecutor() {
		return this.taskExecutor;
	}

	public ConnectionHelper getConnectionHelper() {
		return this.connectionHelper;
	}

	public String getLocale() {
		return locale;
	}

	/**
	 * Returns a new factory on every call.
	 */
	public synchronized ConnectionFactory createConnectionFactory() {
		return new ConnectionFactory();
	}

	public ResourceCopier getResourceCopier() {
		synchronized (lock) {
			if (resourceCopier == null) {
				// Created under lock, so concurrent callers share one copier; getPreferences calls
				// this while already holding lock, which works because Java monitors are
				// reentrant.
				resourceCopier = new ResourceCopier();
			}

			return resourceCopier;
		}
	}

	public synchronized XWalkCookieManager getCookieManager() {
		if (cookieManager == null) {
			// The first call creates the manager and accepts cookies, including for file-scheme
			// URLs; later calls reuse it.
			cookieManager = new XWalkCookieManager();
			cookieManager.setAcceptCookie(true);
			cookieManager.setAcceptFileSchemeCookies(true);
		}

		return cookieManager;
	}

	/**
	 * Copies the bundled default settings into place on first use before opening them.
	 */
	public SharedPreferences getPreferences() {
		synchronized (lock) {
			if (preferences == null) {
				try {
					String packageName = getPackageName();
					ApplicationInfo info = getPackageManager().getApplicationInfo(packageName,
							PackageManager.GET_META_DATA);
					// Builds dataDir/shared_prefs/net.cyvolor.iam.settings.xml, the file Android
					// uses for the preferences named net.cyvolor.iam.settings, so copying the raw
					// resource there seeds defaults before the first open.
					String settingsFileName = info.dataDir + File.separator + "shared_prefs"
							+ File.separator + "net.cyvolor.iam.settings.xml";

					File settingsFile = new File(settingsFileName);
					if (!settingsFile.exists()) {
						getResourceCopier().copyRawResourceToFile(R.raw.settings, settingsFile);
					}

					preferences = this.getSharedPreferences("net.cyvolor.iam.settings",
							Context.MODE_PRIVATE);
				} catch (Throwable t) {
					// Any failure is logged and preferences stays null, so this call returns null
					// and the next call tries again.
					Log.e("ApplicationManager", "Error getting app preferences", t);
				}
			}

			return preferences;
		}
	}

	public SessionState getAppState() {
		return appState;
	}

	public BrowserWindow getActivity() {
		return activity;
	}

	public void setActivity(BrowserWindow activity) {
		this.activity = activity;
		tabManager.setWindow(activity);
	}

	public void resetPendingCount() {
		this.pendingCount = 0;
	}

	public boolean isAppActive() {
		// Throws NullPointerException before initialize has created the session state.
		return getAppState().isActive();
	}

	public void updateActiveState(boolean forceStateChange, boolean forceNotification) {
		synchronized (lock) {
			getAppState().updateActive(forceStateChange);

			// Read after the update, so the UI step sees the new state.
			final boolean appActive = getAppState().isActive();

			if (forceNotification) {
				// A forced login URL takes precedence over the normal one, and it is chosen on the
				// calling thread before the UI work is posted.
				final String url = getAppState().hasForcedLoginUrl() ? getAppState().getForcedLoginUrl()
						: getAppState().getLoginUrl();

				// When active, this shows the root view and refreshes the tab bar of tablet
				// windows; on non-tablet devices it sets the window mode from the inactive flag;
				// when inactive, it opens the login URL in a new tab.
				Runnable command = new Runnable() {
					@Override
					public void run() {
						if (appActive) {
							activity.getRootView().setVisibility(View.VISIBLE);
							if (activity instanceof TabletBrowserWindow) {
								((TabletBrowserWindow) activity).getTabBar().refresh();
							}
						}

						if (!activity.getBrowserHost().getResources()
								.getBoolean(R.bool.isTablet)) {
							BaseBrowserUi.updateWindowMode(activity.getBrowserHost(), !appActive);
						}

						if (!appActive) {
							activity.openInNewTab(url);
						}
					}
				};

				// Uses the activity given to setActivity; before that is set, this throws
				// NullPointerException.
				this.activity.getBrowserHost().runOnUiThread(command);

			} else {
				// Without forced notification, only the tab host is told, so it must have been set
				// through setTabHost.
				tabHost.onActiveStateChanged();
			}
		}
	}

	public String getAccountName() {
		return getAppState().getAccountName();
	}

	public String getAccessToken() {
		return getAppState().getAccessToken();
	}

	public void setTabHost(BrowserHost tabHost) {
		this.tabHost = tabHost;
		tabManager.setTabHost(tabHost);
	}

	public TabManager getTabManager() {
		return this.tabManager;
	}

	protected void ensureAppState() {
		if (appState == null) {
			appState = new SessionState();
		}
	}

	public MemoryMonitor getMemoryMonitor() {
		return memoryMonitor;
	}

	protected void ensureMemoryMonitor(Context context) {
		if (memoryMonitor == null) {
			memoryMonitor = new MemoryMonitor(context);
		}
	}

	protected void ensureTaskExecutor() {
		if (taskExecutor == null) {
			// Recreated here after unregisterComponent has stopped and cleared the previous one.
			taskExecutor = new TaskExecutor(1);
		}
	}

	protected void ensureConnectionHelper(Context context) {
		if (connectionHelper == null) {
			connectionHelper = new ConnectionHelper(context);
		}
	}

	protected void initLocale() {
		Locale locale = Locale.getDefault();

		// Gives the language alone, or language-COUNTRY with the country in upper case; for
		// example, en with US gives en-US, and en with an empty country gives en.
		String language = locale.getLanguage().toLowerCase();

		String country = locale.getCountry();
		if (country == null || country.equals("")) {
			this.locale = language;
		} else {
			this.locale = language + "-" + country.toUpperCase();
		}
	}
}
