/*
 * Reads and writes session settings as typed keys in the shared preferences that
 * ApplicationManager provides, so it holds no fields and each getter returns the currently stored
 * value. Writers use apply, which updates the in-memory values at once and saves to disk in the
 * background. Unset string keys read as null, unset flags read as false except cachePageData, and
 * sets and maps come back as fresh copies.
 */
package net.cyvolor.iam.state;

import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The session settings. Every value lives in ApplicationManager.getPreferences() (seeded from
 * R.raw.settings), so every instance sees the same values.
 */
public class SessionState {

	/**
	 * Looked up on every call, so ApplicationManager must have its preferences ready before any
	 * method here runs.
	 */
	private SharedPreferences prefs() {
		return ApplicationManager.getInstance().getPreferences();
	}

	private String getString(String key) {
		return prefs().getString(key, null);
	}

	private void put(String key, String value) {
		prefs().edit().putString(key, value).apply();
	}

	private void put(String key, boolean value) {
		prefs().edit().putBoolean(key, value).apply();
	}

	public boolean isHomePageEditable() {
		return prefs().getBoolean("homePageEditable", false);
	}

	public String getHomePage() {
		return getString("homePage");
	}

	public void setHomePage(String homePage) {
		put("homePage", homePage);
	}

	public String getHomeUrl() {
		return getHomePage();
	}

	public String getHomeSuffix() {
		return getString("homeSuffix");
	}

	public String getGateway() {
		return getString("gateway");
	}

	public Boolean getCachePageData() {
		// Defaults to true when unset; the returned Boolean is boxed from a primitive, so it is
		// never null.
		return prefs().getBoolean("cachePageData", true);
	}

	public void setCachePageData(Boolean cachePageData) {
		put("cachePageData", cachePageData);
	}

	public boolean isCacheEnabled() {
		return getCachePageData();
	}

	public String getFeedbackUrl() {
		return getString("feedbackUrl");
	}

	public boolean isActive() {
		return prefs().getBoolean("loggedIn", false);
	}

	public boolean isLoggedIn() {
		return isActive();
	}

	public void updateActive(boolean active) {
		put("loggedIn", active);
	}

	/** Configured once the extension has handed over its communications key. */
	public boolean isConfigured() {
		return prefs().getBoolean("hasCommunicationsKey", false);
	}

	public void setHasCommunicationsKey(boolean hasKey) {
		put("hasCommunicationsKey", hasKey);
	}

	public String getDashboardUrl() {
		return getString("dashboardUrl");
	}

	public String getDefaultUrl() {
		return getString("defaultUrl");
	}

	public String getLoginUrl() {
		return getString("loginUrl");
	}

	public String getForcedLoginUrl() {
		return getString("forcedLoginUrl");
	}

	/** The page opened after logout: the forced login URL when one is set, else the login URL. */
	public boolean hasForcedLoginUrl() {
		// True only for a stored value that is neither null nor empty.
		return !TextUtils.isEmpty(getForcedLoginUrl());
	}

	public String getAccountName() {
		return getString("accountName");
	}

	public String getAccessToken() {
		return getString("accessToken");
	}

	public boolean isDebugMode() {
		return prefs().getBoolean("debug", false);
	}

	public String getAppId() {
		return getString("appId");
	}

	public int getPriorityLimit() {
		// 0 when unset.
		return prefs().getInt("priorityLimit", 0);
	}

	public int getTimeoutSeconds() {
		// 30 unless a value is stored.
		return prefs().getInt("timeout", 30);
	}

	public String getExtensionStoreUrl() {
		// A stored value overrides the built-in default.
		return prefs().getString("extensionStoreUrl", "https://clients2.google.com/service/update2/crx");
	}

	public void setExtensionVersion(String version) {
		put("extensionVersion", version);
	}

	public void setInstalled(boolean installed) {
		put("installed", installed);
	}

	public void setCamServer(String camServer) {
		put("camServer", camServer);
	}

	public void setCamServerAuth(String camServerAuth) {
		put("camServerAuth", camServerAuth);
	}

	public void setMyCloudPortal(String myCloudPortal) {
		put("myCloudPortal", myCloudPortal);
	}

	/** A mutable copy, empty when nothing is stored. */
	public Set<String> getStringSet(String key) {
		// Copies the stored set, because the set the preferences return must not be modified by
		// callers.
		return new HashSet<String>(prefs().getStringSet(key, new HashSet<String>()));
	}

	public void putStringSet(String key, Set<String> values) {
		// The set is copied, so later changes to the caller's set do not reach the stored value.
		prefs().edit().putStringSet(key, new HashSet<String>(values)).apply();
	}

	/** Stored as JSON text; never null. */
	public Map<String, String> getMap(String key) {
		Map<String, String> map = new HashMap<String, String>();
		String json = getString(key);
		if (json != null) {
			try {
				JSONObject o = new JSONObject(json);
				for (Iterator<String> it = o.keys(); it.hasNext();) {
					String k = it.next();
					// getString turns non-string values into text, so the number 5 comes back as
					// "5".
					map.put(k, o.getString(k));
				}
			} catch (JSONException e) {
				// Unreadable JSON is logged, and any keys read before the failure are still
				// returned, so the map can be partial.
				android.util.Log.e("SessionState", "Unreadable map " + key, e);
			}
		}
		return map;
	}

	public void putMap(String key, Map<String, String> map) {
		// Replaces the whole stored value with the map's JSON text, which getMap parses back.
		put(key, new JSONObject(map).toString());
	}
}
