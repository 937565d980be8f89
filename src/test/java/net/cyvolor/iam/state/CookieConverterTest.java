/*
 * Checks CookieConverter on three cookies-set messages: a lasting secure cookie, a session cookie
 * with a given domain, and an already expired cookie. Each is turned into an HttpCookie and then
 * into a header string or CookieDetails.
 */
package net.cyvolor.iam.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpCookie;

import net.cyvolor.iam.extension.emulation.messages.cookies.CookiesSetMessage;
import net.cyvolor.iam.extension.emulation.messaging.messages.details.CookieDetails;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CookieConverterTest {
    private final CookieConverter converter = new CookieConverter();

    /**
     * The message takes its details as a JSON string under the key cookiesSetJson, not as a nested
     * object.
     */
    private static CookiesSetMessage set(JSONObject details) throws Exception {
        return new CookiesSetMessage(new JSONObject().put("cookiesSetJson", details.toString()));
    }

    @Test
    public void setDetailsBecomeAHeaderAndCookieInfo() throws Exception {
        long inAnHour = System.currentTimeMillis() / 1000 + 3600;
        CookiesSetMessage lasting = set(new JSONObject().put("url", "https://shop.test/cart").put("name", "a")
                .put("value", "1").put("path", "/").put("secure", true).put("expirationDate", inAnHour));
        HttpCookie cookie = converter.toHttpCookie(lasting);
        String header = converter.toHeaderString(cookie, true);
        // Max-Age may be 3599 or 3600 because a second can pass between computing inAnHour and
        // building the header. With no domain given, Domain comes from the URL host, and only the
        // call passing true adds HttpOnly.
        assertTrue(header, header.matches("a=1; Max-Age=(3599|3600); Domain=shop.test; Path=/; Secure; HttpOnly"));
        CookieDetails info = converter.toCookieInfo(cookie, lasting.getExpirationDate(), 7);
        assertFalse(info.toJson().getBoolean("session"));
        // The expiry given to toCookieInfo comes back as the JSON expirationDate in epoch seconds.
        assertEquals(inAnHour, info.toJson().getDouble("expirationDate"), 0);

        HttpCookie session = converter.toHttpCookie(set(new JSONObject().put("url", "http://a.test/")
                .put("name", "s").put("value", "2").put("domain", ".a.test").put("secure", false)));
        // Without expirationDate the header has no Max-Age, and the given domain keeps its leading
        // dot.
        assertEquals("s=2; Domain=.a.test", converter.toHeaderString(session, false));
        assertTrue(converter.toCookieInfo(session, null, 7).toJson().getBoolean("session"));

        // An expiry a second ago deletes the cookie, and is not taken for the session value -1.
        HttpCookie expired = converter.toHttpCookie(set(new JSONObject().put("url", "http://a.test/").put("name", "e")
                .put("value", "3").put("secure", false).put("expirationDate", System.currentTimeMillis() / 1000 - 1)));
        assertEquals("e=3; Max-Age=0; Domain=a.test", converter.toHeaderString(expired, false));
    }
}
