/*
 * Opens the app store page named by a string resource. It builds an Amazon store link, a custom
 * market link or a Google Play link depending on which market MarketLauncher reports.
 */
package com.vallario.songs;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1599954494_da2a9f07c6 {

    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1599954494_da2a9f07c6_sublink);
        if (MarketLauncher.isAmazonMarket()) {
            String pkgName = MarketLauncher.parsePackageName(sublink);
            // An empty package name cannot form an Amazon link, so a toast is shown instead.
            if (pkgName.length() > 0)
                MarketLauncher.openMarketLink(context, "amzn://apps/" + pkgName, "http://www.amazon.com/gp/mas/dl/" + pkgName);
            else
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            return;
        }
        if (MarketLauncher.isCustomMarket()) {
            String marketLink = MarketLauncher.getCustomMarketLink(context, sublink);
            // A null or empty custom link opens nothing.
            if (marketLink != null && !marketLink.equals(""))
                MarketLauncher.openMarketLink(context, marketLink, marketLink);
            return;
        }
        MarketLauncher.openMarketLink(context, "market://" + sublink, ((sublink.startsWith("details?") || sublink.startsWith("developer?")) ? "http://play.google.com/store/apps/" : (sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" : "http://play.google.com/store/")) + sublink);
    }

}
