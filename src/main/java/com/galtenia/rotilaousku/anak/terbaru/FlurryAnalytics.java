/*
 * Static helpers that send Flurry events tagged with the package name. Each one acts only while a
 * Flurry session is active and does nothing otherwise.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public final class FlurryAnalytics {

    public static boolean isReady() {
        return FlurryAgent.isSessionActive();
    }

    public static void logPageView(final String activityType) {
        if (isReady()) {
            final Map<String, String> eventParams = new HashMap<String, String>();
            eventParams.put("package_name", "com.galtenia.rotilaousku.anak.terbaru");
            // A null or empty activity type leaves out the activity_type key, so page_view then
            // carries only package_name.
            if (activityType != null && !activityType.equals("")) {
                eventParams.put("activity_type", activityType);
            }
            FlurryAgent.logEvent("page_view", eventParams);
        }
    }

    public static void logBannerAdView() {
        if (isReady()) {
            final Map<String, String> eventParams = new HashMap<String, String>();
            eventParams.put("package_name", "com.galtenia.rotilaousku.anak.terbaru");
            FlurryAgent.logEvent("banner_ad", eventParams);
        }
    }

    /**
     * Ends the session only if one is active, so a call with no session does nothing.
     */
    public static void endSession(Context context) {
        if (isReady()) {
            FlurryAgent.onEndSession(context);
        }
    }

}
