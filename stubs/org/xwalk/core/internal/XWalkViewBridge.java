// Stand-in for Crosswalk's org.xwalk.core.internal.XWalkViewBridge (the web engine is not served by any registry).
package org.xwalk.core.internal;

public class XWalkViewBridge {
    private final XWalkSettings settings = new XWalkSettings();

    public XWalkSettings getSettings() {
        return settings;
    }
}
