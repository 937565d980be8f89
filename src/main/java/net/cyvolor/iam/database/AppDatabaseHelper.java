/*
 * Keeps one process-wide SQLite helper for "database.db" whose tables are managed by Cupboard. The
 * static block registers HistoryItem and BookmarkItem before any helper can exist, so onCreate and
 * onUpgrade act on both entity tables. The static open methods fetch the singleton with the
 * context from ApplicationManager and return a readable or writable handle.
 */
package net.cyvolor.iam.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.cyvolor.iam.database.models.BookmarkItem;
import net.cyvolor.iam.database.models.HistoryItem;
import net.cyvolor.iam.state.ApplicationManager;

import nl.qbusict.cupboard.CupboardFactory;

public class AppDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = AppDatabaseHelper.class.getSimpleName();

    static {
        // Registration must come before createTables or upgradeTables run, because Cupboard only
        // builds tables for classes it knows.
        CupboardFactory.cupboard().register(HistoryItem.class);
        CupboardFactory.cupboard().register(BookmarkItem.class);
    }

    private static AppDatabaseHelper instance;

    /**
     * Synchronized so two first callers cannot build two helpers; only the context passed on the
     * very first call is kept.
     */
    public static synchronized AppDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AppDatabaseHelper(context);
        }

        return instance;
    }

    public static SQLiteDatabase openReadableDatabase() {
        return getInstance(ApplicationManager.getContext()).getReadableDatabase();
    }

    public static SQLiteDatabase openWritableDatabase() {
        return getInstance(ApplicationManager.getContext()).getWritableDatabase();
    }

    private AppDatabaseHelper(Context context) {
        // Version 1; onUpgrade runs only when this number is raised above the one stored in the
        // database file.
        super(context, "database.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        CupboardFactory.cupboard().withDatabase(db).createTables();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        CupboardFactory.cupboard().withDatabase(db).upgradeTables();
    }
}
