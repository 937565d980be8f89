// Stand-in for Crosswalk's org.xwalk.core.internal.XWalkSettings (the web engine is not served by any registry).
package org.xwalk.core.internal;

public class XWalkSettings {
    /**
     * Fixed true here; Crosswalk's value follows setJavaScriptEnabled.
     */
    public boolean getJavaScriptEnabled() {
        return true;
    }
}
