/*
 * Wraps received JSON as a MESSAGE-type port message, adding no accessors.
 */
package net.cyvolor.iam.extension.emulation.messages;

import org.json.JSONObject;

public class PortMessage extends ExtensionMessage
{
	public PortMessage(JSONObject json)
	{
		super(MessageType.MESSAGE, json);
	}
}
