// Stand-in for Crosswalk's org.xwalk.core.XWalkPreferences (the web engine is not served by any registry).
package org.xwalk.core;

import java.util.HashMap;
import java.util.Map;

public class XWalkPreferences {
    public static final String JAVASCRIPT_CAN_OPEN_WINDOW = "javascript-can-open-window";
    public static final String REMOTE_DEBUGGING = "remote-debugging";
    public static final String SUPPORT_MULTIPLE_WINDOWS = "support-multiple-windows";

    private static final Map<String, Object> VALUES = new HashMap<>();

    static {
        VALUES.put("user-agent", "Mozilla/5.0 (Linux; Android 15; Pixel 8) AppleWebKit/537.36 "
                + "(KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36");
    }

    public static synchronized void setValue(String key, boolean enabled) {
        VALUES.put(key, enabled);
    }

    public static synchronized void setValue(String key, String value) {
        VALUES.put(key, value);
    }

    public static synchronized String getStringValue(String key) {
        Object value = VALUES.get(key);
        return value == null ? null : value.toString();
    }
}
