/*
 * Outgoing STORAGE_REMOVED reply carrying only its name.
 */
package net.cyvolor.iam.extension.emulation.messages;

public class StorageRemovedMessage extends ExtensionMessage
{
	public StorageRemovedMessage()
	{
		super(MessageType.STORAGE_REMOVED);
	}
}
