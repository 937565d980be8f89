/*
 * Starts a plain HTTP server and two HTTPS servers on the loopback address, and drives a
 * Robolectric browser activity's tab against them. All three servers answer through one handler,
 * which records the latest request headers and counts hits. Tests either load a URL in the tab,
 * which waits for the shown text to change, or call fetch, which builds the tab's interceptor and
 * hands it one synthetic request so its raw status, headers, MIME type, encoding and body can be
 * checked. setUp clears the shared holders and writes a key store holding only the trusted
 * server's certificate, all before the activity is built. tearDown clears the holders again and
 * stops the three servers.
 */
package net.cyvolor.iam.extension.emulation.request.intercept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.android.internal.org.bouncycastle.asn1.x500.X500Name;
import com.android.internal.org.bouncycastle.asn1.x509.Extension;
import com.android.internal.org.bouncycastle.asn1.x509.GeneralName;
import com.android.internal.org.bouncycastle.asn1.x509.GeneralNames;
import com.android.internal.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.android.internal.org.bouncycastle.cert.X509v3CertificateBuilder;
import com.android.internal.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

import net.cyvolor.iam.UiWait;
import net.cyvolor.iam.data.error.ConnectionHelper;
import net.cyvolor.iam.data.network.InterceptorModule;
import net.cyvolor.iam.extension.emulation.request.intercept.resource.ErrorPageProvider;
import net.cyvolor.iam.extension.emulation.request.intercept.resource.LocalPageInterface;
import net.cyvolor.iam.handset.HandsetBrowserActivity;
import net.cyvolor.iam.state.ApplicationManager;
import net.cyvolor.iam.tab.TabView;
import net.cyvolor.iam.state.TabManager;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkWebResourceRequest;
import org.xwalk.core.XWalkWebResourceResponse;

/** A tab's request interception against servers on 127.0.0.1, as TabView joins it. */
@RunWith(RobolectricTestRunner.class)
public class InterceptResourceClientTest {
    /**
     * One password protects both the BKS file written in setUp and each HTTPS server's PKCS12 key
     * entry.
     */
    private static final char[] PASSWORD = "KEYSTORE_PASSWORD".toCharArray();
    /**
     * Holds only the headers of the most recent request, because each request overwrites all three
     * entries; it is written under its own lock from the servers' handler threads.
     */
    private final Map<String, String> seen = new HashMap<>();
    /**
     * Counts every request that reaches any of the three servers; the CORS test compares it before
     * and after a preflight to show the preflight was answered without a request.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer http;
    private HttpsServer trusted;
    private HttpsServer untrusted;
    /**
     * Binding to port 0 lets the system pick a free port, so the URL is built from the port
     * actually bound.
     */
    private String base;
    private HandsetBrowserActivity activity;
    private TabView tab;

    /** As in a new process: the shared filters and resolvers keep the first tab's arguments (store, timeouts). */
    private static void resetSharedHolders() throws Exception {
        for (String holder : new String[] {"SharedHttpResourceResolverHolder", "SharedExtensionResourceResolverHolder",
                "SharedCorsFilterHolder", "SharedUserAgentFilterHolder", "SharedLanguageFilterHolder"}) {
            // Each holder class is looked up by name and its static field named instance is set to
            // null; setAccessible lets the write pass whatever the field's access modifier is.
            Field instance = Class.forName("net.cyvolor.iam.data.network." + holder).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Runs before the activity is built, so the first tab created afterwards fills the holders
        // with this test's store and timeout.
        resetSharedHolders();
        Context context = RuntimeEnvironment.getApplication();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        // The trusted certificate goes both into its server and into the client store below; the
        // untrusted server's certificate is made from a separate key and is stored nowhere.
        KeyPair trustedKey = newKey();
        X509Certificate trustedCert = certificate(trustedKey, "CN=trusted");
        KeyPair untrustedKey = newKey();
        trusted = https(trustedKey, trustedCert);
        untrusted = https(untrustedKey, certificate(untrustedKey, "CN=untrusted"));
        // The store that ConnectionHelper opens in place of the copy of res/raw/keys.
        KeyStore store = KeyStore.getInstance("BKS");
        // Loading with null input creates an empty store instead of reading one.
        store.load(null, null);
        store.setCertificateEntry("test", trustedCert);
        // Saved as keys.bks in the app's files directory, the same file the last test deletes to
        // make the store come from resources.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "keys.bks"))) {
            store.store(out, PASSWORD);
        }
        // The value 2 must keep the timeout below the 4000 ms that /slow sleeps, which the failure
        // test relies on to get the timeout page.
        ApplicationManager.getInstance().getPreferences().edit().putInt("timeout", 2).commit();
        // Drops tabs left by an earlier test before the activity creates its own.
        TabManager.getInstance().reset();
        activity = Robolectric.buildActivity(HandsetBrowserActivity.class).setup().get();
        tab = activity.createBlankTab();
    }

