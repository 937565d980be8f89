package net.cyvolor.iam.extension.emulation.messages;

/**
 * Notification that storage changed; starts from an empty body.
 */
public class StorageChangedMessage extends ExtensionMessage
{
	public StorageChangedMessage()
	{
		super(MessageType.STORAGE_CHANGED);
	}
}
