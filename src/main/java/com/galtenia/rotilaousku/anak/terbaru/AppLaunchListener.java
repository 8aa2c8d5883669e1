package com.galtenia.rotilaousku.anak.terbaru;

import com.flurry.android.a;
import com.flurry.android.b;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchListener implements b {

    AppLaunchListener() {
    }

    @Override
    public void a() {
        // The package name goes to a.a directly here and again inside the app_launch parameters.
        a.a("package_name", "com.galtenia.rotilaousku.anak.terbaru");
        final Map<String, String> eventParams = new HashMap<String, String>();
        eventParams.put("package_name", "com.galtenia.rotilaousku.anak.terbaru");
        a.a("app_launch", eventParams);
    }
}
