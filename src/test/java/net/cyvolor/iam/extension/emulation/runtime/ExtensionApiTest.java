/*
 * Installs a sample extension from a local extension store, then plays the pages on both sides of
 * the browser's extension bridges. The test posts JSON messages into named XWalk extension bridges
 * from a single background thread and reads answers or relayed messages from each port's queue.
 * Each open call gives a new port; send waits for the post to be handled and then takes one queued
 * message from that port, so further ones are read with next. backgroundPage installs through the
 * trusted domain bridge before registering a background page, and frame registers main or sub
 * frames of one view. The tests cover relaying between those ports, storage, tabs, cookies,
 * downloads, i18n data, languages and error answers.
 */
package net.cyvolor.iam.extension.emulation.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import extensionstore.ExtensionStore;
import net.cyvolor.iam.BrowserRun;
import net.cyvolor.iam.UiWait;
import net.cyvolor.iam.crx.TestCrx;
import net.cyvolor.iam.handset.HandsetBrowserActivity;
import net.cyvolor.iam.state.ApplicationManager;
import net.cyvolor.iam.state.TabManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.xwalk.core.XWalkExtension;

/** The chrome.* calls of pages, through the bridges as ExtensionHost joins them; the test plays the pages. */
@RunWith(RobolectricTestRunner.class)
public class ExtensionApiTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * One thread stands in for the engine's message thread, so page posts run off the UI thread,
     * one at a time, in the order submitted.
     */
    private final ExecutorService engine = Executors.newSingleThreadExecutor();
    private ExtensionStore store;
    private ActivityController<HandsetBrowserActivity> controller;
    private String id;

    @Before
    public void setUp() throws Exception {
        // A new key on each run gives a sample crx at version 1.0; the id derived from it also
        // names the file, so the store finds the crx by id.
        byte[] crx = TestCrx.sample(TestCrx.newKey(), "1.0");
        id = TestCrx.idOf(crx);
        Files.write(new File(folder.getRoot(), id + ".crx").toPath(), crx);
        store = new ExtensionStore(folder.getRoot());
        // The store URL is saved before the activity is built, so the browser already points at
        // the local store when it starts.
        ApplicationManager.getInstance().getPreferences().edit()
                .putString("extensionStoreUrl", store.getUrl()).commit();
        TabManager.getInstance().reset();
        controller = Robolectric.buildActivity(HandsetBrowserActivity.class).setup();
    }

    @After
    public void tearDown() {
        store.stop();
        // shutdownNow also interrupts a post that is still running when the test ends.
        engine.shutdownNow();
    }

    /** A message {"name": name, key: value, ...}; values that are JSONObjects travel as JSON text. */
    private static String msg(String name, Object... keysAndValues) throws Exception {
        // Arguments must come as key and value pairs: msg("a", "k", 1) gives {"name":"a","k":1}.
        // Tests compare relayed messages with this exact text, so key order must survive the round
        // trip.
        JSONObject json = new JSONObject().put("name", name);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            json.put((String) keysAndValues[i], value instanceof JSONObject ? value.toString() : value);
        }
        return json.toString();
    }

    private static int open(String bridge) {
        // Each call opens a new instance of the bridge and returns its port number.
        return XWalkExtension.find(bridge).openInstance();
    }

    /** Posts from a page off the UI thread, as the engine does; the reply, or null when none came. */
    private JSONObject send(String bridge, int port, String json) throws Exception {
        XWalkExtension extension = XWalkExtension.find(bridge);
        // The post runs on the engine thread while UiWait.until waits for it to finish; only then
        // is a reply looked for.
        Future<?> done = engine.submit(() -> extension.onMessage(port, json));
        UiWait.until(done::isDone);
        return next(bridge, port);
    }

    private static JSONObject next(String bridge, int port) throws Exception {
        String text = XWalkExtension.find(bridge).nextMessage(port, 0);
        // A null text means nothing is queued for the port, and the result is null.
        return text == null ? null : new JSONObject(text);
    }

    /** Installs the sample extension and registers its background page; returns the page's port. */
    private int backgroundPage() throws Exception {
        XWalkExtension trusted = XWalkExtension.find("trustedDomainBridge");
        int port = trusted.openInstance();
        String install = msg("trustedDomain.installExtension", "extensionId", id, "connectionId", "i1");
        // The install reply is polled for and thereby taken off the queue, so it cannot be
        // mistaken for a later message on that port.
        engine.submit(() -> trusted.onMessage(port, install));
        UiWait.until(() -> trusted.nextMessage(port, 0) != null);
        int background = open("backgroundBridge");
        // routingId 7 is what getExtensionViews reports later for this page.
        assertEquals("extensionInfo", send("backgroundBridge", background, msg("registerExtension",
                "fromExtensionId", id, "isBackgroundPage", true, "routingId", 7)).getString("name"));
        return background;
    }

    /** Registers a frame of a page that the sample's content script matches; returns the frameInfo reply. */
    private JSONObject frame(int port, boolean main) throws Exception {
        // Main frame and subframe share the view id v9 and differ only by path, so the subframe
        // lands in the same tab as frame 1.
        return send("foregroundBridge", port, msg("registerFrame", "viewId", "v9",
                "url", "http://www.example.test/" + (main ? "" : "f"), "isMainFrame", main));
    }

    private JSONObject storage(String name, String area, String items, String extensionId) throws Exception {
        // setStorage carries its request under a different field name from the other storage
        // calls.
        String field = name.equals("setStorage") ? "setStorageRequestJson" : "storageRequestJson";
        // Built from relaxed JSON with single quotes and bare keys: area local with items
        // [{key:'a'}] gives {type:'local',items:[{key:'a'}]}, and null items leave the field out.
        JSONObject request = new JSONObject("{type:'" + area + "'" + (items == null ? "" : ",items:" + items) + "}");
        // Every call opens a new background port that is never registered as a page, so the answer
        // is the only message queued on it.
        return send("backgroundBridge", open("backgroundBridge"),
                msg(name, "fromExtensionId", extensionId, "connectionId", "s1", field, request));
    }

    @Test
    public void messagesErrorsAndNavigationEventsAreRelayedBetweenPagesAndContentScripts() throws Exception {
        int background = backgroundPage();
        int frame = open("foregroundBridge");
        JSONObject frameInfo = send("foregroundBridge", frame, msg("registerFrame", "viewId", "v9",
                "url", "http://www.example.test/", "isMainFrame", true));
        // The tab id comes from the main frame's registration and addresses later messages to that
        // tab.
        int tabId = frameInfo.getInt("tabId");
        int subframe = open("foregroundBridge");
        // A second frame of view v9 joins the same tab with frameId 1.
        assertEquals(1, send("foregroundBridge", subframe, msg("registerFrame", "viewId", "v9",
                "url", "http://www.example.test/f", "isMainFrame", false)).getInt("frameId"));

        String message = msg("message", "fromExtensionId", id, "toExtensionId", id, "tabId", tabId,
                "frameId", 0, "data", "hi");
        // A relayed message gets no answer on the sender's port and arrives unchanged on the
        // background port.
        assertNull(send("foregroundBridge", frame, message));
        assertEquals(message, next("backgroundBridge", background).toString());
        String response = msg("response", "toExtensionId", id, "tabId", tabId, "frameId", 0, "connectionId", "m1");
        assertNull(send("backgroundBridge", background, response));
        assertEquals(response, next("foregroundBridge", frame).toString());
        // A response to frame 0 reaches only the main frame, not the subframe.
        assertNull(next("foregroundBridge", subframe));
        // A connect that names only the tab reaches both frames of it.
        send("backgroundBridge", background, msg("connect", "tabId", tabId));
        assertEquals("connect", next("foregroundBridge", frame).getString("name"));
        assertEquals("connect", next("foregroundBridge", subframe).getString("name"));

        String error = msg("error", "toExtensionId", id, "connectionId", "m2", "errorMessage", "boom");
        assertNull(send("foregroundBridge", frame, error));
        assertEquals(error, next("backgroundBridge", background).toString());

        for (String event : new String[] {"onCommitted", "onDOMContentLoaded", "onCompleted"}) {
            String navigation = msg("webNavigation." + event, "toExtensionId", id, "tabId", tabId, "frameId", 0);
            assertNull(send("foregroundBridge", frame, navigation));
            assertEquals(navigation, next("backgroundBridge", background).toString());
        }
        // A navigation event with toExtensionId ANY_EXTENSION_ID still reaches the background
        // page.
        send("foregroundBridge", frame, msg("webNavigation.onCompleted", "toExtensionId", "ANY_EXTENSION_ID"));
        assertEquals("webNavigation.onCompleted", next("backgroundBridge", background).getString("name"));
        // This port registers no frame, yet it still receives the disconnect sent with no keys.
        int other = open("foregroundBridge");
        send("backgroundBridge", background, msg("disconnect"));
        assertEquals("disconnect", next("foregroundBridge", other).getString("name"));
    }

    @Test
    public void storageAnswersEachCallTellsThePagesAndSurvivesARestart() throws Exception {
        int background = backgroundPage();
        int frame = open("foregroundBridge");
        // Values are JSON text: '1' stores the number 1 and '\"x\"' stores the string x.
        JSONObject reply = storage("setStorage", "local", "[{key:'a',value:'1'},{key:'b',value:'\"x\"'}]", id);
        assertEquals("storageSet", reply.getString("name"));
        assertEquals("s1", reply.getString("connectionId"));
        // A set is announced to the background page as storageChanged with a changes JSON for each
        // key, and to the frame as a message addressed to the extension.
        JSONObject changed = next("backgroundBridge", background);
        assertEquals("storageChanged", changed.getString("name"));
        assertEquals("local", changed.getString("areaName"));
        assertEquals("1", new JSONObject(changed.getString("changesJson")).getJSONObject("a").getString("newValue"));
        assertEquals(id, next("foregroundBridge", frame).getString("toExtensionId"));

        // Key c is missing, so it comes back with its defaultValue.
        assertEquals("[{\"key\":\"a\",\"value\":\"1\"},{\"key\":\"c\",\"value\":\"0\"}]",
                storage("getStorage", "local", "[{key:'a'},{key:'c',defaultValue:'0'}]", id)
                        .getString("storageResponseJson"));
        // The expected 4 for key b is more than the three characters of its value text "x".
        assertEquals(4, storage("getStorageBytesInUse", "local", "[{key:'b'}]", id).getInt("bytesInUse"));
        assertEquals("storageRemoved", storage("removeStorage", "local", "[{key:'a'}]", id).getString("name"));
        // A removal is announced too, with the removed value as oldValue.
        assertEquals("1", new JSONObject(next("backgroundBridge", background).getString("changesJson"))
                .getJSONObject("a").getString("oldValue"));
        // The managed area is refused with getStorageError.
        assertEquals("getStorageError", storage("getStorage", "managed", null, id).getString("name"));

        // Destroying and rebuilding the activity shows the stored values outlast it; b remains
        // because only a was removed.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(HandsetBrowserActivity.class).setup();
        assertEquals("[{\"key\":\"b\",\"value\":\"\\\"x\\\"\"}]",
                storage("getStorage", "local", null, id).getString("storageResponseJson"));
        assertEquals("storageCleared", storage("clearStorage", "local", null, id).getString("name"));
        assertEquals("[]", storage("getStorage", "local", null, id).getString("storageResponseJson"));
    }

    @Test
    public void storageKeysArePerExtensionAndAreaAndSpecialKeysSetTheSession() throws Exception {
        storage("setStorage", "local", "[{key:'k',value:'1'}]", "one");
        storage("setStorage", "sync", "[{key:'k',value:'2'}]", "one");
        storage("setStorage", "local", "[{key:'k',value:'3'}]", "two");
        assertEquals("[{\"key\":\"k\",\"value\":\"2\"}]", storage("getStorage", "sync", null, "one")
                .getString("storageResponseJson"));
        assertEquals("[{\"key\":\"k\",\"value\":\"3\"}]", storage("getStorage", "local", "[{key:'k'}]", "two")
                .getString("storageResponseJson"));
        storage("clearStorage", "local", null, "two");
        // Values live in the app state map of their area under extension id, a dot and the key, as
        // in one.k; clearing two's local area leaves one's value in place.
        assertEquals("1", ApplicationManager.getInstance().getAppState().getMap("chrome.storage.local").get("one.k"));
        assertFalse(ApplicationManager.getInstance().getAppState().getMap("chrome.storage.local").containsKey("two.k"));

        // A null extension id makes JSONObject.put drop fromExtensionId, and such keys are stored
        // under shared; these two keys also set the extension version preference and the logged-in
        // state.
        storage("setStorage", "local", "[{key:'extension.version',value:'\"2.5\"'},{key:'loggedIn',value:'true'}]", null);
        assertEquals("2.5", ApplicationManager.getInstance().getPreferences().getString("extensionVersion", null));
        assertTrue(ApplicationManager.getInstance().getAppState().isLoggedIn());
        assertEquals("true", ApplicationManager.getInstance().getAppState().getMap("chrome.storage.local")
                .get("shared.loggedIn"));
    }

    @Test
    public void tabsAreCreatedQueriedUpdatedCapturedAndRemoved() throws Exception {
        int page = open("backgroundBridge");
        // The new tab is asked to be pinned at index 5; the reply carries the caller's connection
        // id and the tab's info.
        JSONObject created = send("backgroundBridge", page, msg("createTab", "fromExtensionId", id,
                "connectionId", "t1", "createTabJson", new JSONObject("{pinned:true,index:5}")));
        assertEquals("t1", created.getString("connectionId"));
        int tabId = new JSONObject(created.getString("tabInfoJson")).getInt("id");

        // A query that matches pinned, index, highlighted and window type finds only the created
        // tab, and index 6 finds none.
        JSONArray found = new JSONArray(send("backgroundBridge", page, msg("queryTab", "queryTabJson",
                new JSONObject("{pinned:true,index:5,highlighted:true,windowType:'normal'}")))
                .getString("queryTabResultJson"));
        assertEquals(1, found.length());
        assertEquals(tabId, found.getJSONObject(0).getInt("id"));
        assertEquals("[]", send("backgroundBridge", page, msg("queryTab", "queryTabJson",
                new JSONObject("{pinned:true,index:6}"))).getString("queryTabResultJson"));
        JSONObject updated = new JSONObject(send("backgroundBridge", page, msg("updateTab", "tabId", tabId,
                "updateTabJson", new JSONObject("{pinned:false}"))).getString("tabInfoJson"));
        assertFalse(updated.getBoolean("pinned"));
        assertEquals(tabId, new JSONObject(send("backgroundBridge", page, msg("getTabInfo", "tabId", tabId))
                .getString("tabInfoJson")).getInt("id"));

        // Capture answers a PNG data URL of the visible tab.
        JSONObject capture = send("backgroundBridge", page, msg("captureVisibleTab", "connectionId", "t2"));
        assertEquals("visibleTabDataUrl", capture.getString("name"));
        assertTrue(capture.getString("dataUrl").startsWith("data:image/png;base64,iVBORw0KGgo"));

        assertEquals("tabInfo", send("backgroundBridge", page, msg("removeTab", "tabId", tabId)).getString("name"));
        // Removing a tab answers its tabInfo and takes its id out of the tab manager.
        assertFalse(TabManager.getInstance().getTabIds().contains(tabId));
    }

    @Test
    public void tabsSendMessageReachesTheFrameOfTheTabAndTheAnswerComesBack() throws Exception {
        int background = backgroundPage();
        int frame = open("foregroundBridge");
        int tabId = frame(frame, true).getInt("tabId");
        int subframe = open("foregroundBridge");
        frame(subframe, false);
        // frameId 1 targets the subframe only, so the main frame's port stays empty.
        String message = msg("message", "fromExtensionId", id, "toExtensionId", id, "tabId", tabId, "frameId", 1,
                "data", "hi", "connectionId", "m1");
        assertNull(send("backgroundBridge", background, message));
        assertEquals(message, next("foregroundBridge", subframe).toString());
        assertNull(next("foregroundBridge", frame));
        String response = msg("response", "fromExtensionId", id, "toExtensionId", id, "tabId", tabId, "frameId", 1,
                "connectionId", "m1", "data", "ok");
        assertNull(send("foregroundBridge", subframe, response));
        assertEquals(response, next("backgroundBridge", background).toString());

        // Tab 9999 is unknown, so the sender gets messageError carrying its connection id.
        JSONObject missing = send("backgroundBridge", background, msg("message", "fromExtensionId", id,
                "toExtensionId", id, "tabId", 9999, "data", "hi", "connectionId", "m2"));
        assertEquals("messageError", missing.getString("name"));
        assertEquals("m2", missing.getString("connectionId"));
    }

    @Test
    public void messagesToAnUnregisteredExtensionTabOrFrameAnswerThatNoOneReceivesThem() throws Exception {
        int frame = open("foregroundBridge");
        int tabId = frame(frame, true).getInt("tabId");
        int background = open("backgroundBridge");
        // Three kinds of missing receiver share this one error text: an unknown extension, an
        // unknown tab, and an unknown frame of a known tab.
        String noReceiver = "Could not establish connection. Receiving end does not exist.";
        assertEquals(noReceiver, send("foregroundBridge", frame, msg("message", "toExtensionId", "none",
                "connectionId", "n1")).getString("errorMessage"));
        assertEquals(noReceiver, send("backgroundBridge", background, msg("message", "tabId", 9999,
                "connectionId", "n2")).getString("errorMessage"));
        assertEquals(noReceiver, send("backgroundBridge", background, msg("message", "tabId", tabId, "frameId", 5,
                "connectionId", "n3")).getString("errorMessage"));
    }

    @Test
    public void portsConnectCarryMessagesBothWaysAndDisconnect() throws Exception {
        int background = backgroundPage();
        int frame = open("foregroundBridge");
        int tabId = frame(frame, true).getInt("tabId");
        // A connect and a message on connection c1 go up unchanged; then a message and a
        // disconnect come down the same way.
        String[] up = {msg("connect", "fromExtensionId", id, "toExtensionId", id, "tabId", tabId, "frameId", 0,
                "portName", "p", "connectionId", "c1"), msg("message", "fromExtensionId", id, "toExtensionId", id,
                "tabId", tabId, "frameId", 0, "connectionId", "c1", "data", "up")};
        for (String json : up) {
            assertNull(send("foregroundBridge", frame, json));
            assertEquals(json, next("backgroundBridge", background).toString());
        }
        String[] down = {msg("message", "fromExtensionId", id, "toExtensionId", id, "tabId", tabId, "frameId", 0,
                "connectionId", "c1", "data", "down"), msg("disconnect", "fromExtensionId", id, "toExtensionId", id,
                "tabId", tabId, "frameId", 0, "connectionId", "c1")};
        for (String json : down) {
            assertNull(send("backgroundBridge", background, json));
            assertEquals(json, next("foregroundBridge", frame).toString());
        }

        // A connect to an extension that is not installed answers connectError.
        JSONObject failed = send("foregroundBridge", frame, msg("connect", "fromExtensionId", id,
                "toExtensionId", "none", "tabId", tabId, "frameId", 0, "connectionId", "c2"));
        assertEquals("connectError", failed.getString("name"));
        assertEquals("c2", failed.getString("connectionId"));
    }

    @Test
    public void downloadDataOfAContentScriptIsWrittenAndFromTheBackgroundPageGoesNowhere() throws Exception {
        // Storage permission is granted so the write into the public downloads directory can go
        // through.
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The same object is reused, and each put below replaces fileName, so the two calls name
        // b.txt and f.txt.
        JSONObject data = new JSONObject().put("data", "hi").put("base64Encoded", false);
        // From the background page nothing is answered and no file is written; only the content
        // script's download lands on disk.
        assertNull(send("backgroundBridge", backgroundPage(), msg("downloadData", "fromExtensionId", id,
                "downloadData", data.put("fileName", "b.txt"))));
        assertNull(send("foregroundBridge", open("foregroundBridge"), msg("downloadData", "fromExtensionId", id,
                "downloadData", data.put("fileName", "f.txt"))));
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The finishing toast is awaited before the file is read.
        UiWait.until(() -> "Download finished: f.txt".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("hi", new String(Files.readAllBytes(new File(downloads, "f.txt").toPath())));
        assertFalse(new File(downloads, "b.txt").exists());
    }

    @Test
    public void i18nMessagesReachTheContentScriptWithTheirPlaceholders() throws Exception {
        backgroundPage();
        // The frameInfo lists the extensions matched for the page; the first one's info JSON
        // carries its messages with their placeholders.
        JSONObject info = new JSONObject(frame(open("foregroundBridge"), true).getJSONArray("extensions")
                .getJSONObject(0).getString("info"));
        JSONObject greeting = info.getJSONObject("messages").getJSONObject("greeting");
        assertEquals("Hi $who$ from $where$", greeting.getString("message"));
        assertEquals("$1", greeting.getJSONObject("placeholders").getJSONObject("who").getString("content"));
        assertEquals("$2", greeting.getJSONObject("placeholders").getJSONObject("where").getString("content"));
    }

    @Test
    public void tabsQueryOfTheCurrentOrLastFocusedWindowKeepsTheActiveTab() throws Exception {
        int page = backgroundPage();
        BrowserRun.setFreeMemory(4096);
        send("backgroundBridge", page, msg("createTab", "fromExtensionId", id, "createTabJson", new JSONObject()));
        // active with currentWindow returns just the active tab, while lastFocusedWindow returns
        // both tabs now open.
        JSONArray current = new JSONArray(send("backgroundBridge", page, msg("queryTab", "fromExtensionId", id,
                "queryTabJson", new JSONObject("{active:true,currentWindow:true}"))).getString("queryTabResultJson"));
        assertEquals(1, current.length());
        assertEquals(TabManager.getInstance().getActiveTab().getTabId(), current.getJSONObject(0).getInt("id"));
        assertEquals(2, new JSONArray(send("backgroundBridge", page, msg("queryTab", "fromExtensionId", id,
                "queryTabJson", new JSONObject("{lastFocusedWindow:true}"))).getString("queryTabResultJson")).length());
    }

    @Test
    public void tabsUpdateOfAnUnknownTabAnswersAnErrorAndWithoutATabIdUpdatesTheActiveTab() throws Exception {
        int page = backgroundPage();
        // Tab 9999 is unknown, so the answer is updateTabError and the active tab stays unpinned.
        JSONObject unknown = send("backgroundBridge", page, msg("updateTab", "fromExtensionId", id, "connectionId", "u1",
                "tabId", 9999, "updateTabJson", new JSONObject("{pinned:true}")));
        assertEquals("updateTabError", unknown.getString("name"));
        assertEquals("u1", unknown.getString("connectionId"));
        assertFalse(TabManager.getInstance().getActiveTab().isPinned());
        // Without a tab id, the update is applied to the active tab.
        JSONObject shown = new JSONObject(send("backgroundBridge", page, msg("updateTab", "fromExtensionId", id,
                "updateTabJson", new JSONObject("{pinned:true}"))).getString("tabInfoJson"));
        assertEquals(TabManager.getInstance().getActiveTab().getTabId(), shown.getInt("id"));
        assertTrue(shown.getBoolean("pinned"));
    }

    @Test
    public void cookiesAreSetListedAndRemovedForEveryCookieOfTheUrl() throws Exception {
        int page = open("foregroundBridge");
        String url = "http://127.0.0.1/app/";
        // expirationDate is in seconds since the epoch; a cookie set with one is not a session
        // cookie and reports the date back as a double.
        JSONObject set = send("foregroundBridge", page, msg("cookies.set", "fromExtensionId", id, "connectionId", "k1",
                "cookiesSetJson", new JSONObject().put("url", url).put("name", "a").put("value", "1")
                        .put("secure", false).put("httpOnly", false).put("expirationDate", 4102444800L)));
        assertEquals("k1", set.getString("connectionId"));
        JSONObject info = new JSONObject(set.getString("cookieInfoJson"));
        assertFalse(info.getBoolean("session"));
        assertEquals(4102444800.0, info.getDouble("expirationDate"), 0);
        // Cookie b is httpOnly and has no expiry.
        send("foregroundBridge", page, msg("cookies.set", "cookiesSetJson",
                new JSONObject().put("url", url).put("name", "b").put("value", "2").put("secure", false).put("httpOnly", true)));

        JSONObject all = send("foregroundBridge", page, msg("cookies.getAll", "connectionId", "k2",
                "cookiesGetAllJson", new JSONObject().put("url", url)));
        assertEquals("k2", all.getString("connectionId"));
        JSONArray cookies = new JSONArray(all.getString("cookiesGetAllResultsJson"));
        Set<String> pairs = new HashSet<>();
        for (int i = 0; i < cookies.length(); i++) {
            pairs.add(cookies.getJSONObject(i).getString("name") + "=" + cookies.getJSONObject(i).getString("value"));
        }
        // A set ignores order and shows that getAll lists both cookies, including the httpOnly
        // one.
        assertEquals(new HashSet<>(Arrays.asList("a=1", "b=2")), pairs);

        JSONObject removed = send("foregroundBridge", page, msg("cookies.remove", "connectionId", "k3",
                "cookiesRemoveJson", new JSONObject().put("url", url).put("name", "b")));
        assertEquals("cookies.removeResults", removed.getString("name"));
        // After b is removed, the cookie manager holds only a=1 for the URL.
        assertEquals("a=1", ApplicationManager.getInstance().getCookieManager().getCookie(url));
    }

    @Test
    public void cookiesGetAllWithADomainListsTheCookiesOfTheUrl() throws Exception {
        String url = "http://cookies.example.test/";
        // The cookie is set straight in the cookie manager, so getAll with a domain must find
        // cookies the bridge did not set.
        ApplicationManager.getInstance().getCookieManager().setCookie(url, "c=3");
        JSONObject all = send("foregroundBridge", open("foregroundBridge"), msg("cookies.getAll",
                "cookiesGetAllJson", new JSONObject().put("url", url).put("domain", "cookies.example.test")));
        JSONObject cookie = new JSONArray(all.getString("cookiesGetAllResultsJson")).getJSONObject(0);
        assertEquals("c=3", cookie.getString("name") + "=" + cookie.getString("value"));
    }

    @Test
    public void acceptedLanguagesComeFromTheLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // The default locale is restored in finally so later tests are unaffected; the answer uses
        // the hyphenated tag fr-CA.
        Locale.setDefault(Locale.CANADA_FRENCH);
        JSONObject reply;
        try {
            reply = send("backgroundBridge", open("backgroundBridge"),
                    msg("getAcceptedLanguages", "fromExtensionId", id, "connectionId", "l1"));
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("acceptedLanguages", reply.getString("name"));
        assertEquals("l1", reply.getString("connectionId"));
        assertEquals("[\"fr-CA\"]", reply.getString("acceptedLanguagesJson"));
    }

    @Test
    public void extensionViewsListTheRegisteredPages() throws Exception {
        int background = backgroundPage();
        JSONObject reply = send("backgroundBridge", background, msg("getExtensionViews", "fromExtensionId", id));
        JSONObject view = new JSONArray(reply.getString("extensionViewsJson")).getJSONObject(0);
        assertTrue(view.getBoolean("isBackgroundPage"));
        // The registered page is reported with the routingId it gave in backgroundPage.
        assertEquals(7, view.getInt("routingId"));
    }

    @Test
    public void failuresAnswerTheirTypeErrorAndCallsFromOtherContextsGoNowhere() throws Exception {
        int page = open("backgroundBridge");
        // An unknown call name is answered with that name plus Error, carrying the caller's
        // connection id and addressed back to its extension.
        JSONObject unknown = send("backgroundBridge", page, msg("noSuchCall", "fromExtensionId", id, "connectionId", "e1"));
        assertEquals("noSuchCallError", unknown.getString("name"));
        assertEquals("e1", unknown.getString("connectionId"));
        assertEquals(id, unknown.getString("toExtensionId"));

        // A known call from an unknown extension fails with its own Error name.
        JSONObject failed = send("backgroundBridge", page, msg("getExtensionViews", "fromExtensionId", "unknown",
                "connectionId", "e2"));
        assertEquals("getExtensionViewsError", failed.getString("name"));
        assertEquals("e2", failed.getString("connectionId"));

        assertEquals("getStorageError", send("backgroundBridge", page, msg("getStorage")).getString("name"));
        // Calls a bridge does not offer get no answer at all: a tab query from a foreground port,
        // getTabInfo on the trusted domain bridge and registerFrame on the background bridge.
        assertNull(send("foregroundBridge", open("foregroundBridge"), msg("queryTab", "queryTabJson", "{}")));
        assertNull(send("trustedDomainBridge", open("trustedDomainBridge"), msg("getTabInfo")));
        assertNull(send("backgroundBridge", page, msg("registerFrame", "viewId", "v", "url", "http://a.test/",
                "isMainFrame", true)));
    }
}
