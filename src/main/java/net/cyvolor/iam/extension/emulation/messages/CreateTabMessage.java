/*
 * Reads the tab-creation options of a CREATE_TAB message. These options arrive as a JSON string
 * under createTabJson rather than as nested fields. The string is parsed into an inner properties
 * object on first use and kept there, and each public getter delegates to that object.
 */
package net.cyvolor.iam.extension.emulation.messages;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateTabMessage extends ExtensionMessage
{
	private CreateTabProperties properties;

	public CreateTabMessage(JSONObject json)
	{
		super(MessageType.CREATE_TAB, json);
	}

	/**
	 * Parses once and caches the result. If parsing throws JSONException, the field stays null, so
	 * the next call parses again.
	 */
	private CreateTabProperties getProperties()
	{
		if (properties == null)
		{
			// The options are a JSON string, not a nested object, so they need a second parse;
			// null is passed as the default.
			String propertiesJson = super.get("createTabJson", null);
			try
			{
				properties = new CreateTabProperties(new JSONObject(propertiesJson));
			}
			catch (JSONException e)
			{
				// do nothing
			}
		}
		return properties;
	}

	/**
	 * This getter and the five below it rely on getProperties having parsed successfully.
	 */
	public Integer getWindowId()
	{
		return getProperties().getWindowId();
	}

	public Integer getIndex()
	{
		return getProperties().getIndex();
	}

	public String getUrl()
	{
		return getProperties().getUrl();
	}

	public Boolean isActive()
	{
		return getProperties().isActive();
	}

	public Boolean isPinned()
	{
		return getProperties().isPinned();
	}

	public Integer getOpenerTabId()
	{
		return getProperties().getOpenerTabId();
	}

	/**
	 * Each getter reads its key with the field's last value passed as the default, so the JSON
	 * value is preferred and a value read earlier is the fallback.
	 */
	private class CreateTabProperties extends JsonMessageBase
	{
		private String url;
		private Boolean active;
		private Boolean pinned;
		private Integer openerTabId;
		private Integer windowId;
		private Integer index;

		public CreateTabProperties(JSONObject json)
		{
			super(json);
		}

		public Integer getWindowId()
		{
			windowId = super.get("windowId", windowId);
			return windowId;
		}

		public Integer getIndex()
		{
			index = super.get("index", index);
			return index;
		}

		public String getUrl()
		{
			url = super.get("url", url);
			return url;
		}

		public Boolean isActive()
		{
			active = super.get("active", active);
			return active;
		}

		public Boolean isPinned()
		{
			pinned = super.get("pinned", pinned);
			return pinned;
		}

		public Integer getOpenerTabId()
		{
			openerTabId = super.get("openerTabId", openerTabId);
			return openerTabId;
		}
	}
}
