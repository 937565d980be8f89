/*
 * Tests ExtensionDownloader.isUpdateAvailable against a local ExtensionStore that serves files
 * from a temporary folder. The app preferences are pointed at that store before the downloader is
 * built. Each case installs a sample package at one version, then either places a newer or older
 * package in the store folder or removes it. It then asks whether an update exists.
 */
package net.cyvolor.iam.crx;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;

import extensionstore.ExtensionStore;
import net.cyvolor.iam.state.ApplicationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtensionDownloaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ExtensionStore store;
    private ExtensionDownloader downloader;
    private final KeyPair key;

    public ExtensionDownloaderTest() throws Exception {
        key = TestCrx.newKey();
    }

    @Before
    public void setUp() throws Exception {
        store = new ExtensionStore(folder.getRoot());
        ApplicationManager manager = ApplicationManager.getInstance();
        manager.initialize();
        // commit() rather than apply() writes the store URL at once, before the connection factory
        // reads the preferences.
        manager.getPreferences().edit().putString("extensionStoreUrl", store.getUrl()).commit();
        downloader = new ExtensionDownloader(manager.createConnectionFactory());
    }

    @After
    public void tearDown() {
        store.stop();
    }

    /**
     * Both packages are signed with the same key, so they share an id. The served file is
     * therefore found under that id, with only the version differing.
     */
    private boolean update(String installed, String served) throws Exception {
        CrxFile current = new CrxFile(TestCrx.sample(key, installed));
        File file = new File(folder.getRoot(), current.getId() + ".crx");
        if (served == null) {
            // With nothing served for the id, the downloader must report no update rather than
            // fail.
            file.delete();
        } else {
            Files.write(file.toPath(), TestCrx.sample(key, served));
        }
        return downloader.isUpdateAvailable(current);
    }

    @Test
    public void updateIsAvailableOnlyForANewerStoreVersion() throws Exception {
        // Versions compare part by part as numbers, not as text: 1.10 is newer than 1.9, and 1.2.1
        // is newer than 1.2. Equal versions give no update.
        assertTrue(update("1.9", "1.10"));
        assertFalse(update("1.2.10", "1.2.9"));
        assertTrue(update("1.2", "1.2.1"));
        assertFalse(update("1.2.1", "1.2"));
        assertFalse(update("1.0", "1.0"));
        assertFalse(update("1.0", null));
    }
}
