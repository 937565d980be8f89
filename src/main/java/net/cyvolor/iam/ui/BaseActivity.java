/*
 * Base activity that shows the action bar's up button and makes it close the screen, and wraps
 * each visible period in an analytics session, logging the screen by its class name.
 */
package net.cyvolor.iam.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.view.MenuItem;

public class BaseActivity extends Activity {

    protected void configureActionBar () {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(true);

            if (Build.VERSION.SDK_INT >= 21) {
                // Elevation can be set from API 21 on; 0 removes the bar's shadow.
                actionBar.setElevation(0.0F);
            }

        }
    }

    /**
     * The home button that configureActionBar shows leaves the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
	/* Flurry Tracking */

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.startSession(this);
        // Subclasses are logged under their own simple class names.
        String screenName = this.getClass().getSimpleName();
        Analytics.logScreen(screenName);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.endSession(this);
    }
	
}
