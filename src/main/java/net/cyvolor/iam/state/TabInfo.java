/*
 * Holds one tab's id, title, URL and preview for the switcher; a null URL becomes empty, and the
 * display title falls back to the URL when the title is empty.
 */
package net.cyvolor.iam.state;

import android.graphics.Bitmap;
import android.text.TextUtils;

/**
 * A tab as the tab switcher lists it.
 */
public class TabInfo {
    public Integer id;
    public String title;
    public String url;
    public Bitmap preview;

    public TabInfo(int id, String title, String url, Bitmap preview) {
        this.id = id;
        this.title = title;
        this.url = url == null ? "" : url;
        this.preview = preview;
    }

    public String getDisplayTitle() {
        return TextUtils.isEmpty(title) ? url : title;
    }
}
