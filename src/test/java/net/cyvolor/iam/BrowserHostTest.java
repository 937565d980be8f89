/*
 * Robolectric tests that drive the handset browser from launch the way a user would, against
 * BrowserRun's local page server, where a path /x answers a page titled x. start launches the
 * browser and keeps the controller, the activity and the application's browser window; later steps
 * use that window to open, switch, remove and list tabs. The helpers type into the address field
 * and press Go, read the count the tabs button shows from its private field, and return the view
 * inside the web view wrapper so a test can check which tab is on screen. Each test gets a new
 * BrowserRun, closed afterwards, which resets tabs and stops the server.
 */
package net.cyvolor.iam;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.cyvolor.iam.database.AppDatabaseHelper;
import net.cyvolor.iam.database.models.HistoryItem;
import net.cyvolor.iam.handset.HandsetBrowserActivity;
import net.cyvolor.iam.handset.NavTabActivity;
import net.cyvolor.iam.handset.NavTabView;
import net.cyvolor.iam.handset.NavigationBarPhone;
import net.cyvolor.iam.state.ApplicationManager;
import net.cyvolor.iam.state.TabInfo;
import net.cyvolor.iam.state.TabManager;
import net.cyvolor.iam.tab.TabView;
import net.serverdata.connectid.R;
import nl.qbusict.cupboard.CupboardFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The browser's jobs from the launcher activity, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class BrowserHostTest {
	private BrowserRun run;
	private ActivityController<HandsetBrowserActivity> controller;
	private HandsetBrowserActivity browser;
	private BrowserWindow ui;

	@Before
	public void setUp() throws Exception {
		// The constructor starts the server, clears tabs and sets the default and dashboard URLs
		// to the home page.
		run = new BrowserRun();
	}

	@After
	public void tearDown() {
		run.close();
	}

	private void start() {
		controller = run.launch();
		browser = controller.get();
		ui = ApplicationManager.getInstance().getActivity();
	}

	private EditText urlField() {
		return browser.findViewById(R.id.url);
	}

	private void type(String text) {
		// Focus comes first so the text and the Go action reach the address bar as typed input.
		urlField().requestFocus();
		urlField().setText(text);
		urlField().onEditorAction(EditorInfo.IME_ACTION_GO);
	}

	private int shownCount() {
		// Reading the button's field checks what the user sees, not just the tab manager's count.
		return ReflectionHelpers.getField(browser.findViewById(R.id.tabs_button), "tabsNumber");
	}

	private View wrapped() {
		// The wrapper's first child is the tab view currently on screen.
		return ((FrameLayout) browser.findViewById(R.id.webview_wrapper)).getChildAt(0);
	}

	@Test
	public void startOpensOneTabOnTheDefaultUrl() {
		start();
		TabView tab = browser.getActiveTab();
		assertEquals(1, ui.getTabCount());
		assertSame(tab, wrapped());
		assertEquals(run.page("home"), tab.getUrl());
		assertEquals("home", tab.getTitle());
		assertEquals(run.page("home"), urlField().getText().toString());
		assertTrue(ui.isReady());
		// Logged out, back leaves at once.
		browser.onBackPressed();
		assertTrue(browser.isFinishing());
	}

	@Test
	public void typedAddressLoadsInTheCurrentTab() {
		start();
		TabView tab = browser.getActiveTab();
		// Holding the server's answer keeps the load in progress long enough to see the progress
		// bar.
		CountDownLatch answer = run.hold();
		// The scheme is stripped, so the address bar has to turn the bare address into the full
		// http URL.
		type(run.page("typed").replace("http://", ""));
		View progress = browser.findViewById(R.id.progress);
		UiWait.until(() -> progress.getVisibility() == View.VISIBLE);
		// The answer is released only after the progress bar has shown.
		answer.countDown();
		BrowserRun.waitLoaded(tab);
		assertEquals(View.GONE, progress.getVisibility());
		assertSame(tab, browser.getActiveTab());
		assertEquals(run.page("typed"), tab.getUrl());
		assertEquals("typed", tab.getTitle());
		assertEquals(run.page("typed"), urlField().getText().toString());
	}

	@Test
	public void pageWithoutTitleIsListedUnderItsUrlAndTheProgressHides() {
		start();
		TabView tab = browser.getActiveTab();
		// The empty name serves the root path, whose page has an empty title tag.
		String url = run.page("");
		type(url);
		BrowserRun.waitLoaded(tab);
		// An empty title falls back to the URL, both on the tab and in the history row.
		assertEquals(url, tab.getTitle());
		assertEquals(View.GONE, browser.findViewById(R.id.progress).getVisibility());
		UiWait.until(() -> CupboardFactory.cupboard().withDatabase(AppDatabaseHelper.openReadableDatabase())
				.query(HistoryItem.class).withSelection("url = ? AND title = ?", url, url).list().size() == 1);
	}

	@Test
	public void theRemadeScreenShowsTheShownTabWithItsHistory() {
		start();
		type(run.page("before"));
		BrowserRun.waitLoaded(browser.getActiveTab());
		// Recreating the activity must keep the shown tab together with its back history.
		controller.recreate();
		browser = controller.get();
		TabView tab = browser.getActiveTab();
		BrowserRun.waitLoaded(tab);
		assertEquals(run.page("before"), tab.getUrl());
		assertTrue(tab.canGoBack());

		// Typing after recreation checks that the new activity's address bar and progress bar work
		// with the same tab.
		type(run.page("after"));
		BrowserRun.waitLoaded(tab);
		assertEquals(run.page("after"), tab.getUrl());
		assertEquals(run.page("after"), urlField().getText().toString());
		assertEquals(View.GONE, browser.findViewById(R.id.progress).getVisibility());
	}

	@Test
	public void tabsOpenSwitchAndClose() {
		start();
		TabView first = browser.getActiveTab();
		ui.openInNewTab(run.page("second"));
		TabView second = browser.getActiveTab();
		BrowserRun.waitLoaded(second);
		assertNotEquals(first, second);
		assertSame(second, wrapped());
		assertEquals(2, shownCount());
		assertEquals("second", second.getTitle());

		ui.switchToTab(first.getTabId());
		assertSame(first, browser.getActiveTab());
		assertSame(first, wrapped());

		ui.removeTab(second.getTabId());
		assertEquals(1, shownCount());
		assertSame(first, browser.getActiveTab());

		// Closing the only tab opens a new one.
		ui.removeTab(first.getTabId());
		// Closing the last tab leaves one new tab, never zero.
		assertEquals(1, ui.getTabCount());
		assertNotEquals(first, browser.getActiveTab());

		// A URL left by settings opens in a new tab when the browser comes back (singleTop).
		ui.setPendingUrl(run.page("feedback"));
		// The pending URL is opened when this intent arrives, making a second tab.
		controller.newIntent(new Intent(browser, HandsetBrowserActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		BrowserRun.waitLoaded(browser.getActiveTab());
		assertEquals(2, shownCount());
		assertEquals("feedback", browser.getActiveTab().getTitle());
	}

	@Test
	public void switcherListsClosesAndChoosesTabs() {
		start();
		TabView first = browser.getActiveTab();
		ui.openInNewTab(run.page("b"));
		TabView second = browser.getActiveTab();
		ui.openInNewTab(run.page("c"));
		BrowserRun.waitLoaded(browser.getActiveTab());

		// The tabs button starts the switcher for a result; the test builds that switcher from the
		// captured intent.
		browser.findViewById(R.id.tabs_button).performClick();
		ShadowActivity.IntentForResult started = shadowOf(browser).getNextStartedActivityForResult();
		NavTabActivity switcher = Robolectric.buildActivity(NavTabActivity.class, started.intent).setup().get();
		List<NavTabView> views = tabViews(switcher);
		assertEquals(3, views.size());

		// Closing the middle entry removes tab b from the manager and from the switcher row.
		views.get(1).findViewById(R.id.closetab).performClick();
		assertEquals(2, ui.getTabCount());
		assertFalse(TabManager.getInstance().getTabIds().contains(second.getTabId()));
		assertEquals(2, tabViews(switcher).size());

		tabViews(switcher).get(0).findViewById(R.id.titlebar).performClick();
		assertTrue(switcher.isFinishing());
		assertEquals(3, shadowOf(switcher).getResultCode());
		// Robolectric does not deliver the switcher's result by itself, so it is handed back to
		// the browser here; it must make the first tab active and shown.
		shadowOf(browser).receiveResult(started.intent, 3, shadowOf(switcher).getResultIntent());
		assertSame(first, browser.getActiveTab());
		assertSame(first, wrapped());
	}

	private static List<NavTabView> tabViews(NavTabActivity switcher) {
		// The switcher's scroller holds one row whose children are the tab views, in tab order.
		ViewGroup row = (ViewGroup) ((ViewGroup) switcher.findViewById(R.id.nav_tab_scroller)).getChildAt(0);
		List<NavTabView> views = new ArrayList<>();
		for (int i = 0; i < row.getChildCount(); i++) {
			views.add((NavTabView) row.getChildAt(i));
		}
		return views;
	}

	@Test
	public void backResetsTheBarThenGoesBackThenLeaves() {
		// Logged in, back does not leave at once, so each back step below can be seen.
		ApplicationManager.getInstance().getPreferences().edit().putBoolean("loggedIn", true).commit();
		start();
		TabView tab = browser.getActiveTab();
		type(run.page("next"));
		BrowserRun.waitLoaded(tab);
		NavigationBarPhone bar = browser.findViewById(R.id.nav_bar_phone);

		urlField().requestFocus();
		// Each back first returns the bar to state 0 and restores the page URL, whether it was
		// only focused (state 1) or holding typed text (state 2).
		assertEquals(1, bar.getState());
		browser.onBackPressed();
		assertEquals(0, bar.getState());
		urlField().requestFocus();
		urlField().setText("typing");
		assertEquals(2, bar.getState());
		browser.onBackPressed();
		assertEquals(0, bar.getState());
		assertEquals(run.page("next"), urlField().getText().toString());
		assertFalse(browser.isFinishing());

		// With the bar idle, back steps the tab's history back to home.
		browser.onBackPressed();
		BrowserRun.waitLoaded(tab);
		assertEquals(run.page("home"), tab.getUrl());
		assertFalse(browser.isFinishing());

		// With no history left, back finishes the activity.
		browser.onBackPressed();
		assertTrue(browser.isFinishing());
	}

	@Test
	public void savedTabsComeBackOnANewStart() {
		start();
		ui.openInNewTab(run.page("b"));
		ui.openInNewTab(run.page("c"));
		BrowserRun.waitLoaded(browser.getActiveTab());
		// Although the first tab is shown before closing, the test expects the last tab, c, to be
		// active after the restart.
		ui.switchToTab(TabManager.getInstance().getTabIds().get(0));
		List<Integer> ids = new ArrayList<>(TabManager.getInstance().getTabIds());

		// Finishing and destroying the activity empties the tab manager, so the restart must bring
		// the tabs back from what was saved.
		browser.finish();
		controller.pause().stop().destroy();
		assertEquals(0, TabManager.getInstance().getTabCount());

		start();
		assertEquals(ids, TabManager.getInstance().getTabIds());
		List<String> urls = new ArrayList<>();
		for (TabInfo info : ui.getTabs()) {
			urls.add(info.url);
		}
		assertEquals(List.of(run.page("home"), run.page("b"), run.page("c")), urls);
		assertEquals(ids.get(2).intValue(), browser.getActiveTab().getTabId());
		assertEquals(run.page("c"), urlField().getText().toString());
		ui.openInNewTab(run.page("d"));
		// New tab ids continue from the highest restored id, so d gets c's id plus one.
		assertEquals(ids.get(2) + 1, browser.getActiveTab().getTabId());
	}
}
