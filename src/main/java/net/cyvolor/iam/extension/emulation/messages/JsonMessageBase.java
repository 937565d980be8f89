/*
 * Wraps a JSONObject and routes reads and writes through a JsonHelper. Subclasses build typed
 * getters and setters on put, get and getAs. toJson returns the wrapped object itself, so later
 * puts show in it.
 */
package net.cyvolor.iam.extension.emulation.messages;

import net.cyvolor.iam.data.JsonHelper;

import org.json.JSONObject;

public class JsonMessageBase
{
	private final JsonHelper accessor = new JsonHelper();

	private JSONObject json;

	public JsonMessageBase(JSONObject json)
	{
		this.json = json;
	}

	public JSONObject toJson()
	{
		return json;
	}

	protected void put(String key, Object value)
	{
		accessor.putValue(json, key, value);
	}

	protected <T> T get(String key, T defaultValue)
	{
		return accessor.getValue(json, key, defaultValue);
	}

	protected <T> T getAs(String key, T defaultValue, Class<T> type)
	{
		return accessor.getTypedValue(json, key, defaultValue, type);
	}
}
