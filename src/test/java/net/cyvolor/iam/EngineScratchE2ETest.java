package net.cyvolor.iam;

import static org.junit.Assert.*;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import net.cyvolor.iam.handset.HandsetBrowserActivity;
import net.cyvolor.iam.state.ApplicationManager;
import net.cyvolor.iam.tab.TabView;
import net.serverdata.connectid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineScratchE2ETest {
    @Test
    public void loads() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            System.out.println("SERVER " + ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().entrySet());
            byte[] b = "<html><head><title>Scratch page</title><link rel=icon href=fav.png></head><body>hi</body></html>".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/p/index.html";
        HandsetBrowserActivity browser = Robolectric.buildActivity(HandsetBrowserActivity.class).setup().get();
        AtomicBoolean started = new AtomicBoolean();
        ApplicationManager.getInstance().getComponentRegistry().execute(() -> started.set(true));
        UiWait.until(started::get);
        EditText urlField = browser.findViewById(R.id.url);
        urlField.requestFocus();
        urlField.setText(url);
        urlField.onEditorAction(EditorInfo.IME_ACTION_GO);
        TabView tab = browser.getContainer();
        UiWait.until(() -> url.equals(tab.getUrl()) && tab.getProgress() == 100 && "Scratch page".equals(tab.getTitle()), 60000);
        System.out.println("URL: " + tab.getUrl() + " title " + tab.getTitle() + " fav " + tab.getFavIconUrl() + " content " + tab.getPageContent());
        server.createContext("/dl", ex -> {
            byte[] b = "data".getBytes();
            ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=a.txt");
            ex.getResponseHeaders().add("Content-Type", "text/plain");
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        });
        String url2 = url.replace("index.html", "two.html");
        tab.loadUrl(url2);
        UiWait.until(() -> url2.equals(tab.getUrl()) && tab.getProgress() == 100, 60000);
        assertTrue(tab.canGoBack());
        tab.goBack();
        UiWait.until(() -> url.equals(tab.getUrl()) && tab.getProgress() == 100 && tab.canGoForward(), 60000);
        String dl = url.replace("p/index.html", "dl");
        tab.loadUrl(dl);
        UiWait.until(() -> tab.getProgress() == 100 && "complete".equalsIgnoreCase(tab.getStatus()), 60000);
        Thread.sleep(500);
        UiWait.until(() -> true);
        System.out.println("after dl: " + tab.getUrl() + " " + tab.getStatus() + " fwd " + tab.canGoForward());
        String state = tab.saveStateToString();
        System.out.println("state " + state);
        server.stop(0);
    }
}
