/*
 * Exercises the extension runtime by posting JSON messages to the foreground, background and
 * trusted-domain bridges as pages would, then polling bridge instances for replies. A local
 * ExtensionStore serves signed .crx packages written into a temporary folder under their ids, and
 * its URL is saved in preferences before the browser activity is built, so installs fetch from it.
 * Messages are posted from a single engine thread while replies are awaited on the test thread.
 * The tests cover the bridges' scripts, good and corrupt installs, background page registration,
 * relaunches in the same process that restore or update extensions, and saved trusted domains.
 */
package net.cyvolor.iam.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import extensionstore.ExtensionStore;
import net.cyvolor.iam.BrowserRun;
import net.cyvolor.iam.UiWait;
import net.cyvolor.iam.crx.CrxFile;
import net.cyvolor.iam.crx.TestCrx;
import net.cyvolor.iam.handset.HandsetBrowserActivity;
import net.cyvolor.iam.state.ApplicationManager;
import net.cyvolor.iam.state.TabManager;
import net.cyvolor.iam.tab.TabView;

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
import org.robolectric.util.ReflectionHelpers;
import org.xwalk.core.XWalkExtension;

/** The extension runtime as ExtensionHost joins it; the test plays the pages on the bridges. */
@RunWith(RobolectricTestRunner.class)
public class ExtensionHostTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * One worker thread stands in for the engine, which delivers page messages off the UI thread.
     */
    private final ExecutorService engine = Executors.newSingleThreadExecutor();
    private ExtensionStore store;
    private KeyPair key;
    private String id;
    private ActivityController<HandsetBrowserActivity> controller;

    @Before
    public void setUp() throws Exception {
        key = TestCrx.newKey();
        // publish returns the id that install later asks the store for.
        id = publish("1.0");
        store = new ExtensionStore(folder.getRoot());
        ApplicationManager.getInstance().getPreferences().edit()
                .putString("extensionStoreUrl", store.getUrl()).commit();
        TabManager.getInstance().reset();
        controller = Robolectric.buildActivity(HandsetBrowserActivity.class).setup();
    }

    @After
    public void tearDown() {
        store.stop();
        engine.shutdownNow();
    }

    private String publish(String version) throws Exception {
        byte[] crx = TestCrx.sample(key, version);
        String crxId = TestCrx.idOf(crx);
        // The store folder holds each package under its id; the failed-install test writes its
        // corrupt package under a chosen id the same way.
        Files.write(new File(folder.getRoot(), crxId + ".crx").toPath(), crx);
        return crxId;
    }

    /** Posts a message from a page off the UI thread, as the engine does, and waits for the reply on that page. */
    private JSONObject call(String bridge, int port, String json) throws Exception {
        XWalkExtension extension = XWalkExtension.find(bridge);
        engine.submit(() -> extension.onMessage(port, json));
        // A one-element array lets the polling lambda keep the reply it found.
        String[] reply = new String[1];
        // The first message that arrives on this instance is taken as the answer to this call.
        UiWait.until(() -> (reply[0] = extension.nextMessage(port, 0)) != null);
        return new JSONObject(reply[0]);
    }

    private static int open(String bridge) {
        // Each call opens a new instance, so replies to different calls arrive on different ports.
        return XWalkExtension.find(bridge).openInstance();
    }

    private JSONObject install(String extensionId) throws Exception {
        // The connection id c1 is echoed back in both the success and the error reply.
        return call("trustedDomainBridge", open("trustedDomainBridge"), "{\"name\":\"trustedDomain.installExtension\","
                + "\"extensionId\":\"" + extensionId + "\",\"connectionId\":\"c1\"}");
    }

    private File installedFile() {
        return new File(ApplicationManager.getContext().getFilesDir(), id + ".crx");
    }

    private String installedVersion() {
        try {
            return new CrxFile(Files.readAllBytes(installedFile().toPath())).getVersion();
        } catch (Exception notYetWritten) {
            return null;
        }
    }

    private String registration() {
        // Registers the extension's background page, the same way in every test that needs it.
        return "{\"name\":\"registerExtension\",\"fromExtensionId\":\"" + id + "\",\"isBackgroundPage\":true,\"routingId\":0}";
    }

    private JSONObject registerBackgroundPage() throws Exception {
        return call("backgroundBridge", open("backgroundBridge"), registration());
    }

    private JSONObject details(String host) throws Exception {
        return call("trustedDomainBridge", open("trustedDomainBridge"),
                "{\"name\":\"trustedDomain.getTrustedDomainDetails\",\"hostName\":\"" + host + "\"}");
    }

    @Test
    public void bridgesCarryTheScriptsAndAFrameGetsItsContentScripts() throws Exception {
        // Each bridge's script carries the message names it handles, and the placeholder for the
        // script API has been filled in.
        assertTrue(XWalkExtension.find("foregroundBridge").getJsApi().contains("\"registerFrame\""));
        assertTrue(XWalkExtension.find("backgroundBridge").getJsApi().contains("\"backgroundChromeAPIsComplete\""));
        assertTrue(XWalkExtension.find("trustedDomainBridge").getJsApi().contains("\"trustedDomain.installExtension\""));
        assertFalse(XWalkExtension.find("backgroundBridge").getJsApi().contains("${javascriptApi}"));
        install(id);

        // A main frame on any site gets the installed extension's content script, served from the
        // iam-extension scheme under the extension id.
        JSONObject frame = call("foregroundBridge", open("foregroundBridge"),
                "{\"name\":\"registerFrame\",\"viewId\":\"v1\",\"url\":\"http://www.example.test/\",\"isMainFrame\":true}");
        assertEquals("frameInfo", frame.getString("name"));
        JSONObject extension = frame.getJSONArray("extensions").getJSONObject(0);
        assertEquals("Sample", extension.getString("name"));
        assertEquals("iam-extension://" + id + "/cs.js", extension.getJSONObject("documentEnd")
                .getJSONObject("script").getJSONArray("scriptSources").getJSONObject(0).getString("url"));
    }

    @Test
    public void installAnswersWhenTheBackgroundPageHasLoadedAndBadPackagesAnswerTheError() throws Exception {
        JSONObject reply = install(id);
        assertEquals("trustedDomain.extensionInstalled", reply.getString("name"));
        assertEquals("c1", reply.getString("connectionId"));
        // The reply arrives after the package is saved, so its version can be read at once.
        assertEquals("1.0", new CrxFile(Files.readAllBytes(installedFile().toPath())).getVersion());

        byte[] bad = TestCrx.sample(key, "2.0");
        // Flipping one bit near the end corrupts the signed package, so installing it gets the
        // error reply, still carrying the connection id.
        bad[bad.length - 40] ^= 1;
        Files.write(new File(folder.getRoot(), "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa.crx").toPath(), bad);
        reply = install("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
        assertEquals("trustedDomain.installExtensionError", reply.getString("name"));
        assertEquals("c1", reply.getString("connectionId"));
    }

    @Test
    public void backgroundPageGetsItsInfoAndReleasesTheLatch() throws Exception {
        install(id);
        JSONObject reply = registerBackgroundPage();
        assertEquals("extensionInfo", reply.getString("name"));
        assertEquals(id, reply.getString("toExtensionId"));
        JSONObject info = new JSONObject(reply.getString("info"));
        assertEquals("Sample", info.getJSONObject("manifest").getString("name"));
        assertEquals("Sample", info.getJSONObject("messages").getJSONObject("appName").getString("message"));
        // The UI language is filled in by the runtime, so it is never empty here.
        assertFalse(info.getString("uiLanguage").isEmpty());

        CountDownLatch latch = ApplicationManager.getInstance().getChromeReadyLatch(id);
        // The latch stays at 1 until the background page reports that its Chrome APIs are
        // complete, here on a fresh backgroundBridge instance.
        assertEquals(1, latch.getCount());
        XWalkExtension background = XWalkExtension.find("backgroundBridge");
        engine.submit(() -> background.onMessage(background.openInstance(),
                "{\"name\":\"backgroundChromeAPIsComplete\",\"fromExtensionId\":\"" + id + "\"}"));
        UiWait.until(() -> latch.getCount() == 0);
    }

    @Test
    public void installedExtensionsComeBackAtTheNextStart() throws Exception {
        install(id);
        // A second package with only a manifest and an empty messages file, and no background
        // page.
        byte[] plain = TestCrx.build(TestCrx.newKey(), "manifest.json",
                "{\"name\":\"Plain\",\"version\":\"1\",\"default_locale\":\"en\"}", "_locales/en/messages.json", "{}");
        String plainId = TestCrx.idOf(plain);
        Files.write(new File(folder.getRoot(), plainId + ".crx").toPath(), plain);
        assertEquals("trustedDomain.extensionInstalled", install(plainId).getString("name"));
        // Destroying and rebuilding the activity stands for the next start; installed extensions
        // reload asynchronously, hence the wait for both ids.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(HandsetBrowserActivity.class).setup();
        UiWait.until(() -> controller.get().getExtensionManager().getExtensionIds().size() == 2);

        JSONArray installed = details("any.test").getJSONArray("installedExtensions");
        assertEquals(2, installed.length());
        // The order of installed extensions isn't fixed, so the ids are compared as sets.
        assertEquals(new HashSet<>(Arrays.asList(id, plainId)),
                new HashSet<>(Arrays.asList(installed.getString(0), installed.getString(1))));
        assertEquals("Sample", new JSONObject(registerBackgroundPage().getString("info"))
                .getJSONObject("manifest").getString("name"));
        // The registry's saved set in app state holds both ids.
        assertEquals(2, ApplicationManager.getInstance().getAppState()
                .getStringSet("net.cyvolor.iam.extension.emulation.runtime.ExtensionRegistry").size());
        // Logging out ends the sessions of the pages there are, also beside an extension without one.
        controller.get().onActiveStateChanged();
    }

    /** Finishes the browser with the back key and launches it again in the same process. */
    private void launchAgain() {
        // The back key finishes the browser before its lifecycle is torn down, and the next build
        // runs in the same process.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(HandsetBrowserActivity.class).setup();
    }

    private TabView backgroundPage() {
        // The host sits in a private field of the activity and is read by reflection.
        ExtensionHost host = ReflectionHelpers.getField(controller.get(), "extensionHost");
        return host.getExtensionRegistry().getBackgroundPage(id);
    }

    /** Loads a file of the extension in the shown tab and returns the text shown. */
    private String file(String name) {
        TabView tab = controller.get().getActiveTab();
        // Waiting before the load keeps the earlier page's loading from being mistaken for this
        // one.
        BrowserRun.waitLoaded(tab);
        tab.loadUrl("iam-extension://" + id + "/" + name);
        BrowserRun.waitLoaded(tab);
        return tab.getPageContent();
    }

    @Test
    public void aSecondLaunchInTheSameProcessServesTheFilesOfANewExtension() throws Exception {
        launchAgain();
        assertEquals("trustedDomain.extensionInstalled", install(id).getString("name"));
        // The background page loads after install; progress 100 marks the end of its load.
        UiWait.until(() -> backgroundPage().getProgress() == 100);
        assertTrue(backgroundPage().getPageContent(), backgroundPage().getPageContent().contains("<script src=\"bg.js\">"));
        // The content script names its version in a trailing comment, so the text shows which
        // package is served.
        assertEquals("document.title; // 1.0", file("cs.js"));
    }

    @Test
    public void aStartInstallsTheNewerStoreVersionIntoTheOneBackgroundPage() throws Exception {
        install(id);
        // The same key gives the same id, so 1.1 replaces the store's package under that name, and
        // the next start finds it newer than the installed 1.0.
        publish("1.1");
        launchAgain();
        TabView[] restored = new TabView[1];
        UiWait.until(() -> (restored[0] = backgroundPage()) != null);
        // The saved .crx is written once the update is registered; the request goes when its reload has ended.
        UiWait.until(() -> "1.1".equals(installedVersion()) && backgroundPage().getLoadExtensionRequest() == null);
        // The update reloads the background page restored at start instead of creating another
        // one.
        assertSame(restored[0], backgroundPage());
        assertEquals("document.title; // 1.1", file("cs.js"));

        // The page registers after its first load and again after the update's reload.
        int before = open("backgroundBridge");
        call("backgroundBridge", before, registration());
        int after = open("backgroundBridge");
        assertEquals("1.1", new JSONObject(call("backgroundBridge", after, registration()).getString("info"))
                .getJSONObject("manifest").getString("version"));
        JSONObject views = call("backgroundBridge", after, "{\"name\":\"getExtensionViews\",\"fromExtensionId\":\"" + id + "\"}");
        // Only one extension view is reported after both registrations.
        assertEquals(1, new JSONArray(views.getString("extensionViewsJson")).length());

        String message = "{\"name\":\"message\",\"fromExtensionId\":\"" + id + "\",\"toExtensionId\":\"" + id + "\",\"data\":\"hi\"}";
        XWalkExtension foreground = XWalkExtension.find("foregroundBridge");
        // A message the extension sends to itself from a foreground instance goes to the newest
        // background instance alone, and only once.
        Future<?> sent = engine.submit(() -> foreground.onMessage(foreground.openInstance(), message));
        UiWait.until(sent::isDone);
        XWalkExtension background = XWalkExtension.find("backgroundBridge");
        assertEquals("hi", new JSONObject(background.nextMessage(after, 0)).getString("data"));
        assertNull(background.nextMessage(after, 0));
        // The instance from the first registration receives nothing.
        assertNull(background.nextMessage(before, 0));
    }

    @Test
    public void trustedDomainsAreReplacedAndSaved() throws Exception {
        // setTrustedDomains replaces the whole list, and c2 comes back in the reply.
        JSONObject reply = call("trustedDomainBridge", open("trustedDomainBridge"),
                "{\"name\":\"trustedDomain.setTrustedDomains\",\"trustedDomains\":[\"a.test\"],\"connectionId\":\"c2\"}");
        assertEquals("trustedDomain.trustedDomainsSet", reply.getString("name"));
        assertEquals("c2", reply.getString("connectionId"));
        assertTrue(details("a.test").getBoolean("isTrustedDomain"));

        call("trustedDomainBridge", open("trustedDomainBridge"),
                "{\"name\":\"trustedDomain.setTrustedDomains\",\"trustedDomains\":[\"b.test\"],\"connectionId\":\"c3\"}");
        // After the second call a.test is no longer trusted, and app state holds b.test alone.
        assertFalse(details("a.test").getBoolean("isTrustedDomain"));
        assertEquals(Collections.singleton("b.test"), ApplicationManager.getInstance().getAppState()
                .getStringSet("net.cyvolor.iam.extension.emulation.trusteddomain.TrustedDomainManager"));
    }
}
