/*
 * Robolectric tests for the bookmark and history lists, driven by a real browser activity that
 * loads pages from a local HTTP server. Each path answers a page titled "Page " plus the path,
 * linking /favicon.ico, and .ico paths answer an icon holding 16- and 32-pixel images. load starts
 * the browser and loads a page, rows reads stored entries by URL, open shows the list activity on
 * a fragment index, and row builds one list row from the adapter. visit writes history rows with
 * chosen times straight into the database for the ordering and deletion tests.
 */
package net.cyvolor.iam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ActionMode;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.List;

import net.cyvolor.iam.database.AppDatabaseHelper;
import net.cyvolor.iam.database.BookmarkStore;
import net.cyvolor.iam.database.models.BookmarkItem;
import net.cyvolor.iam.database.models.HistoryItem;
import net.cyvolor.iam.handset.HandsetBrowserActivity;
import net.cyvolor.iam.handset.OverflowMenu;
import net.cyvolor.iam.image.IcoReaderTest;
import net.cyvolor.iam.state.ApplicationManager;
import net.cyvolor.iam.tab.TabView;
import net.cyvolor.iam.state.TabManager;
import net.serverdata.connectid.R;

import nl.qbusict.cupboard.CupboardFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BookmarkHistoryActivityTest {
    private HttpServer server;
    private String base;
    private ActivityController<HandsetBrowserActivity> browser;

    @Before
    public void startServer() throws Exception {
        // The helper is a process-wide singleton: each test gets its own database.
        ReflectionHelpers.setStaticField(AppDatabaseHelper.class, "instance", null);
        // Port 0 binds a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".ico") ? IcoReaderTest.ico(IcoReaderTest.png(16), IcoReaderTest.png(32))
                    : ("<html><head><title>Page " + path + "</title><link rel=\"icon\" href=\"/favicon.ico\"></head></html>").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // browser is set only once a test has called load, so tests that only open the list skip
        // this.
        if (browser != null) {
            browser.get().finish();
            browser.pause().stop().destroy();
        }
    }

    /** Starts the browser, lets its start page settle, then loads the page of the path. */
    private TabView load(String path) {
        // Clears tabs left by earlier tests so the new browser starts with only its start tab.
        TabManager.getInstance().reset();
        browser = Robolectric.buildActivity(HandsetBrowserActivity.class).setup();
        TabView tab = browser.get().getActiveTab();
        UiWait.until(() -> tab.getProgress() == 100);
        tab.loadUrl(base + path);
        // The title, not progress, shows the test page has loaded, since progress already read 100
        // for the start page.
        UiWait.until(() -> ("Page " + path).equals(tab.getTitle()));
        return tab;
    }

    private static <T> List<T> rows(Class<T> type, String url) {
        return CupboardFactory.cupboard().withDatabase(AppDatabaseHelper.openReadableDatabase())
                .query(type).withSelection("url = ?", url).list();
    }

    /**
     * The fragment extra picks the list; these tests use 0 for history and 1 for bookmarks.
     */
    private static BookmarkHistoryActivity open(int fragment) {
        return Robolectric.buildActivity(BookmarkHistoryActivity.class,
                new Intent(ApplicationManager.getContext(), BookmarkHistoryActivity.class).putExtra("fragment", fragment))
                .setup().get();
    }

    private static View row(BookmarkHistoryActivity list, int position) {
        ListView listView = list.findViewById(R.id.list);
        // Builds the row straight from the adapter with no recycled view, so no layout pass is
        // needed.
        return listView.getAdapter().getView(position, null, listView);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void visitedPageIsListedInHistoryAndOpensInTheBrowser() {
        String url = base + "/visited";
        load("/visited");
        // The history row may appear after the load ends, so the test polls until exactly one row
        // has this URL.
        UiWait.until(() -> rows(HistoryItem.class, url).size() == 1);

        BookmarkHistoryActivity list = open(0);
        View row = row(list, 0);
        assertEquals("Page /visited", text(row, R.id.title));
        assertEquals(url, text(row, R.id.url));

        ListView listView = list.findViewById(R.id.list);
        // Clicking a history row starts the browser with CLEAR_TOP; delivering that intent must
        // add one tab showing the row's URL.
        listView.performItemClick(row, 0, listView.getItemIdAtPosition(0));
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(HandsetBrowserActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        int tabs = browser.get().getTabCount();
        browser.newIntent(next);
        assertEquals(tabs + 1, browser.get().getTabCount());
        assertEquals(url, browser.get().getActiveTab().getUrl());
    }

    @Test
    public void starredPageIsListedInBookmarks() {
        String url = base + "/starred";
        load("/starred");

        // Clicks the star in an overflow menu built over the running browser and its window.
        new OverflowMenu(browser.get(), ApplicationManager.getInstance().getActivity())
                .getContentView().findViewById(R.id.favorite).performClick();
        UiWait.until(() -> BookmarkStore.isBookmarked(url));
        View row = row(open(1), 0);
        assertEquals("Page /starred", text(row, R.id.title));
        assertEquals(url, text(row, R.id.url));
    }

    @Test
    public void pageIconIsWrittenToItsBookmarkAndShownAtItsWidestSize() {
        String url = base + "/iconic";
        // A bookmark without an icon exists before the visit, so the page's favicon must be
        // written into it.
        BookmarkStore.saveBookmark(new BookmarkItem("Iconic", url, null));
        TabView tab = load("/iconic");
        assertEquals(base + "/favicon.ico", tab.getFavIconUrl());
        UiWait.until(() -> (base + "/favicon.ico").equals(rows(BookmarkItem.class, url).get(0).getFavIconUrl()));

        ImageView icon = row(open(1), 0).findViewById(R.id.icon);
        UiWait.until(() -> icon.getDrawable() instanceof BitmapDrawable);
        // Of the icon's 16- and 32-pixel images, the row must show the 32-pixel one.
        assertEquals(32, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
    }

    private static void visit(String title, int day, int hour, int minute) {
        Calendar time = Calendar.getInstance();
        time.set(2024, Calendar.MARCH, day, hour, minute);
        ContentValues values = new ContentValues();
        values.put("title", title);
        // Each title gets its own URL under a fixed host; these rows are written directly and
        // never fetched.
        values.put("url", "http://127.0.0.1/" + title);
        values.put("date", time.getTimeInMillis());
        CupboardFactory.cupboard().withDatabase(AppDatabaseHelper.openWritableDatabase()).put(HistoryItem.class, values);
    }

    @Test
    public void historyIsNewestFirstWithADayHeadingAtEachNewDay() {
        // 23:59 on the 4th and 00:01 on the 5th are two minutes apart but on different days, so a
        // heading must follow the calendar day, not elapsed time.
        visit("late", 4, 23, 59);
        visit("early", 5, 0, 1);
        visit("later", 5, 9, 0);

        BookmarkHistoryActivity list = open(0);
        assertEquals("later", text(row(list, 0), R.id.title));
        // Newest first gives later, early, late; the first row and the first row of the 4th carry
        // a heading, while early, second on the 5th, does not.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.day).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.day).getVisibility());
        assertEquals("late", text(row(list, 2), R.id.title));
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.day).getVisibility());
    }

    @Test
    public void selectedEntriesAreDeleted() {
        visit("a", 1, 10, 0);
        visit("b", 2, 10, 0);
        visit("c", 3, 10, 0);
        BookmarkHistoryActivity list = open(0);
        ListView listView = list.findViewById(R.id.list);

        // A long click starts selection with row 0 (c, the newest), then a normal click adds row 2
        // (a).
        listView.getOnItemLongClickListener().onItemLongClick(listView, row(list, 0), 0, listView.getItemIdAtPosition(0));
        listView.performItemClick(row(list, 2), 2, listView.getItemIdAtPosition(2));
        // The action mode is read from the action bar's private field, and its first menu item is
        // run as the delete action.
        ActionMode mode = ReflectionHelpers.getField(list.getActionBar(), "mActionMode");
        assertNotNull(mode);
        mode.getMenu().performIdentifierAction(mode.getMenu().getItem(0).getItemId(), 0);

        // Only b must remain, both in the list and in the database.
        assertEquals(1, listView.getCount());
        assertEquals("b", text(row(list, 0), R.id.title));
        assertEquals(1, CupboardFactory.cupboard().withDatabase(AppDatabaseHelper.openReadableDatabase())
                .query(HistoryItem.class).list().size());
    }
}
