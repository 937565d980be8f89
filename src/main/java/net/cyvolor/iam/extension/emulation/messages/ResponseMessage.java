/*
 * Wraps received JSON as a RESPONSE message with no accessors.
 */
package net.cyvolor.iam.extension.emulation.messages;

import org.json.JSONObject;

public class ResponseMessage extends ExtensionMessage
{
	public ResponseMessage(JSONObject json)
	{
		super(MessageType.RESPONSE, json);
	}
}
