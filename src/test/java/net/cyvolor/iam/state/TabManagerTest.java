/*
 * Exercises TabManager in a browser started by BrowserRun: tests open pages and wait for each to
 * load. They check which tabs stay live, how the tab list survives serializing and restoring,
 * which tab becomes active on removal, and how queryTabs filters. Each test gets a freshly
 * launched run that tearDown closes.
 */
package net.cyvolor.iam.state;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.cyvolor.iam.BrowserRun;
import net.cyvolor.iam.BrowserWindow;
import net.cyvolor.iam.tab.TabView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The tab rules the browser rests on: trimming and reviving, saving and restoring, queries. */
@RunWith(RobolectricTestRunner.class)
public class TabManagerTest {
	private BrowserRun run;
	private TabManager tabs;
	private BrowserWindow ui;

	@Before
	public void setUp() throws Exception {
		run = new BrowserRun();
		run.launch();
		tabs = TabManager.getInstance();
		ui = ApplicationManager.getInstance().getActivity();
	}

	@After
	public void tearDown() {
		run.close();
	}

	/**
	 * The first test expects an empty filter to leave suspended tabs out, so this lists the live
	 * tab ids in tab order.
	 */
	private List<Integer> liveIds() {
		List<Integer> ids = new ArrayList<>();
		for (TabView tab : tabs.queryTabs(Collections.<String, String>emptyMap())) {
			ids.add(tab.getTabId());
		}
		return ids;
	}

	private void openTabs(String... names) {
		for (String name : names) {
			ui.openInNewTab(run.page(name));
			// Waiting before the next page keeps the order of use the same as the order of the
			// names.
			BrowserRun.waitLoaded(ui.getActiveTab());
		}
	}

	@Test
	public void pastFiveLiveTabsTheLeastRecentlyUsedAreSuspendedAndRevived() throws Exception {
		// With the home tab that makes seven tabs; home and t1, used least recently, are
		// suspended, leaving positions 2 to 6 live.
		openTabs("t1", "t2", "t3", "t4", "t5", "t6");
		List<Integer> ids = new ArrayList<>(tabs.getTabIds());
		assertEquals(7, tabs.getTabCount());
		assertEquals(ids.subList(2, 7), liveIds());

		// Choosing a suspended tab brings it back with its page; the now oldest live tab goes.
		ui.switchToTab(ids.get(0));
		BrowserRun.waitLoaded(ui.getActiveTab());
		assertEquals(run.page("home"), ui.getActiveTab().getUrl());
		// The live list follows tab order, not order of use, so the revived tab comes first.
		assertEquals(List.of(ids.get(0), ids.get(3), ids.get(4), ids.get(5), ids.get(6)), liveIds());

		// Saved and restored, suspended tabs keep their place and URL; new ids follow the highest.
		String saved = tabs.serializeTabs();
		JSONArray json = new JSONArray(saved);
		assertEquals(7, json.length());
		// Entry 1 is t1, still suspended, whose URL is saved under key c.
		assertEquals(run.page("t1"), json.getJSONObject(1).getString("c"));
		tabs.removeTabs(ids.stream().mapToInt(Integer::intValue).toArray());
		assertEquals(0, tabs.getTabCount());
		tabs.restoreTabs(saved);
		assertEquals(ids, tabs.getTabIds());
		// The tabs trimmed while restoring keep the previews they were saved with.
		assertTrue(new File(new JSONArray(tabs.serializeTabs()).getJSONObject(0).getString("e")).exists());
		List<String> urls = new ArrayList<>();
		for (TabInfo info : tabs.getTabInfos()) {
			urls.add(info.url);
		}
		assertEquals(List.of(run.page("home"), run.page("t1"), run.page("t2"), run.page("t3"),
				run.page("t4"), run.page("t5"), run.page("t6")), urls);
		// Restored ids are kept, so the next new id is one past the highest saved id.
		assertEquals(ids.get(6) + 1, tabs.createBlankTab().getTabId());

		// Under memory pressure only the active tab stays live.
		BrowserRun.setFreeMemory(50);
		ui.switchToTab(ids.get(1));
		assertEquals(List.of(ids.get(1)), liveIds());
		// Suspending closes nothing: the seven restored tabs and the blank one all remain.
		assertEquals(8, tabs.getTabCount());
	}

	@Test
	public void removingTheActiveTabMakesTheLastTabActive() {
		openTabs("b");
		TabView b = tabs.getActiveTab();
		tabs.removeTabs(b.getTabId());
		// The test expects the last tab of the list, not a neighbour of the removed one, to become
		// active.
		assertEquals(tabs.getLastTab(), tabs.getActiveTab());
	}

	@Test
	public void queryTabsFilters() {
		openTabs("b", "c");
		TabView home = tabs.getTabById(tabs.getTabIds().get(0));
		TabView c = ui.getActiveTab();
		Map<String, String> filter = new HashMap<>();

		filter.put("active", "true");
		// c was opened last, so it is the only active tab.
		assertEquals(List.of(c), tabs.queryTabs(filter));
		filter.put("active", "false");
		filter.put("title", "home");
		assertEquals(List.of(home), tabs.queryTabs(filter));
		filter.clear();
		filter.put("url", run.page("b"));
		filter.put("status", "complete");
		assertEquals(1, tabs.queryTabs(filter).size());
		filter.clear();
		filter.put("currentWindow", "true");
		// Home, b and c all count as the current window.
		assertEquals(3, tabs.queryTabs(filter).size());
		filter.clear();
		filter.put("pinned", "true");
		assertTrue(tabs.queryTabs(filter).isEmpty());
		assertNotNull(home);
	}
}
