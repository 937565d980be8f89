/*
 * Checks the About screen after a full Robolectric start-up: the version line must read exactly
 * "IAM Browser 1.0", and the licences text must name the bundled image loader and its licence.
 */
package net.cyvolor.iam.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import net.serverdata.connectid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@Test
	public void showsNameVersionAndLicences() {
		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("IAM Browser 1.0", ((TextView) activity.findViewById(R.id.about_version)).getText().toString());
		String licences = ((TextView) activity.findViewById(R.id.about_licences)).getText().toString();
		// Both names are checked in one condition, so a failure does not say which one is missing.
		assertTrue(licences.contains("Universal Image Loader") && licences.contains("Apache License"));
	}
}
