/*
 * Reads the view id, the main-frame flag (key isMainFrame) and the URL of a REGISTER_FRAME message
 * straight from the received JSON. Each getter keeps the last value it read as its fallback.
 */
package net.cyvolor.iam.extension.emulation.messages;

import org.json.JSONObject;

public class RegisterFrameMessage extends ExtensionMessage
{
	private String viewId;
	private Boolean mainFrame;
	private String url;

	public RegisterFrameMessage(JSONObject json)
	{
		super(MessageType.REGISTER_FRAME, json);
	}

	public String getViewId()
	{
		viewId = super.get("viewId", viewId);
		return viewId;
	}

	public boolean isMainFrame()
	{
		mainFrame = super.get("isMainFrame", mainFrame);
		return mainFrame;
	}

	public String getUrl()
	{
		url = super.get("url", url);
		return url;
	}
}
