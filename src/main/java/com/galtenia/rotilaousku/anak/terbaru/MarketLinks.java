/*
 * Turns store links into the URI form each store expects and starts a view intent, falling back to
 * a second URI and then to a toast. STORE fixes at build time which store checks answer true.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens app-store pages. A store link is a Play path such as "details?id=..." or "dev?id=...",
 * or an Amazon path such as "android?p=...".
 */
public final class MarketLinks {
    /** The store this build is for: "amazon", "google", or "" for any store that opens market:// links. */
    static final String STORE = "";

    private MarketLinks() {
    }

    public static boolean isAmazonStore() {
        // With STORE empty, both this and isGooglePlayStore return false.
        return STORE.equals("amazon");
    }

    public static boolean isGooglePlayStore() {
        return STORE.equals("google");
    }

    /** The Amazon id of a link ("android?p=package"), or "" when the link names no app. */
    public static String parseAmazonId(String link) {
        // An Amazon path passes unchanged; "details?id=com.example.app" becomes
        // "android?p=com.example.app"; "dev?id=..." gives "".
        if (link.startsWith("android?")) {
            return link;
        }
        return link.startsWith("details?id=") ? "android?p=" + link.substring("details?id=".length()) : "";
    }

    /** The market URI of a Play link, of this app when the link is empty; null when it is no Play link. */
    public static String resolvePackageId(Context context, String link) {
        if (link.length() == 0) {
            link = "details?id=" + context.getPackageName();
        }
        if (link.startsWith("details?") || link.startsWith("dev?") || link.startsWith("developer?")) {
            return "market://" + link;
        }
        return null;
    }

    /** Views the URI, or the fallback URI when no app handles the first one. */
    public static void openLink(Context context, String uri, String fallbackUri) {
        try {
            // startActivity throws ActivityNotFoundException when no installed app handles the
            // URI, which moves on to the fallback and then to the toast.
            view(context, uri);
        } catch (ActivityNotFoundException e) {
            try {
                view(context, fallbackUri);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void view(Context context, String uri) {
        // The intent has no FLAG_ACTIVITY_NEW_TASK, so context must be an Activity.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }
}
