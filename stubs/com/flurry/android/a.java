/*
 * Stand-in for the Flurry analytics agent (FlurryAgent), under the name the app's code uses.
 * Analytics is an outside service that is not rebuilt here: this keeps the session state and
 * what is logged in memory and sends nothing.
 */
package com.flurry.android;

import android.content.Context;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class a {

    /** Events logged so far: name and parameters. */
    public static final List<Map.Entry<String, Map<String, String>>> events =
            new ArrayList<Map.Entry<String, Map<String, String>>>();
    /** Properties added to the session. */
    public static final Map<String, String> sessionProperties = new HashMap<String, String>();

    private static boolean sessionActive;

    private a() {
    }

    /** Starts a session and tells the listener that it has started. */
    public static void a(Context context, b listener) {
        sessionActive = true;
        listener.a();
    }

    /** Whether a session is active. */
    public static boolean a() {
        return sessionActive;
    }

    /** Logs an event with its parameters. */
    public static void a(String eventName, Map<String, String> parameters) {
        events.add(new AbstractMap.SimpleEntry<String, Map<String, String>>(eventName, parameters));
    }

    /** Adds a property to the session. */
    public static void a(String name, String value) {
        sessionProperties.put(name, value);
    }

    /** Ends the session. */
    public static void b() {
        sessionActive = false;
    }
}
