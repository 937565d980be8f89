/*
 * Outgoing VISIBLE_TAB_DATA_URL reply that carries a data URL string under dataUrl.
 */
package net.cyvolor.iam.extension.emulation.messages;

public class VisibleTabDataUrlMessage extends ExtensionMessage
{
	public VisibleTabDataUrlMessage()
	{
		super(MessageType.VISIBLE_TAB_DATA_URL);
	}

	public void setDataUrl(String dataUrl)
	{
		super.put("dataUrl", dataUrl);
	}
}
