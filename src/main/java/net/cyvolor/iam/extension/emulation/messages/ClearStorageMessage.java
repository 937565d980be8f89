/*
 * Reuses the storage request parsing of GetStorageMessage, tagged as CLEAR_STORAGE.
 */
package net.cyvolor.iam.extension.emulation.messages;

import org.json.JSONObject;

public class ClearStorageMessage extends GetStorageMessage
{
	public ClearStorageMessage(JSONObject json)
	{
		super(MessageType.CLEAR_STORAGE, json);
	}
}
