/*
 * Tracks the browser's tabs as a process-wide singleton: tabIds holds the order of every known
 * tab, tabs holds the live TabView objects, and suspendedTabs holds SavedTab snapshots of tabs
 * unloaded from memory. Each activation gives a tab a higher priority than all before it. trimTabs
 * then suspends the lowest-priority live tabs while more than five are live or the memory monitor
 * reports a breach. Looking up an id that is not live revives its snapshot from the encoded bundle
 * and preview file. serializeTabs and restoreTabs convert the whole set to JSON and back, and
 * setWindow and setTabHost must come first because every TabView is built from them.
 */
package net.cyvolor.iam.state;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.cyvolor.iam.BrowserHost;
import net.cyvolor.iam.BrowserWindow;
import net.cyvolor.iam.data.error.BundleCodec;
import net.cyvolor.iam.data.error.JsonTransformer;
import net.cyvolor.iam.tab.TabView;

import org.apache.commons.io.FileUtils;
import org.xwalk.core.XWalkView;

public class TabManager {
	private static final String TAG = TabManager.class.getName();
	/**
	 * Created on the first getInstance call; ApplicationManager fetches it when constructed.
	 */
	private static TabManager instance = null;
	/**
	 * Sorts ascending by the priority that setActiveTab assigns, so tabs activated earlier come
	 * first; a null tab counts as -1.
	 */
	private static final Comparator<TabView> tabOrder = new Comparator<TabView>() {
		@Override
		public int compare(TabView tabView, TabView tabView2) {
			Integer priority1 = tabView == null ? -1 : tabView.getTabPriority();
			Integer priority2 = tabView2 == null ? -1 : tabView2.getTabPriority();
			return priority1.compareTo(priority2);
		}
	};

	/**
	 * The order of all tabs, live or suspended; an id leaves only when its tab is removed, or
	 * cannot be saved or revived.
	 */
	private List<Integer> tabIds = new ArrayList<Integer>(20);
	/**
	 * suspendTab moves a tab's entry here from tabs, and reviveTab moves it back.
	 */
	private Map<Integer, SavedTab> suspendedTabs = new ConcurrentHashMap<Integer, SavedTab>(20);
	private Map<Integer, TabView> tabs = new ConcurrentHashMap<Integer, TabView>(20);
	/**
	 * Handed out by nextTabId; restoreTabs sets it one past the highest restored id, so new tabs
	 * don't reuse ids.
	 */
	private int nextId = 0;
	private TabView activeTab;
	/**
	 * Rises on each activation and is not reset by reset, so each activation outranks every
	 * earlier one.
	 */
	private int priorityCounter;
	/**
	 * The position in tabIds, counting suspended ids too; it is left unchanged when setActiveTab
	 * gets null or a tab with no live entry.
	 */
	private int activeIndex;
	private BrowserWindow window;
	private BrowserHost tabHost;

	public static TabManager getInstance() {
		if (instance == null) {
			synchronized (TabManager.class) {
				if (instance == null) {
					instance = new TabManager();
				}
			}
		}

		return instance;
	}

	public void setTabHost(BrowserHost tabHost) {
		this.tabHost = tabHost;
	}

	public void setWindow(BrowserWindow window) {
		this.window = window;
	}

	public int getTabCount() {
		return tabIds.size();
	}

	public int getActiveIndex() {
		return activeIndex;
	}

	/**
	 * Returns the internal list itself, so a caller's changes alter this manager's state.
	 */
	public List<Integer> getTabIds() {
		return tabIds;
	}

	public List<TabInfo> getTabInfos() {
		List<TabInfo> tabInfoList = new ArrayList<TabInfo>();
		TabInfo info;

		for (Integer id : tabIds) {
			info = getTabInfo(id);
			if (info != null) {
				tabInfoList.add(info);
			}
		}

		return tabInfoList;
	}

	private TabInfo getTabInfo(int id) {
		TabInfo tabInfo = null;
		if (tabs.containsKey(id)) {
			TabView tab = tabs.get(id);

			// A live tab gets a fresh preview on each call, while a suspended tab decodes its
			// saved PNG file or has no preview when no path was saved.
			tab.captureTabPreview();

			tabInfo = new TabInfo(tab.getTabId(), tab.getTitle(), tab.getUrl(),
					tab.getTabPreviewScreenshot());
		} else if (suspendedTabs.containsKey(id)) {
			SavedTab saved = suspendedTabs.get(id);

			Bitmap tabPreviewScreenshot = null;
			if (!TextUtils.isEmpty(saved.getPreviewPath())) {
				tabPreviewScreenshot = BitmapFactory.decodeFile(saved.getPreviewPath());
			}

			tabInfo = new TabInfo(id, saved.getTitle(), saved.getUrl(), tabPreviewScreenshot);
		}

		return tabInfo;
	}

