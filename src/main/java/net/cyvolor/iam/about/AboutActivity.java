/*
 * Fills the about screen with the app name and version, and with the licences page rendered from
 * HTML when one is available.
 */
package net.cyvolor.iam.about;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import net.cyvolor.iam.data.network.ErrorPageLoader;
import net.cyvolor.iam.ui.BaseActivity;
import net.serverdata.connectid.R;

/**
 * Shows the app's name and version and the licences page.
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		configureActionBar();

		// The empty default means a failed package lookup still shows the name, followed by a
		// trailing space.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Shown without a version.
		}
		((TextView) findViewById(R.id.about_version)).setText(getString(R.string.app_name) + " " + version);

		String licences = ErrorPageLoader.getLicencesPage(this, null);
		// When the page is null, the licences view keeps whatever its layout gives it.
		if (licences != null) {
			((TextView) findViewById(R.id.about_licences)).setText(Html.fromHtml(licences));
		}
	}
}
