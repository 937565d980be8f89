/*
 * Outgoing STORAGE_CLEARED reply carrying only its name.
 */
package net.cyvolor.iam.extension.emulation.messages;

public class StorageClearedMessage extends ExtensionMessage
{
	public StorageClearedMessage()
	{
		super(MessageType.STORAGE_CLEARED);
	}
}
