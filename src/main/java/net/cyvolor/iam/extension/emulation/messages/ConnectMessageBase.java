/*
 * Maps the external flag to CONNECT_EXTERNAL when true and CONNECT when false, then wraps the
 * received JSON.
 */
package net.cyvolor.iam.extension.emulation.messages;

import org.json.JSONObject;

public abstract class ConnectMessageBase extends ExtensionMessage
{
	public ConnectMessageBase(boolean external, JSONObject json)
	{
		super((external ? MessageType.CONNECT_EXTERNAL : MessageType.CONNECT), json);
	}
}
