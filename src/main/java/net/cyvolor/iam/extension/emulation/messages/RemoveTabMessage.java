/*
 * Wraps received JSON as a REMOVE_TAB message with no accessors.
 */
package net.cyvolor.iam.extension.emulation.messages;

import org.json.JSONObject;

public class RemoveTabMessage extends ExtensionMessage
{
	public RemoveTabMessage(JSONObject json)
	{
		super(MessageType.REMOVE_TAB, json);
	}
}
