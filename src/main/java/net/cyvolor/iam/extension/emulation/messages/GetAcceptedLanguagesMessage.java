/*
 * Wraps received JSON as a GET_ACCEPTED_LANGUAGES request with no accessors of its own.
 */
package net.cyvolor.iam.extension.emulation.messages;

import org.json.JSONObject;

public class GetAcceptedLanguagesMessage extends ExtensionMessage
{
	public GetAcceptedLanguagesMessage(JSONObject json)
	{
		super(MessageType.GET_ACCEPTED_LANGUAGES, json);
	}
}
