/*
 * Adds long-press multi-select with an ActionMode to a ListView. create builds a controller whose
 * listener takes over long clicks; a long press with no mode active records that row and starts
 * the action mode. When the caller's callback accepts creation, the listener replaces the list's
 * click listener, switches to multiple choice and re-checks the recorded row. Each click then
 * reports the toggled state, and unchecking the last row finishes the mode. On destroy, checks are
 * cleared, the earlier click listener is restored and a reset to no choice mode is posted.
 */
package net.cyvolor.iam.listselection;

import android.app.Activity;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.HashSet;

public class ChoiceModeHelper {

    public static ChoiceModeController create(final ListView listView, final Activity activity,
                                              final ChoiceModeCallback callback) {
        return new ChoiceModeController(listView, activity, callback);
    }

    public interface ChoiceModeCallback extends ActionMode.Callback {

        /**
         * Reported for every check change, including the row replayed when the mode is created.
         */
        void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked);
    }

    public static class ChoiceModeController {
        private final ListView listView;
        private final Activity activity;
        private final ChoiceModeCallback callback;
        /**
         * Position and id of the long-pressed row, replaced by a fresh set on each long press and
         * replayed in onCreateActionMode.
         */
        private HashSet<Pair<Integer, Long>> checkedItems;
        private ActionMode actionMode;
        private final ChoiceModeListener listener;
        /**
         * Click listener the list had before the mode began; put back when the mode ends.
         */
        private AdapterView.OnItemClickListener previousItemClickListener;

        private ChoiceModeController(ListView listView, Activity activity, ChoiceModeCallback callback) {
            this.listView = listView;
            this.activity = activity;
            this.callback = callback;
            this.listener = new ChoiceModeListener();

            // The long-click hook is installed here, so the controller is live as soon as create
            // returns.
            listView.setOnItemLongClickListener(listener);
        }

        /**
         * Posted from onDestroyActionMode and removed in onCreateActionMode, so a mode started
         * before it runs keeps multiple choice.
         */
        private final Runnable resetChoiceModeTask = new Runnable() {

            @Override
            public void run() {
                listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
            }
        };

        final class ChoiceModeListener implements ActionMode.Callback, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

            @Override
            public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // If the caller declines, nothing on the list changes and the mode does not start.
                boolean success = callback.onCreateActionMode(mode, menu);

                if (success) {
                    actionMode = mode;

                    previousItemClickListener = listView.getOnItemClickListener();
                    listView.setOnItemClickListener(this);
                    // Must precede setItemChecked below, since ListView ignores setItemChecked
                    // while choice mode is none.
                    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                    listView.removeCallbacks(resetChoiceModeTask);

                    if (checkedItems != null) {
                        for (Pair<Integer, Long> checkedItem : checkedItems) {
                            listView.setItemChecked(checkedItem.first, true);
                            // Tells the caller about the long-pressed row as if it had been
                            // clicked, so its menu or count reflects it.
                            callback.onItemCheckedStateChanged(actionMode, checkedItem.first, checkedItem.second, true);
                        }
                    }
                }

                return success;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return callback.onPrepareActionMode(mode, menu);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return callback.onActionItemClicked(mode, item);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                callback.onDestroyActionMode(mode);

                // The array can hold false entries too; setting those false again changes nothing.
                SparseBooleanArray boolArray = listView.getCheckedItemPositions();
                if (boolArray != null) {
                    for (int i = 0; i < boolArray.size(); i++) {
                        listView.setItemChecked(boolArray.keyAt(i), false);
                    }
                }

                listView.setOnItemClickListener(previousItemClickListener);
                actionMode = null;
                // Deferred to a later message rather than applied here; onCreateActionMode cancels
                // it if a new mode starts first.
                listView.post(resetChoiceModeTask);
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In multiple-choice mode the ListView toggles the row before calling this
                // listener, so this is the new state.
                boolean checked = listView.isItemChecked(position);
                callback.onItemCheckedStateChanged(actionMode, position, id, checked);

                // Only an uncheck can empty the selection, so checked clicks skip the scan.
                if (!checked) {
                    boolean anyChecked = false;
                    SparseBooleanArray boolArray = listView.getCheckedItemPositions();
                    if (boolArray != null) {
                        // Stops at the first true value; positions unchecked earlier remain as
                        // false entries.
                        for (int i = 0; !anyChecked && i < boolArray.size(); i++) {
                            anyChecked |= boolArray.valueAt(i);
                        }
                    }

                    if (!anyChecked) {
                        // Finishing leads to onDestroyActionMode, which restores the list.
                        actionMode.finish();
                    }
                }
            }

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean started = false;

                // A long press while a mode is active returns false, leaving the press unconsumed.
                if (actionMode == null) {
                    started = true;

                    checkedItems = new HashSet<>();
                    checkedItems.add(new Pair<>(position, id));

                    // Activity.startActionMode returns null when creation is declined, leaving
                    // actionMode null so a later long press can try again.
                    actionMode = activity.startActionMode(this);
                }

                return started;
            }
        }
    }
}
