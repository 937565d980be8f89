/*
 * A bookmark record persisted by Cupboard, holding title, URL, favicon URL and creation time. Two
 * bookmarks are equal when title and URL match, ignoring id, favicon and date, and hashCode
 * combines the same two fields so equal items hash alike.
 */
package net.cyvolor.iam.database.models;

import java.io.Serializable;

public class BookmarkItem implements Serializable {
    /**
     * Cupboard maps a field named _id to the primary key; it stays null until the item has been
     * stored or read back.
     */
    private Long _id;
    private String title;
    private String url;
    private String favIconUrl;
    /**
     * Milliseconds since the epoch, stamped when the three-argument constructor runs.
     */
    private Long date;

    /**
     * No-argument constructor lets Cupboard create instances when reading rows.
     */
    public BookmarkItem() {
    }

    public BookmarkItem(String title, String url, String favIconUrl) {
        this.title = title;
        this.url = url;
        this.favIconUrl = favIconUrl;

        this.date = System.currentTimeMillis();
    }

    public Long getId() {
        return _id;
    }

    public void setId(long id) {
        this._id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getFavIconUrl() {
        return favIconUrl;
    }

    public void setFavIconUrl(String favIconUrl) {
        this.favIconUrl = favIconUrl;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof BookmarkItem)) {
            return false;
        }

        BookmarkItem item = (BookmarkItem)other;

        if (!this.title.equals(item.title) || !this.url.equals(item.url)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // E.g. title "a" and url "a" both hash to 97, giving 97 * 31 + 97 = 3104.
        int hash = title.hashCode();
        hash = hash * 31  + url.hashCode();

        return hash;
    }
}
