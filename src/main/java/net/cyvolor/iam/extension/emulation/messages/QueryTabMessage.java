/*
 * Reads an incoming queryTab message whose tab query criteria arrive as a JSON string nested under
 * the message's queryTabJson key. Each public getter first calls parseQueryInfo, which turns that
 * string into an inner QueryInfo and keeps it for later calls. The getter then delegates to the
 * matching QueryInfo getter. Whenever no criteria could be parsed, the getter returns null without
 * touching QueryInfo, so callers must accept null from every getter.
 */
package net.cyvolor.iam.extension.emulation.messages;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryTabMessage extends ExtensionMessage {

	/**
	 * Cached criteria for this message instance; stays null until a parse succeeds.
	 */
	private QueryInfo queryInfo;

	public QueryTabMessage(JSONObject json) {
		super(MessageType.QUERY_TAB, json);
	}

	/**
	 * Parses the nested JSON carried as a string under queryTabJson once, then caches it. A
	 * missing key or malformed JSON leaves queryInfo null, and the parse is retried on the next
	 * call.
	 */
	private QueryInfo parseQueryInfo() {
		if (queryInfo == null) {
			// null is passed as the second argument to get, and the check below skips parsing
			// whenever null comes back.
			String json = super.get("queryTabJson", null);
			if (json != null) {
				try {
					// Only this assignment fills the cache, so later calls reuse the same
					// QueryInfo and its already-read fields.
					queryInfo = new QueryInfo(new JSONObject(json));
				} catch (JSONException e) {
				}
			}
		}
		return queryInfo;
	}

	public Boolean isActive() {
		// Boolean rather than boolean is returned so the null from an unparsed message reaches the
		// caller without unboxing.
		QueryInfo queryInfo = parseQueryInfo();
		return queryInfo == null ? null : queryInfo.getActive();
	}

	public Boolean isPinned() {
		QueryInfo queryInfo = parseQueryInfo();
		return queryInfo == null ? null : queryInfo.getPinned();
	}

	public Boolean isHighlighted() {
		QueryInfo queryInfo = parseQueryInfo();
		return queryInfo == null ? null : queryInfo.getHighlighted();
	}

	public Boolean isCurrentWindow() {
		QueryInfo queryInfo = parseQueryInfo();
		return queryInfo == null ? null : queryInfo.getCurrentWindow();
	}

	public Boolean isLastFocusedWindow() {
		QueryInfo queryInfo = parseQueryInfo();
		return queryInfo == null ? null : queryInfo.getLastFocusedWindow();
	}

	public String getStatus() {
		QueryInfo queryInfo = parseQueryInfo();
		return queryInfo == null ? null : queryInfo.getStatus();
	}

	public String getTitle() {
		QueryInfo queryInfo = parseQueryInfo();
		return queryInfo == null ? null : queryInfo.getTitle();
	}

	public String getUrl() {
		QueryInfo queryInfo = parseQueryInfo();
		return queryInfo == null ? null : queryInfo.getUrl();
	}

	/**
	 * windowId and index come back boxed as Integer, so null passes through to the caller in the
	 * same way.
	 */
	public Integer getWindowId() {
		QueryInfo queryInfo = parseQueryInfo();
		return queryInfo == null ? null : queryInfo.getWindowId();
	}

	public String getWindowType() {
		QueryInfo queryInfo = parseQueryInfo();
		return queryInfo == null ? null : queryInfo.getWindowType();
	}

	public Integer getIndex() {
		QueryInfo queryInfo = parseQueryInfo();
		return queryInfo == null ? null : queryInfo.getIndex();
	}

	/**
	 * Inner (non-static) wrapper over the parsed criteria object. Each getter passes its field's
	 * current value as the second argument to get and stores the result back in that field, so the
	 * key is looked up again on every call.
	 */
	private class QueryInfo extends JsonMessageBase {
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
		/**
		 * Besides the keys listed above, windowType and index are also read from the criteria.
		 */
		private String windowType;
		private Integer index;

		public QueryInfo(JSONObject json) {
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