    @After
    public void tearDown() throws Exception {
        // Cleared again so holders built against this test's servers and store do not outlive it.
        resetSharedHolders();
        // A delay of 0 closes each server at once, without waiting for exchanges still in
        // progress.
        http.stop(0);
        trusted.stop(0);
        untrusted.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The count and the header record are updated before any path check, so even a redirect or
        // a slow request leaves its headers for the assertions.
        hits.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        synchronized (seen) {
            seen.put("User-Agent", exchange.getRequestHeaders().getFirst("User-Agent"));
            seen.put("Accept-Language", exchange.getRequestHeaders().getFirst("Accept-Language"));
            seen.put("Cookie", exchange.getRequestHeaders().getFirst("Cookie"));
        }
        // /slow stalls for 4000 ms and then answers like any other path; an interrupt only ends
        // the wait early.
        if (path.equals("/slow")) {
            try {
                Thread.sleep(4000);
            } catch (InterruptedException ignored) {
            }
        }
        // /moved answers 302 with a relative Location; a length of -1 sends no body at all.
        if (path.equals("/moved")) {
            exchange.getResponseHeaders().add("Location", "/page");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        // Other paths echo the method and the request body after a title containing é; both
        // directions use ISO-8859-1, so POST with body x=1 gives a body ending in "POST x=1" and é
        // is a single byte.
        byte[] body = ("<title>Caf\u00e9</title>" + exchange.getRequestMethod() + " "
                + new String(IOUtils.toByteArray(exchange.getRequestBody()), StandardCharsets.ISO_8859_1))
                .getBytes(StandardCharsets.ISO_8859_1);
        // The declared charset is what the interceptor must split out into MIME type text/html and
        // encoding iso-8859-1.
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=ISO-8859-1");
        // Each of these two headers is sent twice: the cookies must come back on a later request,
        // and X-Multi must reach the interceptor joined as "one, two" in either order.
        exchange.getResponseHeaders().add("Set-Cookie", "a=1; Path=/");
        exchange.getResponseHeaders().add("Set-Cookie", "b=2; Path=/");
        exchange.getResponseHeaders().add("X-Multi", "one");
        exchange.getResponseHeaders().add("X-Multi", "two");
        exchange.getResponseHeaders().add("Content-Security-Policy",
                "default-src 'self'; script-src 'self'; style-src 'self'; object-src 'none'; report-uri /r");
        // The length is the byte count, which matches what is written because the body was encoded
        // above.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static KeyPair newKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // A 256-bit EC key, matching the SHA256withECDSA signer used in certificate.
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    /** A self-signed certificate for 127.0.0.1. */
    private static X509Certificate certificate(KeyPair key, String name) throws Exception {
        // The current time also serves as the serial number; validity runs one day (86400000 ms)
        // either side of now.
        long now = System.currentTimeMillis();
        // Issuer and subject are the same name, and the certificate is signed with its own key
        // below, so it is self-signed.
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(new X500Name(name), BigInteger.valueOf(now),
                new Date(now - 86400000L), new Date(now + 86400000L), new X500Name(name),
                SubjectPublicKeyInfo.getInstance(key.getPublic().getEncoded()));
        // A non-critical IP address subject alternative name, so the certificate names the
        // loopback address the tests connect to.
        builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        // The signed certificate is re-parsed through the standard X.509 factory to turn the
        // encoded bytes into a JDK X509Certificate.
        byte[] encoded = builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(key.getPrivate())).getEncoded();
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
    }

    private HttpsServer https(KeyPair key, X509Certificate cert) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        // The certificate chain for the key entry is just the self-signed certificate.
        keys.setKeyEntry("server", key.getPrivate(), PASSWORD, new X509Certificate[] {cert});
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are set; null trust managers and a null random source take the
        // defaults, since the server asks for no client certificates.
        context.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
        return server;
    }

    /** Loads the URL in the tab and returns the text the engine shows. */
    private String load(TabView view, String url) {
        String before = view.getPageContent();
        view.loadUrl(url);
        // The check is by reference: any new content object counts as the finished load, even if
        // its text equals the old text.
        UiWait.until(() -> view.getPageContent() != null && view.getPageContent() != before);
        return view.getPageContent();
    }

