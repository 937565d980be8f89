// Stand-in for the support library's (obfuscated) android.support.v7.app.d, the AppCompatActivity;
// a plain platform Activity.
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.android.internal.view.menu.MenuBuilder;

public class d extends Activity {

    /** getSupportActionBar: the platform action bar, or null when there is none. */
    public a g() {
        ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new a(actionBar);
    }

    /** startSupportActionMode: the started mode, or null when the callback refused to create it. */
    public android.support.v7.c.a b(final android.support.v7.c.a.a_2 callback) {
        final android.support.v7.c.a mode = new android.support.v7.c.a(callback);
        final boolean[] created = new boolean[2];
        ActionMode platformMode = startActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                mode.setPlatformMode(actionMode);
                created[0] = true;
                created[1] = callback.a(mode, menu);
                return created[1];
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return callback.b(mode, menu);
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
                return callback.a(mode, item);
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                mode.markFinished();
                callback.a(mode);
            }
        });
        if (platformMode != null) {
            mode.setPlatformMode(platformMode);
            return mode;
        }
        if (created[0]) {
            return null;
        }
        // No platform action mode here (e.g. no action bar): run the mode by itself over its own menu.
        mode.setPlatformMode(null);
        Menu menu = new MenuBuilder(this);
        if (!callback.a(mode, menu)) {
            return null;
        }
        callback.b(mode, menu);
        return mode;
    }
}
