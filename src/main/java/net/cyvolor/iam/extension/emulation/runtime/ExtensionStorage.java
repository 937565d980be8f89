/*
 * A flat string store for one chrome.storage area. Keys are held as "<extensionId>.<key>" in one
 * map, and the full map is written to session state under "chrome.storage.<area>" after each
 * change. The constructor loads the saved map. put, remove and clear change the map and then write
 * it back. put also hands the bare key to applySetting, which updates session or application
 * state. Every method locks one static object, so all instances wait on each other.
 */
package net.cyvolor.iam.extension.emulation.runtime;

import android.util.Log;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.cyvolor.iam.extension.emulation.messaging.messages.details.StorageArea;
import net.cyvolor.iam.state.ApplicationManager;
import net.cyvolor.iam.state.SessionState;

public class ExtensionStorage {
    private static final String TAG = ExtensionStorage.class.getName();
    /**
     * The lock is static, so calls on different storage areas also wait on each other.
     */
    private static final Object lock = new Object();
    private final ConcurrentHashMap<String, String> storage = new ConcurrentHashMap<String, String>();
    private final SessionState state;
    private final String storageKey;
    public ExtensionStorage(SessionState state,
            StorageArea storageArea) {
        super();

        synchronized (lock) {
            this.state = state;
            // If the area's toString is "local", the key is "chrome.storage.local".
            storageKey = "chrome.storage." + storageArea.toString();

            storage.putAll(state.getMap(storageKey));
        }
    }

    public Map<String, String> getByPrefix(String prefix) {
        synchronized (lock) {
            Map<String, String> results = new ConcurrentHashMap<String, String>();

            for (String key : storage.keySet()) {
                // Prefix "abc" matches "abc.color" and returns it as "color", but it does not
                // match "abcd.color".
                if (key.startsWith(prefix + ".")) {
                    results.put(key.replaceFirst(prefix + ".", ""), storage.get(key));
                }
            }

            return results;
        }
    }

    public String get(String extensionId, String key) {
        synchronized (lock) {
            // A null or empty ID falls back to "shared", so get(null, "k") reads "shared.k".
            if (extensionId == null || "".equals(extensionId))
                extensionId = "shared";

            return storage.get(extensionId + "." + key);
        }
    }

    public void put(String extensionId, String key, String value) {
        synchronized (lock) {
            if (extensionId == null || "".equals(extensionId)) {
                extensionId = "shared";
                Log.i(TAG, "Extension ID not set; storage will be shared");
            }
            storage.put(extensionId + "." + key, value);
            // This passes a read-only view of the live map, not a copy.
            state.putMap(storageKey, Collections.unmodifiableMap(storage));

            // applySetting gets the key without the extension prefix, so a write of "installed"
            // from any extension, or from shared storage, changes the state.
            applySetting(key, value);
        }
    }

    /**
     * Removes one key and returns its old value; the session state is written as in put.
     */
    public String remove(String extensionId, String key) {
        synchronized (lock) {
            if (extensionId == null || "".equals(extensionId))
                extensionId = "shared";

            String oldValue = storage.remove(extensionId + "." + key);
            state.putMap(storageKey, Collections.unmodifiableMap(storage));
            return oldValue;
        }
    }

    /**
     * Removes all keys of the extension and returns them with their old values; the session
     * state is written once.
     */
    public Map<String, String> clear(String extensionId) {
        synchronized (lock) {
            // Unlike get and put, this does not map a null or empty ID to "shared". The nested
            // call locks again, which is allowed because Java monitors are reentrant.
            Map<String, String> removed = getByPrefix(extensionId);
            for (String key : removed.keySet()) {
                // getByPrefix returns keys without their prefix, so the full key is rebuilt before
                // removal.
                storage.remove(extensionId + "." + key);
            }
            state.putMap(storageKey, Collections.unmodifiableMap(storage));
            return removed;
        }
    }

    protected void applySetting(String key, String value) {
        switch (key) {
            case "extension.communicationsKey":
                // The value is ignored, so any write to this key sets the flag to true.
                state.setHasCommunicationsKey(true);
                break;
            case "extension.version":
                state.setExtensionVersion(stripQuotes(value));
                break;
            case "installed":
                // The comparison ignores case, and any value other than "true" sets installed to
                // false.
                if (value.equalsIgnoreCase("true"))
                    state.setInstalled(true);
                else
                    state.setInstalled(false);

                break;
            case "loggedIn":
                // Only the first argument follows the value; the second is true in both branches.
                if (value.equalsIgnoreCase("true"))
                    ApplicationManager.getInstance().updateActiveState(true, true);
                else
                    ApplicationManager.getInstance().updateActiveState(false, true);
                break;
            case "extension.camServer":
                state.setCamServer(stripQuotes(value));
                break;
            case "extension.camServerAuth":
                state.setCamServerAuth(stripQuotes(value));
                break;
            case "extension.myCloudPortal":
                state.setMyCloudPortal(stripQuotes(value));
                break;

            default:
                break;
        }
    }

    private String stripQuotes(String str) {
        // This removes every double quote, not only outer ones: "\"a\"b\"" becomes "ab".
        if (str.contains("\"")) {
            return str.replace("\"", "");
        }

        return str;
    }
}
