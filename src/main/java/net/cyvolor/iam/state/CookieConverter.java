package net.cyvolor.iam.state;

import net.cyvolor.iam.extension.emulation.messages.cookies.CookiesSetMessage;
import net.cyvolor.iam.extension.emulation.messaging.messages.details.CookieDetails;

import java.net.HttpCookie;
import java.net.URI;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class CookieConverter {

	/**
	 * Falls back to the host of the cookie's URL when no domain is given.
	 */
	public HttpCookie toHttpCookie(CookiesSetMessage cookie) {
		HttpCookie httpCookie = new HttpCookie(cookie.getName(), cookie.getValue());

		if (cookie.getDomain() != null) {
			httpCookie.setDomain(cookie.getDomain());
		} else {
			// With no domain set, getUrl must be a parseable absolute URL. Otherwise URI.create
			// throws.
			httpCookie.setDomain(URI.create(cookie.getUrl()).getHost());
		}

		httpCookie.setPath(cookie.getPath());

		httpCookie.setSecure(cookie.isSecure());
		// Version 0 means a Netscape-style cookie, which matches the header format built in
		// toHeaderString.
		httpCookie.setVersion(0);

		if (cookie.getExpirationDate() != null) {
			Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			Calendar expiresOn = Calendar.getInstance();
			// The expiration date is given in seconds since the epoch. A date in the past gives
			// Max-Age=0, never the session value -1. For example, an expiry 90 s ahead yields
			// Max-Age=90.
			expiresOn.setTimeInMillis(cookie.getExpirationDate().longValue() * 1000);
			long delta = TimeUnit.MILLISECONDS.toSeconds(expiresOn.getTimeInMillis()
					- now.getTimeInMillis());

			httpCookie.setMaxAge(Math.max(0, delta));
		}

		return httpCookie;
	}

	public String toHeaderString(HttpCookie cookie, boolean httpOnly) {
		StringBuilder sb = new StringBuilder();
		sb.append(cookie.getName()).append("=").append(cookie.getValue());

		long maxAge = cookie.getMaxAge();
		// A value of -1 marks a session cookie, so no Max-Age attribute is written for it.
		if (maxAge != -1L) {
			sb.append("; ").append("Max-Age=").append(maxAge);
		}

		String domain = cookie.getDomain();
		if (domain != null) {
			sb.append("; ").append("Domain=").append(domain);
		}

		String path = cookie.getPath();
		if (path != null) {
			sb.append("; ").append("Path=").append(path);
		}

		if (cookie.getSecure()) {
			sb.append("; Secure");
		}

		if (httpOnly) {
			sb.append("; HttpOnly");
		}

		return sb.toString();
	}

	public String createDeleteExpression(String name) {
		// Max-Age=0 makes the engine drop the cookie instead of keeping it with the value ''.
		return name + "=''; Max-Age=0";
	}

	public CookieDetails toCookieInfo(HttpCookie cookie, Double expirationDate, int storeId) {
		CookieDetails cookieDetails = new CookieDetails();

		cookieDetails.setName(cookie.getName());
		cookieDetails.setValue(cookie.getValue());
		cookieDetails.setDomain(cookie.getDomain());
		cookieDetails.setPath(cookie.getPath());
		cookieDetails.setSecure(cookie.getSecure());

		// Same -1 sentinel: a cookie with no max age is reported as a session cookie.
		cookieDetails.setSession(cookie.getMaxAge() == -1L);

		cookieDetails.setStoreId(storeId);

		if (expirationDate != null) {
			cookieDetails.setExpirationDate(expirationDate.doubleValue());
		}

		return cookieDetails;
	}
}
