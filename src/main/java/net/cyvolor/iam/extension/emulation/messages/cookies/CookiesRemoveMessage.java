/*
 * Reads an incoming cookies.remove request whose details arrive as a JSON string under
 * cookiesRemoveJson. parseDetails turns them into a CookieRemoveDetails on first access and caches
 * it, and getDetails returns that object.
 */
package net.cyvolor.iam.extension.emulation.messages.cookies;

import net.cyvolor.iam.extension.emulation.messages.ExtensionMessage;
import net.cyvolor.iam.extension.emulation.messages.MessageType;

import org.json.JSONException;
import org.json.JSONObject;

public class CookiesRemoveMessage extends ExtensionMessage {

	private CookieRemoveDetails details;

	public CookiesRemoveMessage(JSONObject json) {
		super(MessageType.COOKIES_REMOVE, json);
	}

	private CookieRemoveDetails parseDetails() {
		if (details == null) {
			String detailsString = super.get("cookiesRemoveJson", null);
			try {
				this.details = new CookieRemoveDetails(new JSONObject(detailsString));
			} catch (JSONException e) {
			}
		}
		// Returns null when parsing failed, and the next call tries again because the field is set
		// only on success.
		return details;
	}

	public CookieRemoveDetails getDetails() {
		return parseDetails();
	}
}
