package net.cyvolor.iam.extension.emulation.messages;

/**
 * Reply carrying the accepted-languages result; built outbound, so it starts from an empty JSON
 * body.
 */
public class AcceptedLanguagesMessage extends ExtensionMessage
{
	public AcceptedLanguagesMessage()
	{
		super(MessageType.ACCEPTED_LANGUAGES);
	}
}
