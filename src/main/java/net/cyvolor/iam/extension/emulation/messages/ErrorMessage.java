package net.cyvolor.iam.extension.emulation.messages;

import org.json.JSONObject;

/**
 * Outbound error reply; the factory renames it per failed type.
 */
public class ErrorMessage extends ExtensionMessage
{
	public ErrorMessage()
	{
		super(MessageType.ERROR);
	}

	/**
	 * Inbound error relayed from a page; the received JSON is kept as the message body.
	 */
	public ErrorMessage(JSONObject json)
	{
		super(MessageType.ERROR, json);
	}

	/**
	 * Widens the protected setter to public so callers can set a specific error name.
	 */
	@Override
	public void setName(String name)
	{
		super.setName(name);
	}

	public void setErrorMessage(String errorMessage)
	{
		super.put("errorMessage", errorMessage);
	}
}
