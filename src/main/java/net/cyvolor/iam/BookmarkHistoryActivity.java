/*
 * Shows stored history visits or bookmarks in a cursor-backed list, ordered by date with the
 * newest first. onCreate picks the entity class from the intent, and query uses that class both
 * for the first cursor and for the reload after a delete, so type must be set before the adapter
 * is built. Tapping a row stores its URL as the browser's pending URL and brings the tablet or
 * handset browser activity forward, and the browser opens the URL when it resumes or receives the
 * new intent. Long-press selection runs through ChoiceModeHelper, and the delete action removes
 * each checked row by id before swapping in a fresh cursor.
 */
package net.cyvolor.iam;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;

import net.cyvolor.iam.database.AppDatabaseHelper;
import net.cyvolor.iam.database.models.BookmarkItem;
import net.cyvolor.iam.database.models.HistoryItem;
import net.cyvolor.iam.handset.HandsetBrowserActivity;
import net.cyvolor.iam.listselection.ChoiceModeHelper;
import net.cyvolor.iam.state.ApplicationManager;
import net.cyvolor.iam.tablet.TabletBrowserActivity;
import net.cyvolor.iam.ui.BaseActivity;
import net.cyvolor.iam.util.date.DateUtils;
import net.serverdata.connectid.R;

import nl.qbusict.cupboard.CupboardFactory;

/**
 * Lists the history (int extra "fragment" 0, newest first, grouped by day) or the bookmarks
 * ("fragment" 1). A tap opens the entry in the browser, a long press selects entries to delete.
 */
public class BookmarkHistoryActivity extends BaseActivity
        implements AdapterView.OnItemClickListener, ChoiceModeHelper.ChoiceModeCallback {

    private Class<?> type;
    private ListView listView;
    private CursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureActionBar();
        setContentView(R.layout.bookmark_history);

        // A missing extra reads as 0, so history is the default; any nonzero value selects
        // bookmarks.
        final boolean history = getIntent().getIntExtra("fragment", 0) == 0;
        type = history ? HistoryItem.class : BookmarkItem.class;

        listView = (ListView) findViewById(R.id.list);
        // Flags 0 means the adapter never requeries by itself, so after a delete the list is only
        // refreshed by the changeCursor call.
        adapter = new CursorAdapter(this, query(), 0) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return LayoutInflater.from(context).inflate(R.layout.bookmark_history_item, parent, false);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                int dateColumn = cursor.getColumnIndexOrThrow("date");
                long date = cursor.getLong(dateColumn);
                // A day heading goes above the first visit of each day.
                boolean firstOfDay = !cursor.moveToPrevious() || !DateUtils.isSameDay(cursor.getLong(dateColumn), date);
                // On the first row, moveToPrevious fails and leaves the cursor before the start,
                // and moveToNext then lands back on row 0. After a successful step back,
                // moveToNext returns to the bound row. Either way, the reads below see the entry
                // being bound.
                cursor.moveToNext();

                TextView day = (TextView) view.findViewById(R.id.day);
                // Headings show only for history. For example, with visits at today 10:00, today
                // 09:00 and yesterday, only rows 0 and 2 show one; bookmarks hide the heading
                // although its text is still set.
                day.setVisibility(history && firstOfDay ? View.VISIBLE : View.GONE);
                day.setText(DateFormat.getDateInstance().format(date));
                ((TextView) view.findViewById(R.id.title)).setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
                ((TextView) view.findViewById(R.id.url)).setText(cursor.getString(cursor.getColumnIndexOrThrow("url")));
                ImageLoader.getInstance().displayImage(cursor.getString(cursor.getColumnIndexOrThrow("favIconUrl")),
                        (ImageView) view.findViewById(R.id.icon));
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        ChoiceModeHelper.create(listView, this, this);
    }

    private Cursor query() {
        // Opens the readable database on each call and returns a new cursor over every row of the
        // current type. The adapter closes the previous cursor when changeCursor replaces it.
        return CupboardFactory.cupboard().withDatabase(AppDatabaseHelper.openReadableDatabase())
                .query(type).orderBy("date DESC").getCursor();
    }

    @Override
    protected void onDestroy() {
        // Passing null makes the adapter close its current cursor before the activity goes away.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = (Cursor) adapter.getItem(position);
        // The URL is only stored as pending here; the browser opens it in a new tab once it
        // resumes or receives the new intent.
        ApplicationManager.getInstance().getActivity().setPendingUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
        Intent intent = new Intent(this, getResources().getBoolean(R.bool.isTablet)
                ? TabletBrowserActivity.class : HandsetBrowserActivity.class);
        // CLEAR_TOP brings back a browser instance already in the task and drops the activities
        // above it, instead of stacking a second browser.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /* Selection (ChoiceModeHelper): the action mode offers one action, delete. */

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        menu.add(R.string.delete).setIcon(android.R.drawable.ic_menu_delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returns false because the single delete item built in onCreateActionMode never changes.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Checked ids come from the adapter's stable ids, which CursorAdapter takes from the _id
        // column; each id is deleted with its own call.
        for (long id : listView.getCheckedItemIds()) {
            CupboardFactory.cupboard().withDatabase(AppDatabaseHelper.openWritableDatabase()).delete(type, id);
        }
        // Needed because the adapter does not requery; without it, deleted rows would stay on
        // screen.
        adapter.changeCursor(query());
        mode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
    }
}
