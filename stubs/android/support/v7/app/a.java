// Stand-in for the support library's (obfuscated) android.support.v7.app.a, the ActionBar; wraps the platform one.
package android.support.v7.app;

import android.app.ActionBar;

public class a {
    private final ActionBar actionBar;

    a(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** setDisplayHomeAsUpEnabled */
    public void b(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** setElevation */
    public void a(float elevation) {
        actionBar.setElevation(elevation);
    }
}
