/*
 * Reads a storage write whose area and key/value items arrive as a JSON string under
 * setStorageRequestJson. It works like GetStorageMessage: the string is parsed on first use into a
 * private SetStorageRequest, which builds and caches the area and the item list. Here, though,
 * each item carries a value instead of a default.
 */
package net.cyvolor.iam.extension.emulation.messages;

import java.util.ArrayList;
import java.util.Collection;

import net.cyvolor.iam.extension.emulation.messaging.messages.details.StorageArea;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetStorageMessage extends ExtensionMessage
{
	private SetStorageRequest request;

	public SetStorageMessage(JSONObject json)
	{
		super(MessageType.SET_STORAGE, json);
	}

	public StorageArea getArea()
	{
		return getRequest().getType();
	}

	public Collection<StorageItem> getItems()
	{
		return getRequest().getItems();
	}

	private SetStorageRequest getRequest()
	{
		if (request == null)
		{
			String requestJson = super.get("setStorageRequestJson", null);
			// An absent string skips parsing and leaves request null, as does a JSONException, so
			// a later call tries again.
			if (requestJson != null)
			{
				try
				{
					request = new SetStorageRequest(new JSONObject(requestJson));
				}
				catch (JSONException e)
				{
					// do nothing
				}
			}
		}
		return request;
	}

	private class SetStorageRequest extends JsonMessageBase
	{
		private StorageArea type;
		private Collection<StorageItem> items;

		public SetStorageRequest(JSONObject json)
		{
			super(json);
		}

		public StorageArea getType()
		{
			if (type == null)
			{
				type = StorageArea.fromString(super.get("type", null));
			}
			return type;
		}

		@SuppressWarnings("boxing")
		public Collection<StorageItem> getItems()
		{
			if (items == null)
			{
				JSONArray array = super.get("items", null);
				if (array != null)
				{
					// Reserves room for twice the entry count; for example, 4 entries reserve 8.
					// One StorageItem is added per array slot.
					items = new ArrayList<StorageItem>(array.length() << 1);
					for (int i = 0; i < array.length(); i++)
					{
						StorageItem item = new StorageItem(array.optJSONObject(i));
						items.add(item);
					}
				}
			}
			return items;
		}
	}

	public class StorageItem extends JsonMessageBase
	{
		private String key;
		private String value;

		public StorageItem(JSONObject json)
		{
			super(json);
		}

		public String getKey()
		{
			key = super.get("key", key);
			return key;
		}

		public String getValue()
		{
			value = super.get("value", value);
			return value;
		}
	}
}
