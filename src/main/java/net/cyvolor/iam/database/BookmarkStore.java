/*
 * Stores bookmarks keyed by URL and checks whether a URL is bookmarked, using handles from the
 * shared helper. saveBookmark converts the bookmark to column values and updates rows with the
 * same URL, inserting it only when no row matched.
 */
package net.cyvolor.iam.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import net.cyvolor.iam.database.models.BookmarkItem;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.convert.EntityConverter;

public class BookmarkStore {
    public static void saveBookmark(BookmarkItem bookmark) {
        SQLiteDatabase database = AppDatabaseHelper.openWritableDatabase();

        ContentValues values = new ContentValues();
        EntityConverter<BookmarkItem> converter = CupboardFactory.cupboard().getEntityConverter(BookmarkItem.class);
        converter.toValues(bookmark, values);

        // The update returns the number of rows changed, so zero means no bookmark with this URL
        // exists yet.
        long ret = CupboardFactory.cupboard().withDatabase(database).update(BookmarkItem.class, values, "url == ?", bookmark.getUrl());
        if (ret == 0) {
            // E.g. the first save of a URL inserts a row; saving it again overwrites that row
            // instead of adding a duplicate.
            CupboardFactory.cupboard().withDatabase(database).put(bookmark);
        }
    }

    public static boolean isBookmarked(String url) {
        SQLiteDatabase database = AppDatabaseHelper.openReadableDatabase();

        // limit(1) because only existence matters; get() returns null when no row matches.
        BookmarkItem item = CupboardFactory.cupboard().withDatabase(database)
                .query(BookmarkItem.class).limit(1)
                .withSelection("url == ?", url).get();

        return (item != null);
    }
}
