package net.cyvolor.iam.listselection;

import android.support.v7.app.d;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.HashSet;

public class ChoiceModeHelper {

    public static ChoiceModeController create(final ListView listView, final d activity,
                                              final ChoiceModeCallback callback) {
        return new ChoiceModeController(listView, activity, callback);
    }

    public interface ChoiceModeCallback extends android.support.v7.c.a.a_2 {

        void onItemCheckedStateChanged(android.support.v7.c.a mode, int position, long id, boolean checked);
    }

    public static class ChoiceModeController {
        private final ListView listView;
        private final d delegate;
        private final ChoiceModeCallback callback;
        private HashSet<Pair<Integer, Long>> checkedItems;
        private android.support.v7.c.a actionMode;
        private final ChoiceModeListener listener;
        private AdapterView.OnItemClickListener previousItemClickListener;

        private ChoiceModeController(ListView listView, d activity, ChoiceModeCallback callback) {
            this.listView = listView;
            this.delegate = activity;
            this.callback = callback;
            this.listener = new ChoiceModeListener();

            listView.setOnItemLongClickListener(listener);
        }

        private final Runnable resetChoiceModeTask = new Runnable() {

            @Override
            public void run() {
                listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
            }
        };

        final class ChoiceModeListener implements android.support.v7.c.a.a_2, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

            @Override
            public final boolean a(android.support.v7.c.a mode, Menu menu) {
                boolean success = callback.a(mode, menu);

                if (success) {
                    actionMode = mode;

                    previousItemClickListener = listView.getOnItemClickListener();
                    listView.setOnItemClickListener(this);
                    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                    listView.removeCallbacks(resetChoiceModeTask);

                    if (checkedItems != null) {
                        for (Pair<Integer, Long> checkedItem : checkedItems) {
                            listView.setItemChecked(checkedItem.first, true);
                            callback.onItemCheckedStateChanged(actionMode, checkedItem.first, checkedItem.second, true);
                        }
                    }
                }

                return success;
            }

            @Override
            public boolean b(android.support.v7.c.a mode, Menu menu) {
                return callback.b(mode, menu);
            }

            @Override
            public boolean a(android.support.v7.c.a mode, MenuItem item) {
                return callback.a(mode, item);
            }

            @Override
            public void a(android.support.v7.c.a mode) {
                callback.a(mode);

                SparseBooleanArray boolArray = listView.getCheckedItemPositions();
                if (boolArray != null) {
                    for (int i = 0; i < boolArray.size(); i++) {
                        listView.setItemChecked(boolArray.keyAt(i), false);
                    }
                }

                listView.setOnItemClickListener(previousItemClickListener);
                actionMode = null;
                listView.post(resetChoiceModeTask);
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                boolean checked = listView.isItemChecked(position);
                callback.onItemCheckedStateChanged(actionMode, position, id, checked);

                if (!checked) {
                    boolean anyChecked = false;
                    SparseBooleanArray boolArray = listView.getCheckedItemPositions();
                    if (boolArray != null) {
                        for (int i = 0; !anyChecked && i < boolArray.size(); i++) {
                            anyChecked |= boolArray.valueAt(i);
                        }
                    }

                    if (!anyChecked) {
                        actionMode.c();
                    }
                }
            }

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean started = false;

                if (actionMode == null) {
                    started = true;

                    checkedItems = new HashSet<>();
                    checkedItems.add(new Pair<>(position, id));

                    actionMode = delegate.b(this);
                }

                return started;
            }
        }
    }
}
