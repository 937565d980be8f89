/*
 * Wraps received JSON as a GET_TAB_INFO request with no accessors of its own.
 */
package net.cyvolor.iam.extension.emulation.messages;

import org.json.JSONObject;

public class GetTabInfoMessage extends ExtensionMessage
{
	public GetTabInfoMessage(JSONObject json)
	{
		super(MessageType.GET_TAB_INFO, json);
	}
}
