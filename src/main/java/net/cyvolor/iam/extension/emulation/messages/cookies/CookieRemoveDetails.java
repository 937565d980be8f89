/*
 * Wraps the details of a cookie removal and reads them by key. CookiesRemoveMessage builds it from
 * the incoming cookiesRemoveJson, and CookiesRemoveResultMessage sends it back out through toJson.
 */
package net.cyvolor.iam.extension.emulation.messages.cookies;

import net.cyvolor.iam.extension.emulation.messages.JsonMessageBase;

import org.json.JSONObject;

public class CookieRemoveDetails extends JsonMessageBase {

	private String url;
	private String name;
	private Integer storeId = null;

	public CookieRemoveDetails(JSONObject json) {
		super(json);
	}

	public String getUrl() {
		url = super.get("url", url);
		return url;
	}

	public String getName() {
		name = super.get("name", name);
		return name;
	}

}
