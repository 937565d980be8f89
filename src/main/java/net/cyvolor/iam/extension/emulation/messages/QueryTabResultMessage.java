/*
 * Builds an outgoing queryTabResult reply. Each TabDetails is serialized in list order, and the
 * array is stored as one JSON string.
 */
package net.cyvolor.iam.extension.emulation.messages;

import java.util.List;

import net.cyvolor.iam.extension.emulation.messaging.messages.details.TabDetails;

import org.json.JSONArray;

public class QueryTabResultMessage extends ExtensionMessage {

	public QueryTabResultMessage() {
		super(MessageType.QUERY_TAB_RESULT);
	}

	public void setResults(List<TabDetails> tabs) {
		JSONArray jsonArray = new JSONArray();
		for (TabDetails tab : tabs)
			jsonArray.put(tab.toJson());
		// Stored as text, not as a nested array; an empty list stores "[]".
		super.put("queryTabResultJson", jsonArray.toString());
	}
}
