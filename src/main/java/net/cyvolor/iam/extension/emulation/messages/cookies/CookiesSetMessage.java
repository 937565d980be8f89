/*
 * Reads an incoming cookies.set request whose cookie fields arrive as a JSON string under
 * cookiesSetJson. Each public getter calls parseDetails, which builds an inner CookieSetDetails on
 * the first successful parse and caches it, then calls the matching field getter. The cache is set
 * only on success, so a failed parse is tried again on every getter call.
 */
package net.cyvolor.iam.extension.emulation.messages.cookies;

import net.cyvolor.iam.extension.emulation.messages.ExtensionMessage;
import net.cyvolor.iam.extension.emulation.messages.JsonMessageBase;
import net.cyvolor.iam.extension.emulation.messages.MessageType;

import org.json.JSONException;
import org.json.JSONObject;

public class CookiesSetMessage extends ExtensionMessage {

	/**
	 * Cached parse result; null until parsing succeeds.
	 */
	private CookieSetDetails details;

	public CookiesSetMessage(JSONObject json) {
		super(MessageType.COOKIES_SET, json);
	}

	private CookieSetDetails parseDetails() {
		if (details == null) {
			// null is passed as the second argument to get, so the string is exactly what the
			// message holds under cookiesSetJson.
			String detailsString = super.get("cookiesSetJson", null);
			try {
				this.details = new CookieSetDetails(new JSONObject(detailsString));
			} catch (JSONException e) {
			}
		}
		return details;
	}

	public String getUrl() {
		return parseDetails().getUrl();
	}

	public String getName() {
		return parseDetails().getName();
	}

	public String getValue() {
		return parseDetails().getValue();
	}

	public String getDomain() {
		return parseDetails().getDomain();
	}

	public String getPath() {
		return parseDetails().getPath();
	}

	public Boolean isSecure() {
		return parseDetails().isSecure();
	}

	/**
	 * Always a Double or null, whatever numeric type the JSON held.
	 */
	public Double getExpirationDate() {
		return parseDetails().getExpirationDate();
	}

	public Boolean isHttpOnly() {
		return parseDetails().isHttpOnly();
	}

	/**
	 * Inner (non-static) wrapper over the cookie fields. Each getter passes its cached field to
	 * get as the second argument and stores the result, so every call reads the key again.
	 */
	private class CookieSetDetails extends JsonMessageBase {

		private String url;
		private String name;
		private String value;
		private String domain;
		private String path;
		private Boolean secure;
		private Boolean httpOnly;
		private Double expirationDate;

		public CookieSetDetails(JSONObject json) {
			super(json);
		}

		public String getUrl() {
			url = super.get("url", url);
			return url;
		}

		public String getName() {
			name = super.get("name", name);
			return name;
		}

		public String getValue() {
			value = super.get("value", value);
			return value;
		}

		public String getDomain() {
			domain = super.get("domain", domain);
			return domain;
		}

		public String getPath() {
			path = super.get("path", path);
			return path;
		}

		public Boolean isSecure() {
			secure = super.get("secure", secure);
			return secure;
		}

		public Double getExpirationDate() {
			// JSON gives a whole number of seconds as an Integer or Long.
			Number date = super.get("expirationDate", expirationDate);
			// Converts to one type, so 3600 read as an Integer becomes 3600.0. A null stays null
			// instead of unboxing.
			expirationDate = date == null ? null : date.doubleValue();
			return expirationDate;
		}

		/**
		 * Boolean return lets a null from get reach the caller without unboxing.
		 */
		public Boolean isHttpOnly() {
			httpOnly = super.get("httpOnly", httpOnly);
			return httpOnly;
		}

	}
}
