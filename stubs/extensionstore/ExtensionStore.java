package extensionstore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the extension store server: a local HTTP server on 127.0.0.1 that serves the CRX
 * files of a folder ("&lt;extension id&gt;.crx") by extension id as application/x-chrome-extension
 * ("...&amp;response=redirect&amp;...&amp;x=id%3D&lt;id&gt;%26uc"), and answers an update check
 * (the same request without response=redirect) with the version of that file. Point the
 * extensionStoreUrl setting at {@link #getUrl()}.
 */
public class ExtensionStore {
    private static final Pattern ID = Pattern.compile("x=id%3D([a-p]+)");
    private static final Pattern VERSION = Pattern.compile("\"version\"\\s*:\\s*\"([^\"]*)\"");

    private final File folder;
    private final HttpServer server;

    public ExtensionStore(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/service/update2/crx";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Matcher id = ID.matcher(query == null ? "" : query);
        File crx = id.find() ? new File(folder, id.group(1) + ".crx") : null;
        byte[] body;
        if (crx == null || !crx.isFile()) {
            body = new byte[0];
            exchange.sendResponseHeaders(404, -1);
        } else if (query.contains("response=redirect")) {
            body = Files.readAllBytes(crx.toPath());
            exchange.getResponseHeaders().set("Content-Type", "application/x-chrome-extension");
            exchange.sendResponseHeaders(200, body.length);
        } else {
            body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gupdate protocol=\"2.0\"><app appid=\""
                    + id.group(1) + "\" status=\"ok\"><updatecheck codebase=\"" + getUrl()
                    + "\" version=\"" + versionOf(Files.readAllBytes(crx.toPath()))
                    + "\"/></app></gupdate>\n").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The manifest version of a CRX2 file (header "Cr24", version, key and signature lengths). */
    private static String versionOf(byte[] crx) throws IOException {
        ByteBuffer header = ByteBuffer.wrap(crx).order(ByteOrder.LITTLE_ENDIAN);
        int zipStart = 16 + header.getInt(8) + header.getInt(12);
        try (ZipInputStream zip = new ZipInputStream(
                new ByteArrayInputStream(crx, zipStart, crx.length - zipStart))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if ("manifest.json".equals(e.getName())) {
                    Matcher m = VERSION.matcher(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                    return m.find() ? m.group(1) : "";
                }
            }
        }
        return "";
    }
}
