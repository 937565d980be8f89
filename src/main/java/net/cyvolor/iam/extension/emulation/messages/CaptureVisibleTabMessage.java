/*
 * Wraps received JSON as a CAPTURE_VISIBLE_TAB message with no accessors of its own.
 */
package net.cyvolor.iam.extension.emulation.messages;

import org.json.JSONObject;

public class CaptureVisibleTabMessage extends ExtensionMessage
{
	public CaptureVisibleTabMessage(JSONObject json)
	{
		super(MessageType.CAPTURE_VISIBLE_TAB, json);
	}
}