    /** One request through the interceptor the tab builds, read as the engine reads it. */
    private static Map<String, String> fetch(TabView view, String method, String url, String body,
            Map<String, String> headers) throws Exception {
        // Each call builds a new interceptor from the activity's extension manager and an error
        // page provider for the given view.
        InterceptResourceClient client = new InterceptorModule(view,
                ApplicationManager.getInstance().getActivity().getBrowserHost().getExtensionManager(),
                new ErrorPageProvider(view)).createRequestHandler();
        // The synthetic request is always a main-frame load with no user gesture; its body is the
        // UTF-8 bytes of body, or no stream when body is null.
        XWalkWebResourceResponse response = client.shouldInterceptLoadRequest(view, new XWalkWebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return headers; }
            public InputStream getData() {
                return body == null ? null : new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
            }
        });
        // Case-insensitive keys let assertions ask for X-Multi or Location whatever case the
        // interceptor uses; status, mime, encoding and body share this map with the response
        // headers.
        Map<String, String> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        result.put("status", String.valueOf(response.getStatusCode()));
        // A response may carry no header map at all, such as a locally built answer, so it is
        // copied only when present.
        if (response.getResponseHeaders() != null) {
            result.putAll(response.getResponseHeaders());
        }
        result.put("mime", response.getMimeType());
        result.put("encoding", response.getEncoding());
        // Decoded as ISO-8859-1 so that each byte becomes one character, the same way the handler
        // built the body.
        result.put("body", response.getData() == null ? null
                : new String(IOUtils.toByteArray(response.getData()), StandardCharsets.ISO_8859_1));
        return result;
    }

    @Test
    public void pageLoadsOverHttpWithTheTabsHeadersAndCookies() throws Exception {
        // /moved redirects to /page, so the tab must follow the redirect and render é from an
        // ISO-8859-1 body.
        String shown = load(tab, base + "/moved");
        assertTrue(shown, shown.contains("Caf\u00e9</title>GET"));
        assertEquals("Caf\u00e9", tab.getTitle());
        assertEquals(ApplicationManager.getInstance().getLocale(), seen.get("Accept-Language"));
        assertTrue(seen.get("User-Agent").endsWith(" appid/iam"));

        // A second tab does not add the app id again; the cookies set by the page go back.
        activity.createBlankTab();
        // Splitting on "appid/" and subtracting one counts the occurrences: a user agent ending "x
        // appid/iam" splits into 2 pieces, giving 1.
        assertEquals(1, XWalkPreferences.getStringValue("user-agent").split("appid/").length - 1);
        load(tab, base + "/page");
        // The two cookies were set by separate headers, so either order is accepted.
        assertTrue(seen.get("Cookie"), seen.get("Cookie").matches("a=1; b=2|b=2; a=1"));
        assertEquals(1, seen.get("User-Agent").split("appid/").length - 1);
    }

    @Test
    public void responseKeepsStatusHeadersCharsetAndPostBody() throws Exception {
        Map<String, String> post = fetch(tab, "POST", base + "/form", "x=1", new HashMap<>());
        assertEquals("200", post.get("status"));
        assertTrue(post.get("X-Multi"), post.get("X-Multi").matches("one, two|two, one"));
        assertEquals("text/html", post.get("mime"));
        assertEquals("iso-8859-1", post.get("encoding").toLowerCase());
        assertTrue(post.get("body").endsWith("POST x=1"));
        assertNull(post.get("Pragma"));

        // A redirect goes to the engine; with page caching off the no-cache headers are added.
        ApplicationManager.getInstance().getPreferences().edit().putBoolean("cachePageData", false).commit();
        // The 302 comes back as it is, with its Location, and is not followed inside the
        // interceptor.
        Map<String, String> moved = fetch(tab, "GET", base + "/moved", null, new HashMap<>());
        assertEquals("302", moved.get("status"));
        assertEquals("/page", moved.get("Location"));
        assertEquals("no-cache", moved.get("Pragma"));
    }

    @Test
    public void cspIsWidenedAndBackgroundPagesGetCorsAnswers() throws Exception {
        Map<String, String> page = fetch(tab, "GET", base + "/page", null, new HashMap<>());
        String csp = page.get("Content-Security-Policy");
        assertTrue(csp, csp.contains("default-src 'self' iam://* iam-extension://*;"));
        assertTrue(csp, csp.contains("script-src 'self' iam://* iam-extension://*;"));
        assertTrue(csp, csp.contains("style-src 'unsafe-inline' *;"));
        assertTrue(csp, csp.contains("object-src 'none';") && csp.contains("report-uri /r;"));
        assertNull(page.get("Access-Control-Allow-Origin"));

        // A background view, unlike tab, which got no Access-Control-Allow-Origin above.
        TabView background = new TabView(activity, ApplicationManager.getInstance().getActivity(), -1, true);
        int before = hits.get();
        Map<String, String> headers = new HashMap<>();
        headers.put("Access-Control-Request-Headers", "X-Token");
        Map<String, String> preflight = fetch(background, "OPTIONS", base + "/api", null, headers);
        // The hit count is unchanged, so the OPTIONS preflight was answered locally, echoing the
        // requested headers with a max age of 86400.
        assertEquals(before, hits.get());
        assertEquals("200", preflight.get("status"));
        assertEquals("*", preflight.get("Access-Control-Allow-Origin"));
        assertEquals("86400", preflight.get("Access-Control-Max-Age"));
        assertEquals("X-Token", preflight.get("Access-Control-Allow-Headers"));

        Map<String, String> get = fetch(background, "GET", base + "/api", null, new HashMap<>());
        assertEquals("*", get.get("Access-Control-Allow-Origin"));
        // The exposed headers list includes the response's own headers, such as X-Multi.
        assertTrue(get.get("Access-Control-Expose-Headers").toLowerCase().contains("x-multi"));
        assertEquals("{\"viewId\":\"" + background.getViewId() + "\", \"isBackgroundPage\":true}",
                fetch(background, "GET", "iam://view", null, new HashMap<>()).get("body"));
    }

    @Test
    public void localPagesComeFromTheAssetsInsideTheirRoot() throws Exception {
        // The **LOCAL** prefix serves bundled pages; the body still holds its @placeholder@ marker
        // because nothing fills it in here.
        Map<String, String> local = fetch(tab, "GET", "file:///**LOCAL**local/siteTimedOut.html", null, new HashMap<>());
        assertEquals("200", local.get("status"));
        assertEquals("text/html", local.get("mime"));
        assertTrue(local.get("body").contains("@placeholder@"));
        // Paths that climb out of the local root answer 404, whether the dots are written plainly
        // or percent-encoded as %2e%2e.
        assertEquals("404", fetch(tab, "GET", "file:///**LOCAL**local/../../x.html", null, new HashMap<>()).get("status"));
        assertEquals("404", fetch(tab, "GET", "file:///**LOCAL**%2e%2e/x.html", null, new HashMap<>()).get("status"));
    }

    @Test
    public void failuresGiveTheirErrorPages() throws Exception {
        int closed;
        // Binding port 0 and closing the socket at once yields a port that nothing listens on, so
        // the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        String unavailable = load(tab, "http://127.0.0.1:" + closed + "/");
        assertTrue(unavailable, unavailable.contains("could not be loaded") && unavailable.contains("ConnectException"));
        assertTrue(load(tab, base + "/slow").contains("took too long to respond"));

        // Built directly, the error pages show that an unknown host, a timeout and a missing cause
        // each pick their own text.
        ErrorPageProvider pages = new ErrorPageProvider(tab);
        assertTrue(IOUtils.toString(pages.buildErrorStream("http://x.invalid/", new UnknownHostException("x.invalid")),
                StandardCharsets.UTF_8).contains("could not be found"));
        assertTrue(IOUtils.toString(pages.buildErrorStream("http://x/", new SocketTimeoutException()),
                StandardCharsets.UTF_8).contains("took too long"));
        assertTrue(IOUtils.toString(pages.buildErrorStream("http://x/", null), StandardCharsets.UTF_8)
                .contains("No details provided"));
    }

    @Test
    public void httpsTrustsTheStoreAndOffersAnExceptionForOthers() throws Exception {
        String url = "https://127.0.0.1:" + trusted.getAddress().getPort() + "/page";
        // Accepted because its certificate is the one written into keys.bks in setUp.
        assertTrue(load(tab, url).contains("Caf\u00e9</title>GET"));

        String other = "https://127.0.0.1:" + untrusted.getAddress().getPort() + "/page";
        String page = load(tab, other);
        // The error page names the certificate subject and offers the JavaScript call that adds an
        // exception.
        assertTrue(page, page.contains("CN=untrusted") && page.contains("allowUntrustedExceptionAndReloadPage"));

        // The page's button: the site is listed in the store's exceptions and the tab loads it again.
        ApplicationManager.getInstance().getTabManager().setActiveTab(tab);
        LocalPageInterface button = (LocalPageInterface) tab.getJavascriptInterface("LocalPageInterface");
        button.allowUntrustedExceptionAndReloadPage("CN=untrusted", other);
        // Compares by reference, so any new content object means the reload has happened.
        UiWait.until(() -> tab.getPageContent() != page);
        ConnectionHelper helper = ApplicationManager.getInstance().getConnectionHelper();
        assertTrue(helper.getUntrustedExceptions().contains("CN=untrusted"));
        // The principal hashes to exactly eight lowercase hexadecimal digits.
        assertTrue(helper.getKeyStore().hashPrincipal(new X500Principal("CN=untrusted")).matches("[0-9a-f]{8}"));

        // Without a store in the files, the one from res/raw/keys is copied and opened.
        assertTrue(new File(activity.getFilesDir(), "keys.bks").delete());
        // The store copied from resources holds more than 100 entries, far more than the single
        // entry written in setUp.
        assertTrue(new ConnectionHelper(activity).getKeyStore().getKeyStore().size() > 100);
    }
}
