// Stand-in for Crosswalk's org.xwalk.core.XWalkWebResourceRequest (the web engine is not served by any registry).
package org.xwalk.core;

import android.net.Uri;

import java.io.InputStream;
import java.util.Map;

public interface XWalkWebResourceRequest {
    Uri getUrl();

    boolean isForMainFrame();

    boolean hasGesture();

    String getMethod();

    Map<String, String> getRequestHeaders();

    InputStream getData();
}
