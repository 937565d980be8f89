/*
 * Wraps received JSON as a BACKGROUND_CHROME_APIS_COMPLETE message with no accessors of its own.
 */
package net.cyvolor.iam.extension.emulation.messages;

import org.json.JSONObject;

public class BackgroundChromeApisCompleteMessage extends ExtensionMessage
{
	public BackgroundChromeApisCompleteMessage(JSONObject json)
	{
		super(MessageType.BACKGROUND_CHROME_APIS_COMPLETE, json);
	}
}
