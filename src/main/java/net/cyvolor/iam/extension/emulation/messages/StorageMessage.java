/*
 * Outgoing STORAGE reply. It collects each entry's JSON into an array and stores the array as a
 * string under storageResponseJson, so receivers parse it a second time.
 */
package net.cyvolor.iam.extension.emulation.messages;

import java.util.Collection;

import net.cyvolor.iam.extension.emulation.messaging.messages.details.StorageEntry;

import org.json.JSONArray;

public class StorageMessage extends ExtensionMessage
{
	public StorageMessage()
	{
		super(MessageType.STORAGE);
	}

	public void setItems(Collection<StorageEntry> entries)
	{
		JSONArray array = new JSONArray();
		for (StorageEntry entry : entries)
		{
			array.put(entry.toJson());
		}
		super.put("storageResponseJson", array.toString());
	}
}
