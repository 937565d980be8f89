package net.cyvolor.iam.extension.emulation.messages;

import java.util.List;

import org.json.JSONArray;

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

	/**
	 * The language tags are sent as a JSON array string under acceptedLanguagesJson.
	 */
	public void setLanguages(List<String> languages)
	{
		super.put("acceptedLanguagesJson", new JSONArray(languages).toString());
	}
}
