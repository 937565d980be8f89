/*
 * Builds an outgoing cookies.info message. setCookieInfo serializes one CookieDetails to JSON and
 * stores it as a string under cookieInfoJson, the nested-string form the other cookie messages use
 * too.
 */
package net.cyvolor.iam.extension.emulation.messages.cookies;

import net.cyvolor.iam.extension.emulation.messages.ExtensionMessage;
import net.cyvolor.iam.extension.emulation.messages.MessageType;
import net.cyvolor.iam.extension.emulation.messaging.messages.details.CookieDetails;

public class CookieInfoMessage extends ExtensionMessage {

	public CookieInfoMessage() {
		super(MessageType.COOKIES_INFO);
	}

	public void setCookieInfo(CookieDetails cookieInfo) {
		super.put("cookieInfoJson", cookieInfo.toJson().toString());
	}
}
