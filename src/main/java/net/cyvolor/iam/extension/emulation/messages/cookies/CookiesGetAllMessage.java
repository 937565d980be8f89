/*
 * Reads an incoming cookies.getAll request whose filter arrives as a JSON string under
 * cookiesGetAllJson. Each public getter calls getFilter, which parses that string into an inner
 * CookieFilter once and caches it, then returns the matching filter value. Because the getters
 * call the filter without a null check, they expect the message to carry a parseable filter.
 */
package net.cyvolor.iam.extension.emulation.messages.cookies;

import net.cyvolor.iam.extension.emulation.messages.ExtensionMessage;
import net.cyvolor.iam.extension.emulation.messages.JsonMessageBase;
import net.cyvolor.iam.extension.emulation.messages.MessageType;

import org.json.JSONException;
import org.json.JSONObject;

public class CookiesGetAllMessage extends ExtensionMessage {

	/**
	 * Parsed filter; assigned only when the JSONObject and CookieFilter are built without a
	 * JSONException.
	 */
	private CookieFilter filter;

	public CookiesGetAllMessage(JSONObject json) {
		super(MessageType.COOKIES_GET_ALL, json);
	}

	/**
	 * Lazily parses the filter JSON stored as a string under cookiesGetAllJson and caches it. A
	 * missing key or bad JSON leaves filter null, and parsing is retried on the next call.
	 */
	private CookieFilter getFilter() {
		if (filter == null) {
			// null is passed as the second argument to get, so the string comes straight from the
			// message's own cookiesGetAllJson entry.
			String filterString = super.get("cookiesGetAllJson", null);
			try {
				this.filter = new CookieFilter(new JSONObject(filterString));
			} catch (JSONException e) {
			}
		}
		return filter;
	}

	public String getUrl() {
		return getFilter().getUrl();
	}

	public String getName() {
		return getFilter().getName();
	}

	public String getDomain() {
		return getFilter().getDomain();
	}

	public String getPath() {
		return getFilter().getPath();
	}

	/**
	 * secure and session are returned as Boolean, so a null from the filter reaches the caller
	 * instead of being unboxed.
	 */
	public Boolean isSecure() {
		return getFilter().isSecure();
	}

	public Boolean isSession() {
		return getFilter().isSession();
	}

	/**
	 * Inner (non-static) filter wrapper. Each getter hands its field's current value to get as the
	 * second argument and keeps the result, so every call reads the key again.
	 */
	private class CookieFilter extends JsonMessageBase {

		private String url;
		private String name;
		private String domain;
		private String path;
		private Boolean secure;
		private Boolean session;
		private Integer storeId = null;

		public CookieFilter(JSONObject json) {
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

		public Boolean isSession() {
			session = super.get("session", session);
			return session;
		}

	}
}
