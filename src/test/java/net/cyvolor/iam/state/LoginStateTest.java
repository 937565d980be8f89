/*
 * Drives login through a LocalStorageBridge write of the extension key loggedIn. It then checks
 * the stored flag, the window's root view and full-screen flag, and the tab list.
 */
package net.cyvolor.iam.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;

import net.cyvolor.iam.BrowserWindow;
import net.cyvolor.iam.extension.emulation.runtime.LocalStorageBridge;
import net.cyvolor.iam.handset.HandsetBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The extension's "loggedIn" write reaches ApplicationManager.updateActiveState and the browser window. */
@RunWith(RobolectricTestRunner.class)
public class LoginStateTest {

	@Test
	public void extensionLoginWriteSwitchesTheWindowAndOpensTheLoginPageOnLogout() {
		// TabManager is a singleton shared between tests, so it is reset before the activity
		// builds its tabs.
		TabManager.getInstance().reset();
		HandsetBrowserActivity activity = Robolectric.buildActivity(HandsetBrowserActivity.class).setup().get();
		ApplicationManager am = ApplicationManager.getInstance();
		BrowserWindow ui = am.getActivity();
		LocalStorageBridge storage = new LocalStorageBridge(am.getAppState());

		storage.put("ext", "loggedIn", "true");
		assertTrue(new SessionState().isLoggedIn());
		assertEquals(View.VISIBLE, ui.getRootView().getVisibility());
		// While logged in, the full-screen flag must be clear.
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Counted before logout because logging out is expected to open exactly one more tab,
		// showing the login URL.
		int tabs = ui.getTabCount();
		storage.put("ext", "loggedIn", "false");
		assertFalse(am.isAppActive());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(tabs + 1, ui.getTabCount());
		assertEquals(am.getAppState().getLoginUrl(), ui.getActiveTab().getUrl());
	}
}
