/*
 * Outgoing EXTENSION_VIEWS reply. It gathers each frame's JSON into one array and stores that
 * array as a string under extensionViewsJson, so the receiver has to parse it again.
 */
package net.cyvolor.iam.extension.emulation.messages;

import java.util.List;

import net.cyvolor.iam.extension.emulation.messaging.messages.details.FrameDetails;

import org.json.JSONArray;

public class ExtensionViewsMessage extends ExtensionMessage
{
	public ExtensionViewsMessage()
	{
		super(MessageType.EXTENSION_VIEWS);
	}

	public void setExtensionViews(List<FrameDetails> views)
	{
		JSONArray array = new JSONArray();
		for (FrameDetails frame : views)
		{
			array.put(frame.toJson());
		}
		super.put("extensionViewsJson", array.toString());
	}
}
