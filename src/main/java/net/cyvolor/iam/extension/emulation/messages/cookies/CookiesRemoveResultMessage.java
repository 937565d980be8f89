/*
 * Builds the cookies.removeResults reply by putting the removed cookie's details into a JSON array
 * and storing that array as a string under cookiesRemoveResultsJson.
 */
package net.cyvolor.iam.extension.emulation.messages.cookies;

import net.cyvolor.iam.extension.emulation.messages.ExtensionMessage;
import net.cyvolor.iam.extension.emulation.messages.MessageType;

import org.json.JSONArray;

public class CookiesRemoveResultMessage extends ExtensionMessage {

	public CookiesRemoveResultMessage() {
		super(MessageType.COOKIES_REMOVE_RESULTS);
	}


	public void setResult(CookieRemoveDetails details) {
		JSONArray array = new JSONArray();
		// The array always holds exactly this one entry.
		array.put(details.toJson());
		super.put("cookiesRemoveResultsJson", array.toString());
	}

}
