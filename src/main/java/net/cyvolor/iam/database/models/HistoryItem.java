package net.cyvolor.iam.database.models;

import java.io.Serializable;

/**
 * One visit of a page: a Cupboard entity shaped like BookmarkItem, dated when the page loaded.
 */
public class HistoryItem implements Serializable {
    private Long _id;
    private String title;
    private String url;
    private String favIconUrl;
    private Long date;

    public HistoryItem() {
    }

    public HistoryItem(String title, String url, String favIconUrl) {
        this.title = title;
        this.url = url;
        this.favIconUrl = favIconUrl;

        // Epoch milliseconds at construction. The no-argument constructor leaves date and every
        // other field null.
        this.date = System.currentTimeMillis();
    }
}
