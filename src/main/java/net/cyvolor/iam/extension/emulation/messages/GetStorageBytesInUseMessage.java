/*
 * Reuses the request parsing of GetStorageMessage, tagged as GET_STORAGE_BYTES_IN_USE.
 */
package net.cyvolor.iam.extension.emulation.messages;

import org.json.JSONObject;

public class GetStorageBytesInUseMessage extends GetStorageMessage
{
	public GetStorageBytesInUseMessage(JSONObject json)
	{
		super(MessageType.GET_STORAGE_BYTES_IN_USE, json);
	}
}
