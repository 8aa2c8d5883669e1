package com.galtenia.rotilaousku.anak.terbaru;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

public final class FlurryAnalytics {

    /**
     * Every method below checks this first and silently drops its call when it returns false.
     */
    public static boolean isReady() {
        return a.a();
    }

    public static void logPageView(final String activityType) {
        if (isReady()) {
            final Map<String, String> eventParams = new HashMap<String, String>();
            eventParams.put("package_name", "com.galtenia.rotilaousku.anak.terbaru");
            // A null or empty type is left out rather than sent as a blank value.
            if (activityType != null && !activityType.equals("")) {
                eventParams.put("activity_type", activityType);
            }
            a.a("page_view", eventParams);
        }
    }

    public static void logBannerAdView() {
        if (isReady()) {
            final Map<String, String> eventParams = new HashMap<String, String>();
            eventParams.put("package_name", "com.galtenia.rotilaousku.anak.terbaru");
            a.a("banner_ad", eventParams);
        }
    }

    public static void endSession() {
        if (isReady()) {
            a.b();
        }
    }

}
