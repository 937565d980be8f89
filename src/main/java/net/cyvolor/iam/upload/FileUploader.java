/*
 * Collects files picked in a chooser result and later splices their content into outgoing
 * multipart form bodies. addFromIntent reads every clip item, or else the single data URI, and
 * stores each URI under the display name the content resolver reports, falling back to the last
 * path segment. detectUploadType returns MULTIPART only for a multipart/form-data content type
 * while at least one file is stored. uploadBody then rewrites the body part by part, matching each
 * part's filename against the stored names. Nothing in this class removes stored entries, so a
 * picked name stays matched for later posts.
 */
package net.cyvolor.iam.upload;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cyvolor.iam.tab.TabView;

import org.apache.commons.io.IOUtils;

/**
 * Keeps the files chosen in the engine's file chooser and puts their content into the
 * multipart form posts of the tab.
 */
public class FileUploader {
    /**
     * Captures the boundary token, quoted or bare, stopping at a quote or semicolon; for
     * "multipart/form-data; boundary=abc" group 1 is abc.
     */
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
    /**
     * Only a quoted filename parameter matches, so a part without one is never replaced.
     */
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final ContentResolver resolver;
    /** Chosen files by their display name. */
    private final Map<String, Uri> files = new ConcurrentHashMap<>();

    public FileUploader(TabView tab) {
        this.resolver = tab.getContext().getContentResolver();
    }

    public void addFromIntent(Intent data) {
        if (data == null) {
            return;
        }
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                add(clip.getItemAt(i).getUri());
            }
        } else {
            add(data.getData());
        }
    }

    private void add(Uri uri) {
        if (uri == null) {
            return;
        }
        String name = uri.getLastPathSegment();
        // The name stays the path segment when there is no cursor, no row, or a null display name.
        Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        // A URI with neither a display name nor a last path segment is dropped.
        if (name != null) {
            // A later file with the same display name replaces the earlier URI.
            files.put(name, uri);
        }
    }

    public UploadType detectUploadType(String url, String contentType, String origin) {
        if (contentType != null && contentType.startsWith("multipart/form-data") && !files.isEmpty()) {
            return UploadType.MULTIPART;
        }
        return UploadType.NOT_APPLICABLE;
    }

    /**
     * Writes the body, with the content of each file part replaced by the chosen file of the
     * part's file name.
     */
    public void uploadBody(HttpURLConnection connection, byte[] body, UploadType type) throws IOException {
        Matcher boundaryMatcher = BOUNDARY.matcher(String.valueOf(connection.getRequestProperty("Content-Type")));
        OutputStream out = connection.getOutputStream();
        // Without the MULTIPART type or a boundary in the request's Content-Type, the body goes
        // out as given; String.valueOf turns a missing header into the text "null", which holds no
        // boundary.
        if (type != UploadType.MULTIPART || !boundaryMatcher.find()) {
            out.write(body);
            return;
        }
        String delimiter = "--" + boundaryMatcher.group(1);
        // ISO-8859-1 keeps each byte as one char, so the parts go back out unchanged.
        String[] parts = new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(delimiter), -1);
        // The -1 limit keeps trailing empty pieces, so writing the delimiter before every piece
        // after the first restores the body byte for byte: "X--bY--b--" split on "--b" gives X, Y
        // and "--", which are written back as X--bY--b--.
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                out.write(delimiter.getBytes(StandardCharsets.ISO_8859_1));
            }
            // Headers end at the first blank line; a piece without one, such as the preamble or
            // the closing "--", finds no filename and passes through unchanged.
            int headerEnd = parts[i].indexOf("\r\n\r\n");
            Matcher name = FILENAME.matcher(headerEnd < 0 ? "" : parts[i].substring(0, headerEnd));
            // A part is replaced only when its filename equals a stored display name exactly.
            Uri file = name.find() ? files.get(name.group(1)) : null;
            if (file == null) {
                out.write(parts[i].getBytes(StandardCharsets.ISO_8859_1));
                continue;
            }
            // Keeps the part's headers and the blank line, and drops the original content, which
            // the file's bytes replace.
            out.write(parts[i].substring(0, headerEnd + 4).getBytes(StandardCharsets.ISO_8859_1));
            InputStream in = resolver.openInputStream(file);
            try {
                IOUtils.copy(in, out);
            } finally {
                in.close();
            }
            // The CRLF that ended the dropped content is written again, so the next delimiter
            // starts on its own line.
            out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
    }
}