	public void setActiveTab(TabView tabView) {
		if (tabView != null) {
			// Pre-increment gives the first activation priority 1; activating A, then B, then A
			// again gives A priority 3 and B priority 2, so B is suspended before A.
			tabView.setTabPriority(++priorityCounter);
		}

		activeTab = tabView;
		// i counts every id, including suspended ones with no live view, so activeIndex matches
		// positions in tabIds.
		int i = 0;
		for (Integer id : tabIds) {
			TabView tab = tabs.get(id);
			if (tab != null) {
				boolean isActive = tab == tabView;
				tab.setHighlighted(isActive);
				tab.setActive(isActive);
				tab.setSelected(isActive);

				if (isActive) {
					activeIndex = i;
				}
			}

			i++;
		}

		// Runs after the new active tab has the highest priority, so it sorts last and older tabs
		// are suspended first.
		trimTabs();
	}

	private void trimTabs() {
		// With seven live tabs, the first two in priority order are suspended, leaving five; a
		// memory breach can keep suspending until one tab remains.
		if (isOverTabLimit() && tabs.size() > 1) {
			List<TabView> tabList = new ArrayList<TabView>(tabs.values());
			Collections.sort(tabList, tabOrder);
			while (isOverTabLimit() && tabList.size() > 1) {
				// The assumption here is that the active tab will not be the
				// tab at position 0
				TabView oldTab = tabList.get(0);

				if (oldTab != activeTab) {
					suspendTab(oldTab.getTabId());
					tabList.remove(0);
				}
			}
		}
	}

	public TabView getLastTab() {
		Integer id = null;
		if (tabIds.size() > 0) {
			id = tabIds.get(tabIds.size() - 1);
		}

		// With no ids this looks up null and so falls back to activeTab; otherwise the last id is
		// used, and it is revived if suspended.
		return getTabById(id);
	}

	public void reloadAll() {
		Collection<TabView> allTabValues = tabs.values();
		// Only live tabs reload; suspended ones load when they are revived.
		for (XWalkView tab : allTabValues) {
			tab.reload(XWalkView.RELOAD_NORMAL);
		}
	}

	private int nextTabId() {
		// Returns the current value and then advances it, so ids start at 0 after reset.
		return nextId++;
	}

	public List<TabView> queryTabs(Map<String, String> filter) {
		return filterTabs(filter);
	}

