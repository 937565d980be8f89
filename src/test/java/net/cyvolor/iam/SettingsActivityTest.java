/*
 * Robolectric tests for the settings screen, reaching its preferences through the
 * PreferenceFragment placed in the content view. change and click call a preference's listeners
 * directly, so the tests see whether a value is accepted without opening any dialog. One test runs
 * settings beside a live browser to check the home page, the cache switch, the about screen and
 * the feedback link. The other checks home page validation, and that a home page marked not
 * editable shows the gateway instead. A SessionState reads back what settings stored.
 */
package net.cyvolor.iam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import net.cyvolor.iam.about.AboutActivity;
import net.cyvolor.iam.handset.HandsetBrowserActivity;
import net.cyvolor.iam.handset.OverflowMenu;
import net.cyvolor.iam.state.ApplicationManager;
import net.cyvolor.iam.state.SessionState;
import net.cyvolor.iam.state.TabManager;
import net.serverdata.connectid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	private final SessionState state = new SessionState();

	private PreferenceFragment fragment(ActivityController<SettingsActivity> settings) {
		return (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
	}

	private boolean change(Preference preference, Object value) {
		// Returns the listener's verdict: true accepts the value, false rejects it.
		return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
	}

	private void click(Preference preference) {
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	@Test
	public void homePageCacheFeedbackAndAbout() {
		// Clears tabs from earlier tests so the browser starts with only its start tab.
		TabManager.getInstance().reset();
		ActivityController<HandsetBrowserActivity> browser = Robolectric.buildActivity(HandsetBrowserActivity.class).setup();
		BrowserWindow ui = ApplicationManager.getInstance().getActivity();
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		PreferenceFragment fragment = fragment(settings);

		assertTrue(change(fragment.findPreference("home_page_preference"), "http://127.0.0.1:8000/start"));

		CheckBoxPreference cache = (CheckBoxPreference) fragment.findPreference("cache_page_data");
		assertTrue(cache.isChecked());
		// Unchecking the box must turn caching off in the session state.
		assertTrue(change(cache, false));
		assertFalse(state.isCacheEnabled());

		click(fragment.findPreference("about_preference"));
		assertEquals(AboutActivity.class.getName(),
				shadowOf(settings.get()).getNextStartedActivity().getComponent().getClassName());

		click(fragment.findPreference("feedback_preference"));
		Intent intent = shadowOf(settings.get()).getNextStartedActivity();
		assertEquals(HandsetBrowserActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// Settings is paused and stopped before the intent reaches the browser, as when the user
		// returns to it.
		settings.pause().stop();
		browser.newIntent(intent);
		// Feedback must open the browser with CLEAR_TOP and make the feedback URL the active
		// tab's.
		assertEquals(state.getFeedbackUrl(), ui.getActiveTab().getUrl());

		// The edited home page was saved on stop and is what the menu's Home opens.
		state.setHasCommunicationsKey(true);
		OverflowMenu menu = new OverflowMenu(browser.get(), ui);
		// Position 0 is clicked with null views, since only the position picks the entry.
		menu.onItemClick(null, null, 0, 0);
		assertEquals("http://127.0.0.1:8000/start", ui.getActiveTab().getUrl());
	}

	@Test
	public void homePageEditsAreValidatedAndAFixedHomePageShowsTheGateway() {
		EditTextPreference home = (EditTextPreference) fragment(
				Robolectric.buildActivity(SettingsActivity.class).setup()).findPreference("home_page_preference");
		String saved = home.getSummary().toString();

		// A rejected value shows a toast and leaves the summary at the saved value.
		assertFalse(change(home, ""));
		assertEquals("The home page cannot be empty", ShadowToast.getTextOfLatestToast());
		assertFalse(change(home, "not a url"));
		assertEquals("The home page is not a valid address", ShadowToast.getTextOfLatestToast());
		assertEquals(saved, home.getSummary().toString());
		assertTrue(change(home, "https://127.0.0.1/"));
		assertEquals("https://127.0.0.1/", home.getSummary().toString());

		// With homePageEditable false, a new settings screen shows the home page as a plain
		// preference whose summary is the gateway.
		ApplicationManager.getInstance().getPreferences().edit().putBoolean("homePageEditable", false).commit();
		Preference gateway = fragment(Robolectric.buildActivity(SettingsActivity.class).setup())
				.findPreference("home_page_preference");
		assertFalse(gateway instanceof EditTextPreference);
		assertEquals(state.getGateway(), gateway.getSummary().toString());
	}
}
