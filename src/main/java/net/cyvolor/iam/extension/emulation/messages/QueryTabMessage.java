package net.cyvolor.iam.extension.emulation.messages;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryTabMessage extends ExtensionMessage {

	private TabInfo tabInfo;

	public QueryTabMessage(JSONObject json) {
		super(MessageType.QUERY_TAB, json);
	}

	/**
	 * Parses the nested JSON carried as a string under queryTabJson once, then caches it. A
	 * missing key or malformed JSON leaves tabInfo null, and the parse is retried on the next
	 * call.
	 */
	private TabInfo parseTabInfo() {
		if (tabInfo == null) {
			String json = super.get("queryTabJson", null);
			if (json != null) {
				try {
					tabInfo = new TabInfo(new JSONObject(json));
				} catch (JSONException e) {
				}
			}
		}
		return tabInfo;
	}

	/**
	 * Like every accessor below, this yields null when the query JSON is absent or unparsable, as
	 * well as when the field itself is missing.
	 */
	public Boolean isActive() {
		TabInfo tabInfo = parseTabInfo();
		return tabInfo == null ? null : tabInfo.getActive();
	}

	public Boolean isPinned() {
		TabInfo tabInfo = parseTabInfo();
		return tabInfo == null ? null : tabInfo.getPinned();
	}

	public Boolean isHighlighted() {
		TabInfo tabInfo = parseTabInfo();
		return tabInfo == null ? null : tabInfo.getHighlighted();
	}

	public Boolean isCurrentWindow() {
		TabInfo tabInfo = parseTabInfo();
		return tabInfo == null ? null : tabInfo.getCurrentWindow();
	}

	public Boolean isLastFocusedWindow() {
		TabInfo tabInfo = parseTabInfo();
		return tabInfo == null ? null : tabInfo.getLastFocusedWindow();
	}

	public String getStatus() {
		TabInfo tabInfo = parseTabInfo();
		return tabInfo == null ? null : tabInfo.getStatus();
	}

	public String getTitle() {
		TabInfo tabInfo = parseTabInfo();
		return tabInfo == null ? null : tabInfo.getTitle();
	}

	public String getUrl() {
		TabInfo tabInfo = parseTabInfo();
		return tabInfo == null ? null : tabInfo.getUrl();
	}

	public Integer getWindowId() {
		TabInfo tabInfo = parseTabInfo();
		return tabInfo == null ? null : tabInfo.getWindowId();
	}

	public String getWindowType() {
		TabInfo tabInfo = parseTabInfo();
		return tabInfo == null ? null : tabInfo.getWindowType();
	}

	public Integer getIndex() {
		TabInfo tabInfo = parseTabInfo();
		return tabInfo == null ? null : tabInfo.getIndex();
	}

	/**
	 * Query criteria from the tab query. Each field starts null and is cached after its first
	 * read, with the current value passed as the fallback for a missing key.
	 */
	private class TabInfo extends JsonMessageBase {
		// active, pinned, highlighted, currentWindow, lastFocusedWindow, status,
		// title, url, windowId
		private Boolean active;
		private Boolean pinned;
		private Boolean highlighted;
		private Boolean currentWindow;
		private Boolean lastFocusedWindow;
		private String status;
		private String title;
		private String url;
		private Integer windowId;
		private String windowType;
		private Integer index;

		public TabInfo(JSONObject json) {
			super(json);
		}

		public Boolean getActive() {
			this.active = super.get("active", this.active);
			return this.active;
		}

		public Boolean getPinned() {
			this.pinned = super.get("pinned", this.pinned);
			return this.pinned;
		}

		public Boolean getHighlighted() {
			this.highlighted = super.get("highlighted", this.highlighted);
			return this.highlighted;
		}

		public Boolean getCurrentWindow() {
			this.currentWindow = super.get("currentWindow", this.currentWindow);
			return this.currentWindow;
		}

		public Boolean getLastFocusedWindow() {
			this.lastFocusedWindow = super.get("lastFocusedWindow", this.lastFocusedWindow);
			return this.lastFocusedWindow;
		}

		public String getStatus() {
			this.status = super.get("status", this.status);
			return this.status;
		}

		public String getTitle() {
			this.title = super.get("title", this.title);
			return this.title;
		}

		public String getUrl() {
			this.url = super.get("url", this.url);
			return this.url;
		}

		public Integer getWindowId() {
			this.windowId = super.get("windowId", this.windowId);
			return this.windowId;
		}

		public String getWindowType() {
			this.windowType = super.get("windowType", this.windowType);
			return windowType;
		}

		public Integer getIndex() {
			this.index = super.get("index", this.index);
			return index;
		}

	}
}
