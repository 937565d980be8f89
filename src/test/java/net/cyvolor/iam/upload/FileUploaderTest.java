/*
 * Checks that a multipart form posted from a tab gets the file picked through the engine's file
 * chooser put into its empty file part, and that other posts pass as the page sent them. A local
 * HttpServer records the body that reaches it. The chooser's result goes back through the activity
 * before the post runs through the tab's resource interceptor.
 */
package net.cyvolor.iam.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.cyvolor.iam.UiWait;
import net.cyvolor.iam.handset.HandsetBrowserActivity;
import net.cyvolor.iam.tab.TabView;
import net.cyvolor.iam.state.TabManager;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkWebResourceRequest;

@RunWith(RobolectricTestRunner.class)
public class FileUploaderTest {

    /**
     * One multipart part is the boundary line, headers, a blank line, content and CRLF. ISO-8859-1
     * maps each char to one byte, so raw bytes survive.
     */
    private static byte[] part(String headers, String content) {
        return ("--XyZ\r\n" + headers + "\r\n\r\n" + content + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** The page posts its form through the tab's interceptor, as the engine does, off the UI thread. */
    private static void post(TabView tab, String url, String contentType, byte[] body) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", contentType);
        InputStream data = new ByteArrayInputStream(body);
        XWalkWebResourceRequest request = new XWalkWebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "POST"; }
            public Map<String, String> getRequestHeaders() { return headers; }
            public InputStream getData() { return data; }
        };
        // The interceptor and the UI client are private fields of TabView, reached by reflection
        // under these names.
        XWalkResourceClient client = ReflectionHelpers.getField(tab, "resourceInterceptor");
        // A new single-thread executor makes the call; UiWait waits for it, and the response must
        // carry status 200.
        Future<Integer> status = Executors.newSingleThreadExecutor()
                .submit(() -> client.shouldInterceptLoadRequest(tab, request).getStatusCode());
        UiWait.until(status::isDone);
        assertEquals(200, (int) status.get());
    }

    @Test
    public void chosenFileIsPostedInPlaceOfItsFormPart() throws Exception {
        // One-slot array so the handler lambda can hand back the last body it received.
        byte[][] received = new byte[1][];
        // Port 0 lets the system choose a free loopback port, read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received[0] = IOUtils.toByteArray(exchange.getRequestBody());
            // Length -1 means the response has no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        TabManager.getInstance().reset();
        ActivityController<HandsetBrowserActivity> browser = Robolectric.buildActivity(HandsetBrowserActivity.class).setup();
        try {
            HandsetBrowserActivity activity = browser.get();
            TabView tab = activity.getActiveTab();
            File file = new File(activity.getCacheDir(), "photo.bin");
            // High bytes, a zero and CR LF make the comparison fail if the bytes are changed
            // anywhere on the way.
            byte[] content = {(byte) 0x89, 'P', 0, '\r', '\n', (byte) 0xff};
            Files.write(file.toPath(), content);

            // The engine's file chooser, and its result coming back through the browser activity.
            ReflectionHelpers.<XWalkUIClient>getField(tab, "uiClient").openFileChooser(tab, uri -> { }, "*/*", null);
            // Returns RESULT_OK for the intent the chooser started, with the file's URI as data,
            // as a pick by the user would.
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(file)));

            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
            byte[] note = part("Content-Disposition: form-data; name=\"note\"", "hi");
            String fileHeaders = "Content-Disposition: form-data; name=\"file\"; filename=\"photo.bin\"\r\n"
                    + "Content-Type: application/octet-stream";
            byte[] end = "--XyZ--\r\n".getBytes(StandardCharsets.ISO_8859_1);
            // The page sends the file part empty; only its headers name photo.bin.
            post(tab, url, "multipart/form-data; boundary=XyZ", join(note, part(fileHeaders, ""), end));

            byte[] fileHead = ("--XyZ\r\n" + fileHeaders + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
            // Expected: the note part unchanged, then the file part with the same headers followed
            // by the file bytes and its CRLF, then the closing boundary.
            assertArrayEquals(join(note, fileHead, content, "\r\n".getBytes(StandardCharsets.ISO_8859_1), end), received[0]);

            // Other posts go out as the page gave them.
            FileUploader uploader = tab.getFileUploader();
            // A multipart type is detected even with a boundary other than the one posted;
            // url-encoded or missing types give NOT_APPLICABLE.
            assertEquals(UploadType.MULTIPART, uploader.detectUploadType(url, "multipart/form-data; boundary=xyz", null));
            assertEquals(UploadType.NOT_APPLICABLE, uploader.detectUploadType(url, "application/x-www-form-urlencoded", null));
            assertEquals(UploadType.NOT_APPLICABLE, uploader.detectUploadType(url, null, null));
            post(tab, url, "application/x-www-form-urlencoded", "a=photo.bin".getBytes());
            // A url-encoded body that merely names the file is forwarded byte for byte.
            assertArrayEquals("a=photo.bin".getBytes(), received[0]);
        } finally {
            // Runs even when a check fails, so the server stops and the activity ends its
            // lifecycle.
            server.stop(0);
            browser.get().finish();
            browser.pause().stop().destroy();
        }
    }
}
