/*
 * Shows SettingsFragment as the whole content, after making sure the app state is initialised.
 */
package net.cyvolor.iam;

import android.os.Bundle;

import net.cyvolor.iam.state.ApplicationManager;
import net.cyvolor.iam.ui.BaseActivity;

/**
 * Hosts SettingsFragment.
 */
public class SettingsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment reads the session state, which initialize() creates.
		ApplicationManager.getInstance().initialize();
		configureActionBar();

		// Only on a fresh start: after recreation the fragment manager restores the fragment
		// itself, and adding another would create a duplicate.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new SettingsFragment()).commit();
		}
	}
}
