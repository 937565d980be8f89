/*
 * Maps each message kind used by the extension emulation to the string name it carries in
 * messages, and back again. The constructor stores that name, toString returns it, and
 * fromWireName finds a constant by comparing the incoming name with toString of each constant in
 * turn. Both directions therefore depend on the same field.
 */
package net.cyvolor.iam.extension.emulation.messages;

public enum MessageType {

	/**
	 * Wire names must stay unique because fromWireName returns the first match in declaration
	 * order, so a duplicate would hide every later constant from lookup. Dotted names such as
	 * trustedDomain.setTrustedDomains or cookies.getAll match only as the whole string.
	 */
	REGISTER_FRAME("registerFrame"), FRAME_INFO("frameInfo"), GET_ACCEPTED_LANGUAGES("getAcceptedLanguages"), ACCEPTED_LANGUAGES(
			"acceptedLanguages"), CONNECT("connect"), CONNECT_EXTERNAL("connectExternal"), GET_TAB_INFO("getTabInfo"), TAB_INFO(
			"tabInfo"), DISCONNECT("disconnect"), MESSAGE("message"), REQUEST("request"), RESPONSE("response"), ERROR("error"), QUERY_TAB_RESULT(
			"queryTabResult"), QUERY_TAB("queryTab"), REMOVE_TAB("removeTab"), UPDATE_TAB_RESULT("updateTabResult"), UPDATE_TAB(
			"updateTab"), CREATE_TAB("createTab"), CAPTURE_VISIBLE_TAB("captureVisibleTab"), VISIBLE_TAB_DATA_URL(
			"visibleTabDataUrl"), INSERT_CSS("insertCSS"), EXECUTE_SCRIPT("executeScript"), REGISTER_EXTENSION(
			"registerExtension"), BACKGROUND_CHROME_APIS_COMPLETE("backgroundChromeAPIsComplete"), DOWNLOAD_DATA(
			"downloadData"), TRUSTED_DOMAIN_GET_TRUSTED_DOMAIN_DETAILS("trustedDomain.getTrustedDomainDetails"), TRUSTED_DOMAIN_TRUSTED_DOMAIN_DETAILS(
			"trustedDomain.trustedDomainDetails"), TRUSTED_DOMAIN_SET_TRUSTED_DOMAINS("trustedDomain.setTrustedDomains"), TRUSTED_DOMAIN_TRUSTED_DOMAINS_SET(
			"trustedDomain.trustedDomainsSet"), TRUSTED_DOMAIN_INSTALL_EXTENSION("trustedDomain.installExtension"), TRUSTED_DOMAIN_EXTENSION_INSTALLED(
			"trustedDomain.extensionInstalled"), EXTENSION_INFO("extensionInfo"), GET_STORAGE("getStorage"), STORAGE(
			"storage"), GET_STORAGE_BYTES_IN_USE("getStorageBytesInUse"), STORAGE_BYTES_IN_USE("storageBytesInUse"), SET_STORAGE(
			"setStorage"), STORAGE_SET("storageSet"), REMOVE_STORAGE("removeStorage"), STORAGE_REMOVED("storageRemoved"), CLEAR_STORAGE(
			"clearStorage"), STORAGE_CLEARED("storageCleared"), STORAGE_CHANGED("storageChanged"), GET_EXTENSION_VIEWS(
			"getExtensionViews"), EXTENSION_VIEWS("extensionViews"), WEB_NAVIGATION_ON_DOM_CONTENT_LOADED(
			"webNavigation.onDOMContentLoaded"), WEB_NAVIGATION_ON_COMPLETED("webNavigation.onCompleted"), WEB_NAVIGATION_ON_COMMITTED(
			"webNavigation.onCommitted"), COOKIES_GET_ALL("cookies.getAll"), COOKIES_GET_ALL_RESULTS(
			"cookies.getAllResults"), COOKIES_REMOVE("cookies.remove"), COOKIES_REMOVE_RESULTS("cookies.removeResults"), COOKIES_SET(
			"cookies.set"), COOKIES_INFO("cookies.info");

	/**
	 * The name sent and received in messages; toString returns this instead of the constant name.
	 */
	private final String wireName;

	private MessageType(String wireName) {
		this.wireName = wireName;
	}

	@Override
	public String toString() {
		return wireName;
	}

	/**
	 * Linear scan over values(), which allocates a fresh array on every call. Matching is exact
	 * and case-sensitive, so "cookies.getAll" yields COOKIES_GET_ALL while "Cookies.getAll" finds
	 * nothing.
	 */
	public static MessageType fromWireName(String wireName) {
		for (MessageType messageType : MessageType.values()) {
			if (messageType.toString().equals(wireName))
				return messageType;
		}
		// Reached for any unknown name and for null input, since equals(null) is false for every
		// constant; callers must handle this null.
		return null;
	}

}
