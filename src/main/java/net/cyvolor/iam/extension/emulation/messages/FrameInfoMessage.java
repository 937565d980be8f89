/*
 * Builds an outgoing FRAME_INFO message describing the extensions that apply to a frame. Callers
 * assemble a tree from the bottom up. ScriptSource entries (url, code) go into a ContentScriptInfo
 * together with an origin and a content security policy. That script and a CSS string form a
 * ScriptInjection. Two injections plus an instance id, a name and install details form an
 * ExtensionInstance, and setExtensions gathers the instances under extensions. Each builder starts
 * from an empty JSONObject and nests its children through toJson.
 */
package net.cyvolor.iam.extension.emulation.messages;

import java.util.List;

import net.cyvolor.iam.extension.emulation.messaging.messages.details.RuntimeInstallDetails;

import org.json.JSONArray;
import org.json.JSONObject;

public class FrameInfoMessage extends ExtensionMessage
{
	public FrameInfoMessage()
	{
		super(MessageType.FRAME_INFO);
	}

	public void setExtensions(List<ExtensionInstance> extensions)
	{
		JSONArray array = new JSONArray();
		for (ExtensionInstance extension : extensions)
		{
			array.put(extension.toJson());
		}
		// Stored as a JSONArray object, unlike the string-encoded arrays of the extension views
		// and storage replies.
		super.put("extensions", array);
	}

	public static class ExtensionInstance extends JsonMessageBase
	{
		public ExtensionInstance()
		{
			super(new JSONObject());
		}

		public void setInstanceId(int instanceId)
		{
			super.put("instanceId", Integer.valueOf(instanceId));
		}

		public void setName(String name)
		{
			super.put("name", name);
		}

		/**
		 * The install details go in as a JSON string, while the document start and end injections
		 * below nest as objects.
		 */
		public void setInfo(RuntimeInstallDetails info)
		{
			super.put("info", info.toJson().toString());
		}

		public void setDocumentStart(ScriptInjection documentStart)
		{
			super.put("documentStart", documentStart.toJson());
		}

		public void setDocumentEnd(ScriptInjection documentEnd)
		{
			super.put("documentEnd", documentEnd.toJson());
		}
	}

	public static class ScriptInjection extends JsonMessageBase
	{
		public ScriptInjection()
		{
			super(new JSONObject());
		}

		public void setCss(String css)
		{
			super.put("css", css);
		}

		public void setScript(ContentScriptInfo script)
		{
			super.put("script", script.toJson());
		}
	}

	public static class ContentScriptInfo extends JsonMessageBase
	{
		public ContentScriptInfo()
		{
			super(new JSONObject());
		}

		public void setScriptSources(List<ScriptSource> sources)
		{
			JSONArray array = new JSONArray();
			for (ScriptSource source : sources)
			{
				array.put(source.toJson());
			}
			super.put("scriptSources", array);
		}

		public void setOrigin(String origin)
		{
			super.put("origin", origin);
		}

		public void setContentSecurityPolicy(String contentSecurityPolicy)
		{
			super.put("contentSecurityPolicy", contentSecurityPolicy);
		}
	}

	public static class ScriptSource extends JsonMessageBase
	{
		public ScriptSource()
		{
			super(new JSONObject());
		}

		public void setUrl(String url)
		{
			super.put("url", url);
		}

		public void setCode(String code)
		{
			super.put("code", code);
		}
	}
}
