package com.galtenia.rotilaousku.anak.terbaru;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchListener implements FlurryAgentListener {

    AppLaunchListener() {
    }

    @Override
    public void onSessionStarted() {
        // The package name goes to the session properties directly here and again inside the
        // app_launch parameters.
        FlurryAgent.addSessionProperty("package_name", "com.galtenia.rotilaousku.anak.terbaru");
        final Map<String, String> eventParams = new HashMap<String, String>();
        eventParams.put("package_name", "com.galtenia.rotilaousku.anak.terbaru");
        FlurryAgent.logEvent("app_launch", eventParams);
    }
}
