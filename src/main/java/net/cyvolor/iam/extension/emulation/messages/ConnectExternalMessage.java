/*
 * Wraps received JSON as a connect message of type CONNECT_EXTERNAL.
 */
package net.cyvolor.iam.extension.emulation.messages;

import org.json.JSONObject;

public class ConnectExternalMessage extends ConnectMessageBase
{
	public ConnectExternalMessage(JSONObject json)
	{
		super(true, json);
	}
}
