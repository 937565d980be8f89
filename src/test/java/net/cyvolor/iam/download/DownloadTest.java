/*
 * Tests downloading in the browser. A local HTTP server answers every path with a three-byte
 * attachment named report.pdf. A page load through the active tab must become a DownloadManager
 * request carrying the User-Agent and the cookies, with toasts at the start and at completion.
 * AppDownloadListener is also tested directly for its refusals and for matching completions to
 * their own downloads. Data sent by an extension through the foreground bridge, or given to
 * FileWriteTask, must land in the public Downloads folder. Each test gets a new activity with the
 * tab state reset and the storage permission granted.
 */
package net.cyvolor.iam.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Base64;
import android.util.Pair;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.cyvolor.iam.UiWait;
import net.cyvolor.iam.extension.emulation.messaging.messages.download.DownloadDataMessage;
import net.cyvolor.iam.handset.HandsetBrowserActivity;
import net.cyvolor.iam.runtime.UiThreadRunner;
import net.cyvolor.iam.state.ApplicationManager;
import net.cyvolor.iam.tab.TabView;
import net.cyvolor.iam.state.TabManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.xwalk.core.XWalkExtension;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private ActivityController<HandsetBrowserActivity> browser;
    private HandsetBrowserActivity activity;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which tests read back from server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The attachment disposition with a file name makes the response a download rather
            // than a page.
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"report.pdf\"");
            // The declared length 3 matches the three bytes written below.
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write("pdf".getBytes());
            exchange.close();
        });
        server.start();
        // Tab state lives in a singleton, so it is reset before each new activity.
        TabManager.getInstance().reset();
        browser = Robolectric.buildActivity(HandsetBrowserActivity.class).setup();
        activity = browser.get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        server.stop(0);
        activity.finish();
        browser.pause().stop().destroy();
    }

    private static String toast() {
        // String.valueOf turns a missing toast into "null", so comparisons with equals do not
        // throw.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void attachmentOfAPageGoesToTheDownloadManagerWithUserAgentAndCookies() {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/get?id=7";
        // The cookie is set before the load, so the download request should carry it.
        ApplicationManager.getInstance().getCookieManager().setCookie(url, "session=abc");
        TabView tab = activity.getActiveTab();
        // The initial tab load must finish first; otherwise its progress could be confused with
        // the download URL's.
        UiWait.until(() -> tab.getProgress() == 100);
        tab.loadUrl(url);

        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        UiWait.until(() -> shadowOf(manager).getRequestCount() == 1);
        assertEquals("Downloading: report.pdf", toast());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        List<Pair<String, String>> headers = shadowOf(request).getRequestHeaders();
        assertTrue(headers.toString(), headers.stream().anyMatch(h -> h.first.equals("Cookie") && h.second.contains("session=abc")));
        // User-Agent must be the first header added, and it must not be empty.
        assertTrue(headers.toString(), headers.get(0).first.equals("User-Agent") && headers.get(0).second.length() > 0);
        assertEquals(url, shadowOf(request).getUri().toString());

        // The completion broadcast carries the enqueued request's id, which the app uses to find
        // the file name for its notice.
        activity.sendBroadcast(complete(shadowOf(request).getId()));
        UiWait.until(() -> toast().equals("Download finished: report.pdf"));
    }

    private static Intent complete(long id) {
        return new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
    }

    @Test
    public void eachDownloadShowsOneNoticeForItsOwnCompletion() {
        // The listener is called directly, without a page. Two downloads are queued, with requests
        // at index 0 and 1.
        AppDownloadListener listener = new AppDownloadListener(activity);
        listener.onDownloadStart("http://127.0.0.1/a.pdf", "UA", null, "application/pdf", 3);
        listener.onDownloadStart("http://127.0.0.1/b.pdf", "UA", null, "application/pdf", 3);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        UiWait.until(() -> shadowOf(manager).getRequestCount() == 2);
        // The "Downloading" toasts are cleared, so the count below includes only completion
        // notices.
        ShadowToast.reset();

        // The second download completes first, and its broadcast comes twice: one notice, for its own file.
        for (int request : new int[] {1, 1, 0}) {
            DownloadManager.Request enqueued = shadowOf(manager).getRequest(request);
            activity.sendBroadcast(complete(shadowOf(enqueued).getId()));
            UiWait.until(() -> toast().equals("Download finished: " + shadowOf(enqueued).getTitle()));
        }
        // Two completions and one duplicate give exactly two notices.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void listenerRefusesOtherSchemesNamelessFilesAndMissingPermission() {
        AppDownloadListener listener = new AppDownloadListener(activity);
        // A blob URL is refused for its scheme before any file name is looked at.
        listener.onDownloadStart("blob:http://127.0.0.1/5d1e", "UA", null, "text/plain", 3);
        assertEquals("Only http and https files can be downloaded", toast());
        // The URL ends in a slash, and the disposition is a bare "attachment", so no file name can
        // be derived.
        listener.onDownloadStart("http://127.0.0.1/files/", "UA", "attachment", "text/plain", 3);
        assertEquals("The download has no file name", toast());

        // Without the storage permission the download is refused, and the permission asked for.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        listener.onDownloadStart("http://127.0.0.1/a.pdf", "UA", null, "application/pdf", 3);
        assertEquals("No permission to write to storage", toast());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void extensionDataIsWrittenToDownloads() throws Exception {
        // The bytes include 0 and 0xff, so the test shows that base64 data is decoded to raw bytes
        // rather than written as text.
        byte[] data = {0, 1, (byte) 0xff, 'x'};
        JSONObject request = new JSONObject().put("fileName", "data.bin").put("base64Encoded", true)
                .put("data", Base64.encodeToString(data, Base64.DEFAULT));
        String message = new JSONObject().put("name", "downloadData").put("downloadData", request.toString()).toString();
        XWalkExtension bridge = XWalkExtension.find("foregroundBridge");
        int port = bridge.openInstance();
        // The message is sent from another thread, as bridge messages arrive, while UiWait keeps
        // running the main looper for the work posted back to it.
        Future<?> sent = Executors.newSingleThreadExecutor().submit(() -> bridge.onMessage(port, message));
        UiWait.until(sent::isDone);

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "data.bin");
        // The file is read only after the completion toast, which the write is expected to
        // precede.
        UiWait.until(() -> toast().equals("Download finished: data.bin"));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    private String write(String name, boolean base64, String data) throws Exception {
        JSONObject request = new JSONObject().put("fileName", name).put("base64Encoded", base64).put("data", data);
        // FileWriteTask is driven synchronously here: saveFile does the write, and showResult
        // turns its outcome into a toast.
        FileWriteTask task = new FileWriteTask(new DownloadDataMessage(new JSONObject().put("downloadData", request.toString())),
                activity, new UiThreadRunner(activity));
        task.showResult(task.saveFile());
        return toast();
    }

    @Test
    public void fileWriteTaskWritesPlainTextAndKeepsAFileItCannotReplace() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertEquals("Download finished: note.txt", write("note.txt", false, "hello"));
        assertEquals("hello", new String(Files.readAllBytes(new File(downloads, "note.txt").toPath())));

        File busy = new File(downloads, "busy");
        // A directory with a file in it stands where the download should go, so the task cannot
        // replace it.
        assertTrue(new File(busy, "inside").mkdirs());
        assertEquals("Cannot replace the existing file: busy", write("busy", false, "x"));
        // A name that leads out of Downloads with ../ must fail, and the notice names the file as
        // given.
        assertEquals("Download failed: ../escape Error", write("../escape", false, "x"));
    }
}
