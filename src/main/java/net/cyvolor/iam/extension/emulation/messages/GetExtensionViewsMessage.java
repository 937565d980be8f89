/*
 * Wraps received JSON as a GET_EXTENSION_VIEWS request with no accessors of its own.
 */
package net.cyvolor.iam.extension.emulation.messages;

import org.json.JSONObject;

public class GetExtensionViewsMessage extends ExtensionMessage
{
	public GetExtensionViewsMessage(JSONObject json)
	{
		super(MessageType.GET_EXTENSION_VIEWS, json);
	}
}
