/*
 * Reads the tab changes of an UPDATE_TAB message, which arrive as a JSON string under
 * updateTabJson. That string is parsed on first use into a private UpdateTabProperties and cached,
 * and the public getters delegate to it. The tab id may sit either on the message itself or inside
 * the update string.
 */
package net.cyvolor.iam.extension.emulation.messages;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateTabMessage extends ExtensionMessage
{
	private UpdateTabProperties properties;

	public UpdateTabMessage(JSONObject json)
	{
		super(MessageType.UPDATE_TAB, json);
	}

	private UpdateTabProperties getProperties()
	{
		if (properties == null)
		{
			String propertiesJson = super.get("updateTabJson", null);
			// An absent string or a JSONException leaves properties null, so later calls try
			// again.
			if (propertiesJson != null)
			{
				try
				{
					properties = new UpdateTabProperties(new JSONObject(propertiesJson));
				}
				catch (JSONException e)
				{
					// do nothing
				}
			}
		}
		return properties;
	}

	public String getUrl()
	{
		return getProperties().getUrl();
	}

	public Boolean isActive()
	{
		return getProperties().isActive();
	}

	public Boolean isHighlighted()
	{
		return getProperties().isHighlighted();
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
	 * The top-level tabId is preferred, and the nested one is used only when it is null. For
	 * example, no top-level tabId and an updateTabJson of {"tabId":7} gives 7.
	 */
	@Override
	public Integer getTabId()
	{
		Integer tabId = super.getTabId();
		if (tabId == null)
		{
			UpdateTabProperties tabProperties = getProperties();
			// Covers the case where updateTabJson was absent or unparsable, in which case the
			// result stays null.
			if (tabProperties != null)
			{
				tabId = tabProperties.getTabId();
			}
		}
		return tabId;
	}

	private class UpdateTabProperties extends JsonMessageBase
	{
		private String url;
		private Boolean active;
		private Boolean highlighted;
		private Boolean pinned;
		private Integer openerTabId;
		private Integer tabId;

		public UpdateTabProperties(JSONObject json)
		{
			super(json);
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

		public Boolean isHighlighted()
		{
			highlighted = super.get("highlighted", highlighted);
			return highlighted;
		}

		public Boolean isPinned()
		{
			pinned = super.get("pinned", pinned);
			return pinned;
		}

		@SuppressWarnings("boxing")
		public Integer getOpenerTabId()
		{
			openerTabId = super.get("openerTabId", openerTabId);
			return openerTabId;
		}

		@SuppressWarnings("boxing")
		public Integer getTabId()
		{
			tabId = super.get("tabId", tabId);
			return tabId;
		}
	}
}
