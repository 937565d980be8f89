package net.cyvolor.iam.extension.emulation.messages;

import org.json.JSONObject;

/**
 * Notification that storage changed; starts from an empty body.
 */
public class StorageChangedMessage extends ExtensionMessage
{
	public StorageChangedMessage()
	{
		super(MessageType.STORAGE_CHANGED);
	}

	public void setAreaName(String areaName)
	{
		super.put("areaName", areaName);
	}

	/**
	 * The changes, {key: {oldValue, newValue}}, are sent as a JSON string under changesJson.
	 */
	public void setChanges(JSONObject changes)
	{
		super.put("changesJson", changes.toString());
	}
}
