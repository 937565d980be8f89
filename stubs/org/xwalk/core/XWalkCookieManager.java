// Stand-in for Crosswalk's org.xwalk.core.XWalkCookieManager (the web engine is not served by any registry).
// All instances share one java.net.CookieManager.
package org.xwalk.core;

import android.util.Log;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XWalkCookieManager {
    private static final CookieManager STORE = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
    private static final Pattern MAX_AGE = Pattern.compile("(?i)max-age\\s*=\\s*(-?\\d+)");
    private static volatile boolean acceptCookie = true;

    public XWalkCookieManager() {
    }

    public void setAcceptCookie(boolean accept) {
        acceptCookie = accept;
    }

    public void setAcceptFileSchemeCookies(boolean accept) {
    }

    /** Stores one Set-Cookie header value for the URL; Max-Age=0 or a past Expires removes the cookie. */
    public void setCookie(String url, String value) {
        if (!acceptCookie || url == null || value == null) {
            return;
        }
        Matcher maxAge = MAX_AGE.matcher(value);
        if (maxAge.find() && maxAge.group(1).startsWith("-")) {
            // java.net reads a negative Max-Age as a session cookie; a browser expires the cookie.
            value = value.substring(0, maxAge.start()) + "Max-Age=0" + value.substring(maxAge.end());
        }
        try {
            STORE.put(URI.create(url), Collections.singletonMap("Set-Cookie", Collections.singletonList(value)));
        } catch (Exception e) {
            Log.w("XWalkCookieManager", "Cannot set cookie for " + url, e);
        }
    }

    /** The cookies for the URL as a Cookie header value ("a=1; b=2"), or null when there are none. */
    public String getCookie(String url) {
        URI uri;
        try {
            uri = URI.create(url);
        } catch (Exception e) {
            return null;
        }
        if (uri.getHost() == null) {
            return null;
        }
        String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
        boolean secure = "https".equalsIgnoreCase(uri.getScheme());
        StringBuilder header = new StringBuilder();
        List<HttpCookie> cookies = STORE.getCookieStore().get(uri);
        for (HttpCookie cookie : cookies) {
            String cookiePath = cookie.getPath() == null ? "/" : cookie.getPath();
            if (cookie.hasExpired() || (cookie.getSecure() && !secure) || !pathMatches(path, cookiePath)) {
                continue;
            }
            if (header.length() > 0) {
                header.append("; ");
            }
            header.append(cookie.getName()).append('=').append(cookie.getValue());
        }
        return header.length() == 0 ? null : header.toString();
    }

    private static boolean pathMatches(String path, String cookiePath) {
        if (path.equals(cookiePath) || cookiePath.equals("/")) {
            return true;
        }
        return path.startsWith(cookiePath)
                && (cookiePath.endsWith("/") || path.charAt(cookiePath.length()) == '/');
    }
}
