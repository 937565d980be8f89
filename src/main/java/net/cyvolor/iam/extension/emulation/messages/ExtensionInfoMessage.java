/*
 * Outgoing EXTENSION_INFO message. setInfo stores the install details as a JSON string under info,
 * not as a nested object.
 */
package net.cyvolor.iam.extension.emulation.messages;

import net.cyvolor.iam.extension.emulation.messaging.messages.details.RuntimeInstallDetails;

public class ExtensionInfoMessage extends ExtensionMessage
{
	public ExtensionInfoMessage()
	{
		super(MessageType.EXTENSION_INFO);
	}

	public void setInfo(RuntimeInstallDetails info)
	{
		super.put("info", info.toJson().toString());
	}
}
