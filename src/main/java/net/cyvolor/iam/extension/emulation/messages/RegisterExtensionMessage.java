/*
 * Reads a registerExtension message, exposing whether it comes from a background page and its
 * routing id. Each value is read from the message JSON by key and kept in a field.
 */
package net.cyvolor.iam.extension.emulation.messages;

import org.json.JSONObject;

public class RegisterExtensionMessage extends ExtensionMessage {

	private Boolean backgroundPage;
	private Integer routingId;

	public RegisterExtensionMessage(JSONObject json) {
		super(MessageType.REGISTER_EXTENSION, json);
	}

	public boolean isBackgroundPage() {
		this.backgroundPage = super.get("isBackgroundPage", this.backgroundPage);
		return this.backgroundPage;
	}

	public Integer getRoutingId() {
		// Returned as Integer, so a null from get reaches the caller unchanged.
		this.routingId = super.get("routingId", routingId);
		return this.routingId;
	}
}
