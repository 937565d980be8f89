package net.cyvolor.iam;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

import net.cyvolor.iam.extension.emulation.runtime.ExtensionBridge;
import net.cyvolor.iam.handset.PhoneBrowserUi;
import net.cyvolor.iam.runtime.ExtensionHost;
import net.cyvolor.iam.runtime.UiThreadRunner;
import net.cyvolor.iam.state.ApplicationManager;
import net.cyvolor.iam.state.TabManager;
import net.cyvolor.iam.tab.TabView;
import net.cyvolor.iam.ui.BaseActivity;
import net.serverdata.connectid.R;

/**
 * The browser activity: it starts the app state, the UI, the extension runtime and the saved tabs,
 * and is the Context of every tab.
 */
public abstract class BrowserHost extends BaseActivity {

	/** Preference key of the tabs saved on pause. */
	private static final String SAVED_TABS = "savedTabs";

	protected BaseBrowserUi ui;
	protected ExtensionHost extensionHost;
	/**
	 * Filled lazily from TabManager; after that it only changes through this class.
	 */
	private TabView shownTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Each step needs the one before it; the extension host must exist before any tab.
		ApplicationManager am = ApplicationManager.getInstance();
		am.initialize();
		am.registerComponent(getClass().getName());

		setContentView(R.layout.browser_phone);
		am.setTabHost(this);
		ui = new PhoneBrowserUi(this);
		extensionHost = new ExtensionHost(this, ui, this, new UiThreadRunner(this), this, am);

		// Restores what onPause saved; the stored value is null on a first start.
		TabManager.getInstance().restoreTabs(am.getPreferences().getString(SAVED_TABS, null));
		// Runs after the restore so there are tabs to choose from.
		ui.restoreActiveTab();

		final ExtensionBridge emulator = extensionHost.getEmulator();
		// Restoring comes before the update check; only failures of the check are caught and
		// logged.
		am.getTaskExecutor().execute(new Runnable() {
			@Override
			public void run() {
				emulator.restoreExtensions();
				// The update check downloads, so it runs here, off the UI thread.
				try {
					emulator.reloadExtensions();
				} catch (Exception e) {
					Log.e("BrowserHost", "Could not check the extensions for updates", e);
				}
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// With CLEAR_TOP the browser may get the intent instead of being created; the URL was
		// taken from the UI already, so onResume then finds none and it opens once.
		openPendingUrl();
	}

	@Override
	protected void onResume() {
		super.onResume();
		openPendingUrl();
	}

	private void openPendingUrl() {
		String url = ui.takePendingUrl();
		if (url != null) {
			ui.openNewTab(url);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 3 comes from the tab switcher; a missing extra gives id -1.
		if (resultCode == 3) {
			// The tab switcher returns the chosen tab's id.
			ui.switchToTab(data.getIntExtra("switch_tab_bundle", -1));
		} else {
			// Every other result goes to the tab shown now.
			getActiveTab().onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		if (!ui.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved on every pause, so onCreate can restore the tabs even after the process has ended;
		// apply writes in the background.
		ApplicationManager.getInstance().getPreferences().edit()
				.putString(SAVED_TABS, TabManager.getInstance().serializeTabs()).apply();
		extensionHost.getExtensionRegistry().persist();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The tabs hold this activity and its UI, so they go with it, also when Android makes the
		// activity again; the next onCreate restores them from the tabs saved in onPause.
		TabManager tabManager = TabManager.getInstance();
		// removeTabs takes an int array, so the id list is copied into one.
		List<Integer> ids = tabManager.getTabIds();
		int[] all = new int[ids.size()];
		for (int i = 0; i < all.length; i++) {
			all[i] = ids.get(i);
		}
		tabManager.removeTabs(all);
		tabManager.reset();
		// Only a real finish unregisters; a re-creation keeps the registration.
		if (isFinishing()) {
			ApplicationManager.getInstance().unregisterComponent(getClass().getName());
		}
	}

	/** The tab shown in the UI. */
	public TabView getActiveTab() {
		if (shownTab == null) {
			shownTab = TabManager.getInstance().getActiveTab();
		}
		return shownTab;
	}

	/** Creates a new blank tab, which the UI then shows. */
	public TabView createBlankTab() {
		shownTab = TabManager.getInstance().createBlankTab();
		return shownTab;
	}

	/** The number of tabs. */
	public int getTabCount() {
		return TabManager.getInstance().getTabCount();
	}

	public TabView getLastTab() {
		return TabManager.getInstance().getLastTab();
	}

	public void closeTabs(int[] ids) {
		TabManager.getInstance().removeTabs(ids);
	}

	/** Makes the tab the shown one. */
	public void setActiveTab(TabView tabView) {
		shownTab = tabView;
		TabManager.getInstance().setActiveTab(tabView);
	}

	public void onActiveStateChanged() {
		// Any change of active state logs out every extension session.
		extensionHost.getEmulator().logoutAllSessions();
	}

	public ExtensionBridge getExtensionManager() {
		return extensionHost.getEmulator();
	}
}
