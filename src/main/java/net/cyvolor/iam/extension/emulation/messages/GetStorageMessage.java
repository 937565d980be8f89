/*
 * Reads a storage query whose area and items arrive as a JSON string under storageRequestJson. The
 * string is parsed lazily into a private StorageRequest, which builds the area and the item list
 * once each and caches them. The protected constructor lets the remove, clear and bytes-in-use
 * requests share this parsing under their own message types.
 */
package net.cyvolor.iam.extension.emulation.messages;

import java.util.ArrayList;
import java.util.Collection;

import net.cyvolor.iam.extension.emulation.messaging.messages.details.StorageArea;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetStorageMessage extends ExtensionMessage
{
	private StorageRequest request;

	public GetStorageMessage(JSONObject json)
	{
		this(MessageType.GET_STORAGE, json);
	}

	/**
	 * For the storage requests that carry the same storageRequestJson (remove, clear, bytes in use).
	 */
	protected GetStorageMessage(MessageType type, JSONObject json)
	{
		super(type, json);
	}

	public StorageArea getArea()
	{
		return getRequest().getType();
	}

	public Collection<StorageQueryItem> getItems()
	{
		return getRequest().getItems();
	}

	/**
	 * A JSONException leaves request null, so a later call parses again.
	 */
	private StorageRequest getRequest()
	{
		if (request == null)
		{
			String requestJson = super.get("storageRequestJson", null);
			try
			{
				request = new StorageRequest(new JSONObject(requestJson));
			}
			catch (JSONException e)
			{
				// do nothing
			}
		}
		return request;
	}

	private class StorageRequest extends JsonMessageBase
	{
		private StorageArea type;
		private Collection<StorageQueryItem> items;

		public StorageRequest(JSONObject json)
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
		public Collection<StorageQueryItem> getItems()
		{
			// items stays null when the request has no items array.
			if (items == null)
			{
				JSONArray array = super.get("items", null);
				if (array != null)
				{
					// Capacity is twice the entry count; for example, 3 entries reserve 6 slots.
					// The list gets one item per array slot, and an entry that is not an object is
					// wrapped as the null that optJSONObject returns.
					items = new ArrayList<StorageQueryItem>(array.length() << 1);
					for (int i = 0; i < array.length(); i++)
					{
						StorageQueryItem item = new StorageQueryItem(array.optJSONObject(i));
						items.add(item);
					}
				}
			}
			return items;
		}
	}

	public class StorageQueryItem extends JsonMessageBase
	{
		private String key;
		private String defaultValue;

		public StorageQueryItem(JSONObject json)
		{
			super(json);
		}

		public String getKey()
		{
			key = super.get("key", key);
			return key;
		}

		public String getDefaultValue()
		{
			defaultValue = super.get("defaultValue", defaultValue);
			return defaultValue;
		}
	}
}
