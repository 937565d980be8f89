/*
 * Builds an outgoing cookies.getAllResults reply. setCookies converts each CookieDetails to JSON
 * in list order and collects them in an array.
 */
package net.cyvolor.iam.extension.emulation.messages.cookies;

import java.util.List;

import net.cyvolor.iam.extension.emulation.messages.ExtensionMessage;
import net.cyvolor.iam.extension.emulation.messages.MessageType;
import net.cyvolor.iam.extension.emulation.messaging.messages.details.CookieDetails;

import org.json.JSONArray;

public class CookiesGetAllResultMessage extends ExtensionMessage {

	public CookiesGetAllResultMessage() {
		super(MessageType.COOKIES_GET_ALL_RESULTS);
	}


	public void setCookies(List<CookieDetails> cookies) {
		JSONArray array = new JSONArray();
		for (CookieDetails cookie : cookies)
			array.put(cookie.toJson());
		// The array is stored as one string, the same nested-string form the request side parses;
		// an empty list stores "[]".
		super.put("cookiesGetAllResultsJson", array.toString());
	}

}