	private List<TabView> filterTabs(Map<String, String> filter) {
		List<TabView> selectedTabs = new ArrayList<TabView>();
		TabView tab;
		for (Integer id : tabIds) {
			tab = tabs.get(id);

			if (tab != null) {

				// Each present filter key must equal the tab's value as a string, so active=true
				// matches only tabs whose isActive gives true; absent keys match all, and only
				// live tabs are checked, in tabIds order.
				if ((filter.get("active") == null || filter.get("active").equals(
						String.valueOf(tab.isActive())))) {

					if (filter.get("pinned") == null
							|| (filter.get("pinned").equals(String.valueOf(tab.isPinned())))) {

						if (filter.get("highlighted") == null
								|| (filter.get("highlighted").equals(String.valueOf(tab
										.isHighlighted())))) {

							// There is one window: "currentWindow" and "lastFocusedWindow" are
							// accepted but not filtered on, and keep every tab.
							if (filter.get("currentWindow") == null || true) {

								if (filter.get("lastFocusedWindow") == null || true) {

									if (filter.get("status") == null
											|| (filter.get("status").equals(tab.getStatus()))) {

										if (filter.get("title") == null
												|| (filter.get("title").equals(tab.getTitle()))) {

											if (filter.get("url") == null
													|| (filter.get("url").equals(tab.getUrl()))) {

												// windowType is accepted but not filtered on
												if ((filter.get("windowType") == null || true)
														&& (filter.get("index") == null || (filter
																.get("index").equals(String
																		.valueOf(tab.getIndex()))))) {
													selectedTabs.add(tab);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return selectedTabs;
	}

	public TabView getTabById(Integer id) {
		TabView tabView;
		// A null id means the active tab, which may itself be null.
		if (id == null) {
			tabView = activeTab;
		} else {
			if (tabs.containsKey(id)) {
				tabView = tabs.get(id);
			} else {
				// If the id has no snapshot or revival fails, the id is dropped from tabIds and
				// null is returned.
				tabView = reviveTab(id);
			}
		}

		return tabView;
	}

	/**
	 * Removes a tab from tracking
	 */
	public void removeTabs(int... ids) {
		for (int id : ids) {
			// The cast to Object makes List.remove drop the element equal to id rather than the
			// element at index id.
			tabIds.remove((Object) id);
			suspendedTabs.remove(id);
			TabView removed = tabs.remove(id);

			if (removed != null) {
				// Only a live tab is destroyed; a suspended tab just loses its snapshot.
				removed.onDestroy();
				if (removed == activeTab) {
					activeTab = null;
				}
			}
		}
	}

	/**
	 * Without a tabId the update goes to the active tab. An id with no tab fails with
	 * NullPointerException, as getTabById's callers do.
	 */
	public TabView upsertTab(Integer tabId, Map<String, String> properties) {
		TabView tab = tabId == null ? getActiveTab() : getTabById(tabId);

		if (properties != null) {
			if (properties.containsKey("url")) {
				// Boolean.valueOf turns anything but a case-insensitive true into false, and
				// openerTabId must be an integer string or NumberFormatException is thrown.
				tab.loadUrl(properties.get("url"));
			}

			if (properties.containsKey("active")) {
				tab.setActive(Boolean.valueOf(properties.get("active")));
			}

			if (properties.containsKey("highlighted")) {
				tab.setHighlighted(Boolean.valueOf(properties.get("highlighted")));
			}

			if (properties.containsKey("selected")) {
				tab.setSelected(Boolean.valueOf(properties.get("selected")));
			}

			if (properties.containsKey("pinned")) {
				tab.setPinned(Boolean.valueOf(properties.get("pinned")));
			}

			if (properties.containsKey("openerTabId")) {
				tab.setOpenerTabId(Integer.valueOf(properties.get("openerTabId")));
			}
		}

		tabs.put(tab.getId(), tab);

		return tab;
	}

	public TabView getActiveTab() {
		if (activeTab == null) {
			// Falls back to the last tab in order, which may revive a suspended one, and caches
			// the result.
			activeTab = getLastTab();
		}

		return activeTab;
	}

	public TabView createTab(Map<String, String> properties) {
		// Properties are applied before the tab is tracked; the tab is then appended, made active,
		// and trimming may suspend other tabs.
		TabView tabView = new TabView(tabHost, window, nextTabId(), false);

		if (properties != null) {
			if (properties.containsKey("index")) {
				// index must be an integer string, or NumberFormatException is thrown.
				tabView.setIndex(Integer.valueOf(properties.get("index")));
			}

			if (properties.containsKey("url")) {
				tabView.loadUrl(properties.get("url"));
			}

			if (properties.containsKey("active")) {
				tabView.setActive(Boolean.valueOf(properties.get("active")));
			}

			if (properties.containsKey("selected")) {
				tabView.setSelected(Boolean.valueOf(properties.get("selected")));
			}

			if (properties.containsKey("pinned")) {
				tabView.setPinned(Boolean.valueOf(properties.get("pinned")));
			}

			if (properties.containsKey("openerTabId")) {
				tabView.setOpenerTabId(Integer.valueOf(properties.get("openerTabId")));
			}
		}

		tabIds.add(tabView.getTabId());
		tabs.put(tabView.getTabId(), tabView);

		setActiveTab(tabView);

		return tabView;
	}

	public TabView createBlankTab() {
		return createTab(null);
	}

	private TabView restoreTab(int id, Bundle bundle) {
		// Keeps the persisted id instead of taking one from nextTabId; restoreTabs raises nextId
		// afterwards.
		TabView tab = new TabView(tabHost, window, id, false);

		tab.restoreState(bundle);

		tabIds.add(id);
		tabs.put(id, tab);

		setActiveTab(tab);

		return tab;
	}

	private boolean isOverTabLimit() {
		// Needs ApplicationManager.initialize to have run, since getMemoryMonitor returns null
		// until then.
		return (tabs.size() > 5 || ApplicationManager.getInstance().getMemoryMonitor()
				.isThresholdBreached(ApplicationManager.getContext()));
	}

	private SavedTab suspendTab(int tabId) {
		// Removed from the live map first, so it stops counting toward the limit whether or not
		// saving succeeds.
		TabView suspendMe = tabs.remove(tabId);
		SavedTab saved = null;

		if (suspendMe != null) {
			saved = saveTab(suspendMe);

			if (saved != null) {
				suspendedTabs.put(tabId, saved);
				suspendMe.onDestroy();

				Log.i(TAG,
						String.format("saved = TabIds: %d, saved: %d, active: %d", tabIds.size(),
								suspendedTabs.size(), tabs.size()));

				return saved;
			}
			// A tab whose state could not be saved is destroyed anyway and its id is dropped, so
			// the tab is lost.
			suspendMe.onDestroy();
		}

		// Couldn't find it or couldn't be saved, so get rid of the reference
		tabIds.remove((Object) tabId);

		return null;
	}

	private SavedTab saveTab(TabView suspendMe) {
		Bundle bundle = new Bundle();
		SavedTab saved = null;

		// A snapshot is made only when saveState succeeds; the bundle is encoded to a string for
		// JSON, and the preview path is null when there was no screenshot or the write failed.
		if (suspendMe.saveState(bundle)) {
			saved = new SavedTab();
			saved.setTabId(suspendMe.getTabId());
			saved.setState(BundleCodec.encode(bundle));
			saved.setUrl(suspendMe.getUrl());
			saved.setTitle(suspendMe.getTitle());
			saved.setPreviewPath(savePreviewImage(suspendMe));
		}

		return saved;
	}

	private TabView reviveTab(int id) {
		TabView tab = null;

		// Removed before restoring, so a failed revive leaves no snapshot behind.
		SavedTab saved = suspendedTabs.remove(id);

		if (saved != null) {
			tab = restoreFromSaved(saved);

			if (tab != null) {
				tabs.put(id, tab);

				return tab;
			}
		}

		tabIds.remove((Object) id);
		return null;
	}

	private TabView restoreFromSaved(SavedTab saved) {
		TabView tab = null;
		Bundle bundle;

		if (saved != null) {
			bundle = BundleCodec.decode(saved.getState());

			tab = new TabView(tabHost, window, saved.getTabId(), false);

			tab.restoreState(bundle);

			// If the restored state gave no URL, the saved URL is loaded instead.
			if (tab.getUrl() == null) {
				tab.loadUrl(saved.getUrl());
			}

			loadPreviewImage(tab, saved.getPreviewPath());
		}

		return tab;
	}

	public String serializeTabs() {
		// Follows tabIds, so the JSON keeps tab order; live tabs are saved afresh, rewriting their
		// preview files, while suspended tabs reuse their snapshot.
		List<SavedTab> savedTabs = new ArrayList<SavedTab>(tabs.size());

		for (Integer tabId : tabIds) {
			TabView tab = tabs.get(tabId);

			if (tab != null) {
				SavedTab saved = saveTab(tab);

				if (saved != null) {
					savedTabs.add(saved);
				}
			} else {
				SavedTab suspended = suspendedTabs.get(tabId);

				if (suspended != null) {
					savedTabs.add(suspended);
				}
			}
		}

		ObjectMapper mapper = new ObjectMapper();

		return JsonTransformer.writeJson(mapper, savedTabs, null);
	}

	public void restoreTabs(String serializedTabs) {
		ObjectMapper mapper = JsonTransformer.createMapper();
		// Tracks the highest id read, skipped ones included; for example, ids 0, 3 and 4 set
		// nextId to 5.
		int maxId = 0;

		if (serializedTabs != null) {
			try {
				SavedTab[] savedTabs = mapper.readValue(serializedTabs, SavedTab[].class);

				for (SavedTab savedTab : savedTabs) {
					int id = savedTab.getTabId();

					if (id > maxId) {
						maxId = id;
					}

					// Ids that are already open, live or suspended, are skipped, so restoring twice
					// does not duplicate tabs.
					if (!tabIds.contains(id)) {
						Bundle bundle = BundleCodec.decode(savedTab.getState());
						// Each restored tab is made active in turn, so the last one in the JSON
						// ends up active, and trimming may suspend earlier ones as later ones
						// arrive.
						TabView tab = restoreTab(id, bundle);

						loadPreviewImage(tab, savedTab.getPreviewPath());
					}
				}

				// Preview images are decoded above before this directory is emptied, so the old
				// files are no longer needed; those of suspended tabs, such as the ones trimmed
				// above, stay.
				File dir = new File(ApplicationManager.getContext().getFilesDir() + File.separator
						+ "preview");

				if (dir.exists()) {
					List<String> kept = new ArrayList<String>();
					for (SavedTab suspended : suspendedTabs.values()) {
						kept.add(suspended.getPreviewPath());
					}
					// Deletes every file whose full path is not a suspended tab's preview path;
					// forceDelete throws IOException on failure, which ends the cleanup and is
					// logged below.
					for (File file : dir.listFiles()) {
						if (!kept.contains(file.getPath())) {
							FileUtils.forceDelete(file);
						}
					}
				}

			} catch (IOException ioe) {
				Log.e(TAG, "Could not restore existing view from persisted state.", ioe);
			}

			// Also runs after a parse failure, with maxId at 0 or the highest id read so far; a
			// null input leaves nextId unchanged.
			maxId++;
			nextId = maxId;
		}
	}

	public int findTabIdByViewId(String viewId) {
		int id = -1;
		for (Map.Entry<Integer, TabView> entry : tabs.entrySet()) {
			// Every entry is checked, so if several views share the id, the last in map iteration
			// order wins; -1 means none matched.
			id = entry.getValue().getViewId().equals(viewId) ? entry.getKey() : id;
		}

		return id;
	}

	public boolean clearCaches() {
		boolean result = false;

		try {
			// Only live tabs are cleared, and the first failure stops the loop and makes the
			// method return false.
			for (TabView tab : tabs.values()) {
				tab.clearCache(true);
			}

			result = true;
		} catch (Throwable t) {
			Log.e(TAG, "Clear cache was not successful.", t);
		}

		return result;
	}

	/**
	 * Forgets all tabs without destroying live views, and leaves priorityCounter and activeIndex
	 * as they were.
	 */
	public void reset() {
		if (tabIds != null) {
			tabIds.clear();
		}

		if (tabs != null) {
			tabs.clear();
		}

		if (suspendedTabs != null) {
			suspendedTabs.clear();
		}

		nextId = 0;
		activeTab = null;
		this.window = null;
		this.tabHost = null;
	}

	/**
	 * Persisted form of a tab; the JSON keys are kept short.
	 */
	static class SavedTab {

		/**
		 * The keys are a, b, c and e; title has none because it is ignored, so it is not written
		 * by serializeTabs.
		 */
		@JsonProperty("a")
		private int tabId;

		@JsonProperty("b")
		private String state;

		@JsonProperty("c")
		private String url;

		@JsonIgnore
		private String title;

		@JsonProperty("e")
		private String previewPath;

		public SavedTab() {
		}

		public int getTabId() {
			return tabId;
		}

		public void setTabId(int tabId) {
			this.tabId = tabId;
		}

		public String getState() {
			return state;
		}

		public void setState(String state) {
			this.state = state;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getPreviewPath() {
			return previewPath;
		}

		public void setPreviewPath(String previewPath) {
			this.previewPath = previewPath;
		}
	}

	private String savePreviewImage(TabView tab) {
		String directoryPath = ApplicationManager.getContext().getFilesDir() + File.separator
				+ "preview";
		String filePath = null;

		Bitmap screenshot = tab.getTabPreviewScreenshot();

		if (screenshot != null) {
			try {
				File dir = new File(directoryPath);

				if (dir.exists() || dir.mkdir()) {
					// The file is named by tab id, so tab 3 writes preview/3.PNG, and saving the
					// tab again overwrites its earlier preview.
					filePath = directoryPath + File.separator + tab.getTabId() + ".PNG";
					FileOutputStream stream = new FileOutputStream(filePath);

					// PNG is lossless, so the quality value 100 has no effect.
					screenshot.compress(Bitmap.CompressFormat.PNG, 100, stream);
					stream.flush();
					stream.close();
				}
			} catch (IOException ex) {
				Log.e(TAG, "Error saving tab screenshot to disk.", ex);
			}
		}

		return filePath;
	}

	private void loadPreviewImage(TabView tab, String path) {
		// A file that can't be decoded gives null, which clears the tab's preview.
		Bitmap screenshot = BitmapFactory.decodeFile(path);
		tab.setTabPreviewScreenshot(screenshot);
	}
}
