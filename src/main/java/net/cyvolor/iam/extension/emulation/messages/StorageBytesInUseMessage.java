/*
 * Outgoing STORAGE_BYTES_IN_USE reply carrying one integer count under bytesInUse, boxed for the
 * JSON put.
 */
package net.cyvolor.iam.extension.emulation.messages;

public class StorageBytesInUseMessage extends ExtensionMessage
{
	public StorageBytesInUseMessage()
	{
		super(MessageType.STORAGE_BYTES_IN_USE);
	}

	@SuppressWarnings("boxing")
	public void setBytesInUse(int bytesInUse)
	{
		super.put("bytesInUse", bytesInUse);
	}
}
