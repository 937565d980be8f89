/*
 * Outgoing TAB_INFO reply. setTabInfo stores the tab details as a JSON string under tabInfoJson.
 */
package net.cyvolor.iam.extension.emulation.messages;

import net.cyvolor.iam.extension.emulation.messaging.messages.details.TabDetails;

public class TabInfoMessage extends ExtensionMessage
{
	public TabInfoMessage()
	{
		super(MessageType.TAB_INFO);
	}

	public void setTabInfo(TabDetails tabDetails)
	{
		super.put("tabInfoJson", tabDetails.toJson().toString());
	}
}
