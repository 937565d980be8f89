/*
 * Wraps received JSON as a connect message of type CONNECT.
 */
package net.cyvolor.iam.extension.emulation.messages;

import org.json.JSONObject;

public class ConnectMessage extends ConnectMessageBase
{
	public ConnectMessage(JSONObject json)
	{
		super(false, json);
	}
}
