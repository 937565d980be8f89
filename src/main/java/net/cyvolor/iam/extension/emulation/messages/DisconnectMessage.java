/*
 * Wraps received JSON as a DISCONNECT message with no accessors of its own.
 */
package net.cyvolor.iam.extension.emulation.messages;

import org.json.JSONObject;

public class DisconnectMessage extends ExtensionMessage
{
	public DisconnectMessage(JSONObject json)
	{
		super(MessageType.DISCONNECT, json);
	}
}
