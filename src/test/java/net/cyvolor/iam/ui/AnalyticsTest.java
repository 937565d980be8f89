/*
 * Opens the browser activity, taps the first entry of the overflow menu and stops the activity. It
 * then reads the log Robolectric captured under the FlurryAgent tag for the session start, the
 * menu event and the session end.
 */
package net.cyvolor.iam.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.cyvolor.iam.handset.HandsetBrowserActivity;
import net.cyvolor.iam.state.TabManager;
import net.serverdata.connectid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The session start, the menu's events and the session end (BaseActivity.onStop) reach the analytics agent.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	@Test
	public void menuEventsAndSessionEndReachTheAgent() {
		TabManager.getInstance().reset();
		ActivityController<HandsetBrowserActivity> browser = Robolectric.buildActivity(HandsetBrowserActivity.class).setup();
		// The button opens a popup window; Robolectric's shadow application hands back the latest
		// one so item 0 of its options list can be clicked directly.
		browser.get().findViewById(R.id.overflow_button).performClick();
		((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.options_list)).performItemClick(null, 0, 0);
		// Pause comes before stop, as the activity lifecycle requires.
		browser.pause().stop();

		List<String> logged = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
			logged.add(item.msg);
		}
		String all = logged.toString();
		assertTrue(all, all.contains("session started"));
		assertTrue(all, all.contains("Open home page"));
		assertTrue(all, all.contains("session ended"));
	}
}
