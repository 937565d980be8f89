/*
 * Drives the handset browser's overflow popup through Robolectric against a loopback HTTP server
 * that answers every path with a page titled "Page " plus that path. openMenu shows a fresh menu
 * from the overflow button and takes it as the latest popup window, and click reopens the menu for
 * each pick, so every pick sees the tab and session state the previous step left. One test checks
 * back, forward, the bookmark star and the Settings entry. The other walks Home, Dashboard and
 * Login/Logout through the unconfigured, configured and logged-in states, counting tabs after each
 * step.
 */
package net.cyvolor.iam.handset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageButton;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import net.cyvolor.iam.BrowserWindow;
import net.cyvolor.iam.SettingsActivity;
import net.cyvolor.iam.UiWait;
import net.cyvolor.iam.database.BookmarkStore;
import net.cyvolor.iam.state.ApplicationManager;
import net.cyvolor.iam.state.SessionState;
import net.cyvolor.iam.tab.TabView;
import net.cyvolor.iam.state.TabManager;
import net.serverdata.connectid.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The overflow menu as the navigation bar of the launched browser opens it. */
@RunWith(RobolectricTestRunner.class)
public class OverflowMenuTest {
	/**
	 * Positions in the menu's options list; click passes each as both position and id to
	 * performItemClick, and the entry at LOGOUT reads Login or Logout depending on the session.
	 */
	private static final int HOME = 0, DASHBOARD = 1, SETTINGS = 4, LOGOUT = 5;
	private HttpServer server;
	private String base;
	private HandsetBrowserActivity activity;
	private BrowserWindow ui;
	/**
	 * The tests change the session through this instance and the menu's entries follow those
	 * changes.
	 */
	private final SessionState state = new SessionState();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, which is read back into base once the server
		// has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The title carries the request path, so load can tell which page the tab has finished
			// loading.
			byte[] body = ("<html><title>Page " + exchange.getRequestURI().getPath() + "</title></html>")
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The tab manager is a process-wide singleton, so it is emptied before each activity is
		// built.
		TabManager.getInstance().reset();
		activity = Robolectric.buildActivity(HandsetBrowserActivity.class).setup().get();
		ui = ApplicationManager.getInstance().getActivity();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private OverflowMenu openMenu() {
		activity.findViewById(R.id.overflow_button).performClick();
		// The cast holds because the popup Robolectric recorded last is the one this click just
		// showed.
		return (OverflowMenu) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private ListView list(OverflowMenu menu) {
		return (ListView) menu.getContentView().findViewById(R.id.options_list);
	}

	private void click(int position) {
		// The menu is opened anew here, so the pick acts on entries built from the current state.
		list(openMenu()).performItemClick(null, position, position);
	}

	private TabView tab() {
		return ui.getActiveTab();
	}

	private void load(String path) {
		ui.loadUrl(base + path);
		// Loads finish asynchronously, so this polls until the active tab shows the title the
		// server sends for this path.
		UiWait.until(() -> ("Page " + path).equals(tab().getTitle()));
	}

	private int imageOf(OverflowMenu menu, int id) {
		// Compares icons by the resource id Robolectric recorded when the button's drawable was
		// created.
		return shadowOf(((ImageButton) menu.getContentView().findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void backForwardStarAndItemsActOnTheActiveTab() {
		// Two loads give the tab a history in which back is possible and forward is not.
		load("/a");
		load("/b");
		OverflowMenu menu = openMenu();
		assertTrue(menu.isShowing());
		assertTrue(menu.getContentView().findViewById(R.id.button_back).isEnabled());
		assertFalse(menu.getContentView().findViewById(R.id.button_forward).isEnabled());
		assertEquals(R.drawable.star, imageOf(menu, R.id.favorite));

		// The icon changes at once, but the bookmark is written asynchronously, hence the wait.
		menu.getContentView().findViewById(R.id.favorite).performClick();
		assertEquals(R.drawable.star_selected, imageOf(menu, R.id.favorite));
		UiWait.until(() -> BookmarkStore.isBookmarked(base + "/b"));

		menu.getContentView().findViewById(R.id.button_back).performClick();
		// Back both navigates and dismisses the menu.
		assertFalse(menu.isShowing());
		assertEquals(base + "/a", tab().getUrl());

		menu = openMenu();
		assertTrue(menu.getContentView().findViewById(R.id.button_forward).isEnabled());
		menu.getContentView().findViewById(R.id.button_forward).performClick();
		// Back on /b the star shows filled again because /b is still bookmarked; the next click
		// removes the bookmark.
		assertEquals(R.drawable.star_selected, imageOf(openMenu(), R.id.favorite));
		openMenu().getContentView().findViewById(R.id.favorite).performClick();
		UiWait.until(() -> !BookmarkStore.isBookmarked(base + "/b"));

		click(SETTINGS);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void itemsFollowTheConfiguredAndLoginState() {
		// Not configured, logged out: every entry opens the default page.
		assertEquals("Login", list(openMenu()).getAdapter().getItem(LOGOUT));
		// Later tab counts are relative to the tabs the launch opened.
		int tabs = ui.getTabCount();
		click(HOME);
		assertEquals(state.getDefaultUrl(), tab().getUrl());
		click(DASHBOARD);
		// Home and Dashboard together added two tabs; the Login pick that follows adds none.
		assertEquals(tabs + 2, ui.getTabCount());
		click(LOGOUT);
		assertEquals(tabs + 2, ui.getTabCount());

		// Configured, logged out: Dashboard and Login open the login page, Home the home page, once.
		state.setHasCommunicationsKey(true);
		click(DASHBOARD);
		assertEquals(state.getLoginUrl(), tab().getUrl());
		click(LOGOUT);
		// Dashboard and Login together added only one tab.
		assertEquals(tabs + 3, ui.getTabCount());
		click(HOME);
		click(HOME);
		assertEquals(state.getHomeUrl(), tab().getUrl());
		// Two Home picks add a single tab between them.
		assertEquals(tabs + 4, ui.getTabCount());

		// Logged in: Dashboard loads in the current tab, then switches back to that tab.
		state.updateActive(true);
		assertEquals("Logout", list(openMenu()).getAdapter().getItem(LOGOUT));
		click(DASHBOARD);
		TabView dashboard = tab();
		assertEquals(state.getDashboardUrl(), dashboard.getUrl());
		click(HOME);
		assertEquals(dashboard.getTabId(), tab().getTabId()); // the home URL ends with the home suffix
		ui.openInNewTab(base + "/other");
		// After a new tab is opened elsewhere, Dashboard switches back to the dashboard tab; the
		// only tab added since the last count is the one openInNewTab made.
		click(DASHBOARD);
		assertEquals(dashboard.getTabId(), tab().getTabId());
		assertEquals(tabs + 5, ui.getTabCount());

		// Logout clears the login state and turns the entry's label back to Login.
		click(LOGOUT);
		assertFalse(state.isLoggedIn());
		assertEquals("Login", list(openMenu()).getAdapter().getItem(LOGOUT));
	}
}
