package net.cyvolor.iam.database.models;

import java.io.Serializable;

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

        this.date = System.currentTimeMillis();
    }

    public long getId() {
        return _id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public long getDate() {
        return date;
    }

    public String getFavIconUrl() {
        return favIconUrl;
    }
}
