/*
 * Builds the settings screen from one of two preference layouts, picked by whether the session
 * state lets the home page be edited. When it is editable, a change listener checks the typed URL
 * and keeps it in a field, and onStop writes it back only if it differs from the value read at
 * creation; otherwise the same item just shows the gateway. The cache checkbox saves at once, and
 * the feedback and about items start activities. Session state comes lazily from the
 * ApplicationManager singleton through getSettings.
 */
package net.cyvolor.iam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.webkit.URLUtil;
import android.widget.Toast;

import net.cyvolor.iam.about.AboutActivity;
import net.cyvolor.iam.state.ApplicationManager;
import net.cyvolor.iam.state.SessionState;
import net.cyvolor.iam.tablet.TabletBrowserActivity;
import net.cyvolor.iam.handset.HandsetBrowserActivity;
import net.cyvolor.iam.ui.Analytics;
import net.serverdata.connectid.R;

/*
 * Preference screen for the browser settings.
 */
public class SettingsFragment extends PreferenceFragment {

	/**
	 * Filled by the first getSettings call; openBrowser reads this field directly, relying on
	 * onCreate having called getSettings.
	 */
	private SessionState settings;
	private String homePage;
	/**
	 * Home page as read in onCreate; onStop saves only when homePage no longer equals it.
	 */
	private String savedHomePage;
	private ApplicationManager appManager;
	private boolean editable = false;
	private Context context;

	private Preference.OnPreferenceChangeListener homePageListener = null;
	private Preference.OnPreferenceChangeListener cachePageListener = null;
	private Preference.OnPreferenceClickListener feedbackClickListener = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appManager = ApplicationManager.getInstance();
		context = getActivity().getBaseContext();

		editable = getSettings().isHomePageEditable();
		if (editable) {
			// Both layouts must define the four keys looked up below, since each findPreference
			// result is used without a null check.
			addPreferencesFromResource(R.xml.preference_editable_headers);
		} else {
			addPreferencesFromResource(R.xml.preference_headers);
		}

		if (editable) {
			homePage = getSettings().getHomePage();
			savedHomePage = homePage;
			final EditTextPreference homePagePreference = (EditTextPreference)findPreference("home_page_preference");
			homePagePreference.setSummary(homePage);
			homePagePreference.setText(homePage);
			homePageListener = new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean success = false;
					String newHomePage = (String)newValue;

					if (!newHomePage.isEmpty()) {
						if (URLUtil.isValidUrl(newHomePage)) {
							homePagePreference.setSummary(newHomePage);
							homePage = newHomePage;
							success = true;
						} else {
							Toast.makeText(context, context.getResources().getString(R.string.invalid_home_page), Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(context, context.getResources().getString(R.string.empty_home_page), Toast.LENGTH_SHORT).show();
					}
					return success;
				}
			};
			homePagePreference.setOnPreferenceChangeListener(homePageListener);
		} else {
			// Read-only case: the home page key shows the gateway as its summary and gets no
			// listener.
			String gateway = getSettings().getGateway();
			Preference gatewayPreference = findPreference("home_page_preference");
			gatewayPreference.setSummary(gateway);
		}

		Boolean cachePageData = getSettings().getCachePageData();
		CheckBoxPreference cacheCheckBox = (CheckBoxPreference)findPreference("cache_page_data");
		cacheCheckBox.setChecked(cachePageData);
		cachePageListener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Boolean newCacheValue = (Boolean)newValue;
				// Unticking asks the tab manager to clear caches before the value is stored;
				// ticking only stores it.
				if (!newCacheValue) {
					ApplicationManager appManager = ApplicationManager.getInstance();
					appManager.getTabManager().clearCaches();
				}
				getSettings().setCachePageData(newCacheValue);
				Analytics.logEvent("Setting: cache page data change");
				return true;
			}
		};
		cacheCheckBox.setOnPreferenceChangeListener(cachePageListener);

		Preference feedbackPreference = findPreference("feedback_preference");
		feedbackClickListener = new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Analytics.logEvent("Feedback opened");
				openBrowser();
				return true;
			}
		};
		feedbackPreference.setOnPreferenceClickListener(feedbackClickListener);

		Preference aboutPreference = findPreference("about_preference");
		aboutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Activity activity = getActivity();
				if (activity != null) {
					Intent i = new Intent(activity, AboutActivity.class);
					activity.startActivity(i);
				}
				return true;
			}
		});
	}

	public SessionState getSettings()
	{
		if(settings == null)
		{
			settings = appManager.getAppState();
		}

		return settings;
	}

	@Override
	public void onStop()
	{
		super.onStop();

		homePageListener = null;
		cachePageListener = null;
		feedbackClickListener = null;

		// Save a changed home page
		if (editable && !homePage.equals(savedHomePage)) {
			// One write per visit: editing A to B and back to A writes nothing, because homePage
			// then equals savedHomePage.
			getSettings().setHomePage(homePage);
		}
	}

	private void openBrowser()
	{
		Activity activity = getActivity();
		if (activity == null)
		{
			return;
		}
		// In any other host the feedback click only logs its event.
		if(activity instanceof SettingsActivity)
		{
			ApplicationManager appManager = ApplicationManager.getInstance();
			// The feedback URL is set as pending on the activity held by ApplicationManager before
			// the browser activity is started.
			appManager.getActivity().setPendingUrl(settings.getFeedbackUrl());
			Intent intent;
			if(activity.getResources().getBoolean(R.bool.isTablet)) {
				intent = new Intent(activity, TabletBrowserActivity.class);
			} else {
				intent = new Intent(activity, HandsetBrowserActivity.class);
			}
			// CLEAR_TOP finishes activities above an existing browser instance in the task, such
			// as settings, instead of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
		}
	}
}
