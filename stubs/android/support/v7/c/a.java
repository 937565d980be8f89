// Stand-in for the support library's (obfuscated) android.support.v7.c.a, the ActionMode, with its
// Callback as the nested interface a_2; wraps the platform ActionMode, or runs by itself over its own Menu.
package android.support.v7.c;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

public class a {
    public interface a_2 {
        /** onCreateActionMode */
        boolean a(a mode, Menu menu);

        /** onPrepareActionMode */
        boolean b(a mode, Menu menu);

        /** onActionItemClicked */
        boolean a(a mode, MenuItem item);

        /** onDestroyActionMode */
        void a(a mode);
    }

    private final a_2 callback;
    private ActionMode platformMode;
    private boolean finished;

    public a(a_2 callback) {
        this.callback = callback;
    }

    public void setPlatformMode(ActionMode mode) {
        this.platformMode = mode;
    }

    /** finish */
    public void c() {
        if (finished) {
            return;
        }
        if (platformMode != null) {
            platformMode.finish();
        } else {
            finished = true;
            callback.a(this);
        }
    }

    public void markFinished() {
        finished = true;
    }
}
