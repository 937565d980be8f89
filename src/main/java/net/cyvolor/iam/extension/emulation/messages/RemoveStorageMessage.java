/*
 * Reuses the storageRequestJson parsing of GetStorageMessage, tagged as REMOVE_STORAGE.
 */
package net.cyvolor.iam.extension.emulation.messages;

import org.json.JSONObject;

public class RemoveStorageMessage extends GetStorageMessage
{
	public RemoveStorageMessage(JSONObject json)
	{
		super(MessageType.REMOVE_STORAGE, json);
	}
}
