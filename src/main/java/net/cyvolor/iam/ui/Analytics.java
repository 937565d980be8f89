/*
 * Static helpers that start and end FlurryAgent sessions and log screen views and named events,
 * all gated by the enabled flag.
 */
package net.cyvolor.iam.ui;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class Analytics {

    private static boolean enabled = true;
    private static boolean sessionStarted = false;

    public static void startSession(Context context) {

        if (enabled && context != null) {

            // Flurry's own logging is turned off and the agent initialised on each session start.
            FlurryAgent.setLogEnabled(false);
            FlurryAgent.init(context, "YOUR_FLURRY_API_KEY");

            FlurryAgent.onStartSession(context);
            sessionStarted = true;
        }
    }

    public static void endSession(Context context) {

        // Runs when enabled is set or a session was started, so while enabled it ends a session
        // even if no start preceded it.
        if (enabled || sessionStarted) {
            FlurryAgent.onEndSession(context);
            sessionStarted = false;
        }

    }

    public static void logScreen (String screenName) {

        if (enabled) {
            Map<String, String> params = new HashMap<String, String> ();
            // Every screen is logged under one event name, with the screen name as its parameter.
            params.put("Screen name", screenName);
            FlurryAgent.logEvent("Screen shown", params);
        }
    }

    public static void logEvent (String eventName) {

        if (enabled) {

            FlurryAgent.logEvent(eventName);
        }
    }

    public static void logLogout () {
        logEvent("Logout");
    }

    public static void logLoginRequested () {
        logEvent("Login page requested");
    }
}
