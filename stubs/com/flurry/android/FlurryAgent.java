// Stand-in for the Flurry analytics SDK's com.flurry.android.FlurryAgent (not served by any registry).
// It logs to android.util.Log and sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    /** The service's own debug logging; this stand-in logs every call whatever it says. */
    public static void setLogEnabled(boolean enabled) {
    }

    public static void init(Context context, String apiKey) {
        log("init");
    }

    public static void onStartSession(Context context) {
        log("session started");
    }

    public static void onEndSession(Context context) {
        log("session ended");
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        log("event " + eventId + " " + parameters);
    }

    public static void logEvent(String eventId) {
        log("event " + eventId);
    }

    private static void log(String message) {
        Log.d(TAG, message);
    }
}
