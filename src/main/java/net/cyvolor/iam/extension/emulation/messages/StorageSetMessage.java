/*
 * Outgoing STORAGE_SET reply carrying only its name.
 */
package net.cyvolor.iam.extension.emulation.messages;

public class StorageSetMessage extends ExtensionMessage
{
	public StorageSetMessage()
	{
		super(MessageType.STORAGE_SET);
	}
}
