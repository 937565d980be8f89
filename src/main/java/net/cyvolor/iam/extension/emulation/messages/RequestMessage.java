/*
 * Wraps received JSON as a REQUEST message with no accessors.
 */
package net.cyvolor.iam.extension.emulation.messages;

import org.json.JSONObject;

public class RequestMessage extends ExtensionMessage
{
	public RequestMessage(JSONObject json)
	{
		super(MessageType.REQUEST, json);
	}
}
