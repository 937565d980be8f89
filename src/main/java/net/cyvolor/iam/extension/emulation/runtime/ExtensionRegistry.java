/*
 * Keeps an in-memory map from extension ID to the extension's info and its background page (which
 * may be null), and mirrors the map into session state as a string set. Each register call
 * rewrites the whole set through persist. restore reads the set back, reloads each extension's CRX
 * file from the app files directory, rebuilds its background page from the saved state and
 * registers it again.
 */
package net.cyvolor.iam.extension.emulation.runtime;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Provider;

import net.cyvolor.iam.tab.TabView;
import net.cyvolor.iam.crx.CrxFile;
import net.cyvolor.iam.crx.ExtensionInfo;
import net.cyvolor.iam.crx.ExtensionInfoFactory;
import net.cyvolor.iam.state.ApplicationManager;
import net.cyvolor.iam.state.SessionState;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;

public class ExtensionRegistry {
	/**
	 * TAG is both the log tag and the session-state key for the saved set, so renaming the class
	 * changes the key and leaves earlier saved data unread.
	 */
	private final String TAG = ExtensionRegistry.class.getName(); 
    static class Entry {
        private ExtensionInfo extension;
        private TabView backgroundPage;

        public Entry() {
        }

        public Entry(ExtensionInfo extension, TabView backgroundPage) {
            this.extension = extension;
            this.backgroundPage = backgroundPage;
        }

        public ExtensionInfo getExtension() {
            return extension;
        }

        public TabView getBackgroundPage() {
            return backgroundPage;
        }
    }

    private final Map<String, Entry> extensions = new HashMap<String, Entry>();
    private final Provider<TabView> backgroundPageProvider;
    private final ExtensionInfoFactory extensionInfoFactory;
    private final SessionState state;

    public ExtensionRegistry(Provider<TabView> backgroundPageProvider, ExtensionInfoFactory extensionInfoFactory, SessionState state) {
        super();

        this.backgroundPageProvider = backgroundPageProvider;
        this.extensionInfoFactory = extensionInfoFactory;
        this.state = state;
    }

    public void register(ExtensionInfo extension, TabView backgroundPage) {
        // Registering an ID that is already present replaces its earlier entry.
        extensions.put(extension.getExtensionId(), new Entry(extension, backgroundPage));
        persist();
    }

    public Collection<ExtensionInfo> getAllExtensions() {
        // The result is a new set, so changing it does not touch the registry.
        Collection<ExtensionInfo> result = new HashSet<ExtensionInfo>(extensions.size());

        for (Entry e : extensions.values())
            result.add(e.getExtension());

        return result;
    }

    public ExtensionInfo getExtension(String extensionId) {
        // An unknown ID gives null, the same as an entry whose info is null.
        return extensions.get(extensionId) != null ? extensions.get(extensionId).getExtension() : null;
    }

    public TabView getBackgroundPage(String extensionId) {
        return extensions.get(extensionId) != null ? extensions.get(extensionId).getBackgroundPage() : null;
    }

    public void restore() {
        // A null or empty set means nothing was saved, and the registry is left unchanged.
        Set<String> extensionIds = state.getStringSet(TAG);
        if (extensionIds != null && extensionIds.size() > 0) {
            for (String e : extensionIds) {
                // Only the first ":" separates the ID from the page state; an empty state means
                // the extension has no background page.
                String []parts = e.split(":", 2);
                String extensionId = parts[0];
                try {
                    // Each extension must have its archive saved as "<id>.crx" in the files
                    // directory. A missing file throws an IOException, which is caught below, so
                    // that extension is skipped and the loop goes on.
                    File f = new File(ApplicationManager.getContext().getFilesDir() + File.separator + extensionId + ".crx");
                    if (!f.exists())
                        throw new IOException("Could not find extension file - " + f.getAbsolutePath());

                    byte[] bytes = FileUtils.readFileToByteArray(f);

                    //Creating if its not the first time
                    Log.i(TAG, "On Restore, setting the ChromeAPIsReadyLatch for extension " + extensionId);
                    // The latch is created before registering, and it stays created even if a
                    // later step fails for this ID.
                    ApplicationManager.getInstance().createChromeReadyLatch(extensionId);

                    //Restore the background page
                    TabView backgroundPage = null;
                    // persist always writes the colon, so entries it wrote split into two parts.
                    // An empty second part means no page was saved.
                    if (!parts[1].isEmpty()) {
                        backgroundPage = backgroundPageProvider.get();
                        backgroundPage.restoreStateFromString(parts[1]);
                    }

                    // register calls persist, so the whole set is rewritten once per restored
                    // extension.
                    register(extensionInfoFactory.create(new CrxFile(bytes)), backgroundPage);
                } catch (JSONException e1) {
                    // Each failure is logged and only that extension is skipped.
                    Log.e("ExtensionService", "Unable to restore extension [" + extensionId + "]", e1);
                } catch (GeneralSecurityException e1) {
                    Log.e("ExtensionService", "Unable to restore extension [" + extensionId + "]", e1);
                } catch (IOException e1) {
                    Log.e("ExtensionService", "Unable to restore extension [" + extensionId + "]", e1);
                }
            }
        }
    }

    public void persist() {
        Set<String> extensionIds = new HashSet<String>(extensions.size());

        for (String key : extensions.keySet()) {
            TabView backgroundPage = extensions.get(key).getBackgroundPage();
            // An ID "abc" with no page gives "abc:". With a page it gives "abc:" followed by the
            // page state, which may itself contain colons because restore splits only at the first
            // one.
            extensionIds.add(key + ":" + (backgroundPage != null ? backgroundPage.saveStateToString() : ""));
        }

        state.putStringSet(TAG, extensionIds);
    }
}
