/*
 * Replaces FlurryAgent.logEvent with a recorder so tests can read which events the app logged and
 * with which parameters. Entries keep call order in one static list shared by every test in the
 * JVM, so a test clears it before acting.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Keeps the events that the app logs to the analytics agent, for a test to read, in place of
 * sending them. Used with instrumentedPackages = "com.flurry.android".
 */
@Implements(FlurryAgent.class)
public class ShadowFlurryAgent {

    /**
     * Static and never cleared here; each test that reads it clears it first.
     */
    static final List<Map.Entry<String, Map<String, String>>> events =
            new ArrayList<Map.Entry<String, Map<String, String>>>();

    @Implementation
    protected static FlurryEventRecordStatus logEvent(String eventName, Map<String, String> parameters) {
        events.add(new AbstractMap.SimpleEntry<String, Map<String, String>>(eventName, parameters));
        // Always answers recorded, whatever the name or parameters.
        return FlurryEventRecordStatus.kFlurryEventRecorded;
    }
}
