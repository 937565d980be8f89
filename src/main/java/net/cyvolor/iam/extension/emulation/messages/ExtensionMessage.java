package net.cyvolor.iam.extension.emulation.messages;

import net.cyvolor.iam.extension.emulation.messaging.MessageContext;

import org.json.JSONObject;

/**
 * Base for all extension messages; the type is fixed at construction, while IDs live in the JSON
 * and are mirrored in fields.
 */
public abstract class ExtensionMessage extends JsonMessageBase
{
	private MessageContext sender;
	private String toExtensionId;
	private String fromExtensionId;
	private String connectionId;
	private Integer tabId;
	private Integer frameId;

	private final MessageType type;

	/**
	 * Constructs an extension message with the specified message type
	 * @param type The type of the message to send
	 */
	public ExtensionMessage(MessageType type)
	{
		// Outbound messages start empty and get their wire name from the type.
		super(new JSONObject());
		this.type = type;

		super.put("name", type.toString());
	}

	/**
	 * Constructs an extension message with the specified type and the inital contents of the specified JSON object
	 * @param json The inital contents of the message as a JSON object
	 */
	public ExtensionMessage(MessageType type, JSONObject json)
	{
		// Inbound messages keep the received JSON as is; name is not rewritten.
		super(json);
		this.type = type;
	}

	/**
	 * Gets the type of this extension message
	 * @return The Message type of this extension message
	 */
	public MessageType getType()
	{
		return type;
	}

	public void setSender(MessageContext sender)
	{
		this.sender = sender;
	}

	/**
	 * Gets the MessageContext of the sender of the message
	 * @return The MessageContext of the sender of the message
	 */
	public MessageContext getSender()
	{
		return sender;
	}

	/**
	 * Gets the ID of the extension that sent this message
	 * @return The ID of the extension that sent this message
	 */
	public String getFromExtensionId()
	{
		// prefer the JSON value, falling back to the cached one
		fromExtensionId = super.get("fromExtensionId", fromExtensionId);
		return fromExtensionId;
	}

	/**
	 * Gets the ID of the connection that sent the message
	 * @return The ID of the connection that sent the message
	 */
	public String getConnectionId()
	{
		// prefer the JSON value, falling back to the explicitly set one
		connectionId = super.get("connectionId", connectionId);
		return connectionId;
	}

	/**
	 * Writes to both the JSON and the cache so later reads agree.
	 */
	public void setToExtensionId(String toExtensionId)
	{
		super.put("toExtensionId", toExtensionId);
		this.toExtensionId = toExtensionId;
	}

	public void setConnectionId(String connectionId)
	{
		super.put("connectionId", connectionId);
		this.connectionId = connectionId;
	}

	/**
	 * Gets the ID of the extension that should receive this message as its target
	 * @return The ID of the extension that should receive this message as its target or null
	 */
	public String getToExtensionId()
	{
		toExtensionId = super.get("toExtensionId", toExtensionId);
		return toExtensionId;
	}

	/**
	 * Only the JSON is written; the getter picks the value up from there.
	 */
	@SuppressWarnings("boxing")
	public void setTabId(int tabId)
	{
		super.put("tabId", tabId);
	}

	@SuppressWarnings("boxing")
	public Integer getTabId()
	{
		tabId = super.get("tabId", tabId);
		return tabId;
	}

	@SuppressWarnings("boxing")
	public void setFrameId(int frameId)
	{
		super.put("frameId", frameId);
	}

	@SuppressWarnings("boxing")
	public Integer getFrameId()
	{
		frameId = super.get("frameId", frameId);
		return frameId;
	}

	/**
	 * Overwrites the wire name without changing getType().
	 */
	protected void setName(String name)
	{
		super.put("name", name);
	}
}
