/*
 * Tests the store link launcher: each case registers a fake viewer activity for one link, runs the
 * launcher against the application, and reads the data of the activity it started. Only a link
 * with a registered viewer can be opened, so the market link is expected when it resolves and the
 * web link otherwise. A third test checks the static id parser.
 */
package com.vallario.songs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MarketLauncherTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Installs an app that views the given link. */
    private void installViewerOf(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "viewer";
        info.activityInfo.name = "Viewer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    private String runAndGetOpenedLink() {
        // With activity checking on, starting an intent that no registered activity resolves
        // throws instead of being recorded, so only the installed link can open.
        shadowOf(app).checkActivities(true);
        new Googleplay_1599954494_da2a9f07c6().runIntent(app);
        return shadowOf(app).getNextStartedActivity().getDataString();
    }

    @Test
    public void runIntentOpensTheStoreLink() {
        installViewerOf("market://details?id=com.vallario.songs");
        assertEquals("market://details?id=com.vallario.songs", runAndGetOpenedLink());
    }

    @Test
    public void runIntentFallsBackToTheWebWithoutAStoreApp() {
        String web = "http://play.google.com/store/apps/details?id=com.vallario.songs";
        installViewerOf(web);
        assertEquals(web, runAndGetOpenedLink());
    }

    @Test
    public void parsePackageNameFindsTheIdOrNone() {
        // Expected results: the id value wherever it sits in the query, an empty string when there
        // is none, and empty for a developer link even though it has an id parameter.
        assertEquals("a.b", MarketLauncher.parsePackageName("details?hl=en&id=a.b&x=1"));
        assertEquals("", MarketLauncher.parsePackageName("details?hl=en"));
        assertEquals("", MarketLauncher.parsePackageName("developer?id=Someone"));
    }
}
