package com.vallario.songs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store links. Which store a build is for is chosen when the app is built; this build is
 * for Google Play.
 */
public class MarketLauncher {

    /** True in a build for the Amazon store. */
    public static boolean isAmazonMarket() {
        return false;
    }

    /** True in a build for a store with links of its own. */
    public static boolean isCustomMarket() {
        return false;
    }

    /**
     * The package name in a details sublink such as "details?id=com.example.app&hl=en", or an
     * empty string when the sublink names none.
     */
    public static String parsePackageName(String sublink) {
        // Only sublinks that start with "details?" are parsed; null gives an empty string.
        if (sublink == null || !sublink.startsWith("details?")) return "";
        for (String param : sublink.substring("details?".length()).split("&")) {
            // The first id parameter wins and its value is not URL-decoded.
            // "details?id=com.example.app&hl=en" gives "com.example.app".
            if (param.startsWith("id=")) return param.substring("id=".length());
        }
        return "";
    }

    /** The custom store's link for a sublink; this build has no custom store, so none. */
    public static String getCustomMarketLink(Context context, String sublink) {
        return null;
    }

    /**
     * Opens the link; when no app on the device handles it, opens the fallback web link instead.
     * Tells the user when neither can be opened.
     */
    public static void openMarketLink(Context context, String uri, String fallbackUrl) {
        // The fallback is tried only when the first link has no handler. The toast shows only when
        // both fail.
        if (!startView(context, uri) && !startView(context, fallbackUrl)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean startView(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // A context that is not an activity can start one only in a new task.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
