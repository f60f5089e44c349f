/*
 * Checks the span count ColumnGridLayoutManager settles on for large and normal screens, and that
 * a DetachingRecyclerView gives up its adapter when it leaves the window. The layout tests size a
 * recycler at 2000 by 500 px in an activity whose screen qualifiers fix width, size class and
 * density, then run the main looper so layout takes place.
 */
package com.vallario.songs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Lays out a recycler twice the 1000 px screen's width, with 2 spans asked for. */
    private ColumnGridLayoutManager layOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(manager);
        // At mdpi one dp is one pixel, so the w1000dp qualifier makes the screen 1000 px wide and
        // the recycler twice that.
        activity.setContentView(recycler, new FrameLayout.LayoutParams(2000, 500));
        ShadowLooper.idleMainLooper();
        return manager;
    }

    @Test
    @Config(qualifiers = "w1000dp-h800dp-large-mdpi")
    public void largeScreenSpanCountFollowsRecyclerWidth() {
        // Columns nearest to 1000 / 2 px wide in 2000 px: 4.
        assertEquals(4, layOut().getSpanCount());
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-normal-mdpi")
    public void smallScreenKeepsSpanCount() {
        // On a normal-size screen the 2 requested spans are kept.
        assertEquals(2, layOut().getSpanCount());
    }

    @Test
    public void detachedRecyclerDropsItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new ColumnGridLayoutManager(activity, 1));
        // An empty adapter is enough, since only whether the recycler drops it matters.
        recycler.setAdapter(new android.support.v7.widget.RecyclerView.Adapter() {
            @Override public android.support.v7.widget.RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup p, int t) { return null; }
            @Override public void onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder h, int i) { }
            @Override public int getItemCount() { return 0; }
        });
        activity.setContentView(recycler);
        ShadowLooper.idleMainLooper();
        // Replacing the content view detaches the recycler from the window.
        activity.setContentView(new FrameLayout(activity));
        assertEquals(null, recycler.getAdapter());
    }
}
