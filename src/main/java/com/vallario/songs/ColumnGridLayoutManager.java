/*
 * Chooses a grid column count from the width of the attached RecyclerView. Attaching stores a weak
 * reference to the view and recomputes the count; if the view has no width yet, a one-shot layout
 * listener recomputes it after layout. The overridden setSpanCount keeps a copy of the count in a
 * field, which later recomputations start from.
 */
package com.vallario.songs;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Adjusts the span count to the width of the attached RecyclerView
 */

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    // Picks the span count whose column width comes closest to the screen width divided by
    // the given span count
    protected final int computeSpanCount(final int spanCount) {
        // Without an attached view there is no width to measure, so the requested count is
        // returned unchanged.
        RecyclerView recycler = this.recyclerRef.get();
        if (recycler == null) return spanCount;
        if (recycler.getWidth() == 0) {
            // Recompute once the view has been laid out
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanLayoutListener(recycler));
            return spanCount;
        }

        final Context context = recycler.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            final int recyclerViewWidth = recycler.getWidth();
            final int screenWidth = ScreenUtils.getScreenWidth(context);
            int bestSpanCount = spanCount;
            // Tries counts spanCount to spanCount+8, aiming at a column width of
            // screenWidth/spanCount, and stops once the gap grows. Example: view 1200, screen
            // 1000, spanCount 2 gives target 500; 2 gives gap 100, 3 ties at 100 and keeps 2, 4
            // gives 200 and returns 2.
            int bestDeltaSpan = Integer.MAX_VALUE;
            int prevDeltaSpan = Integer.MAX_VALUE;
            int candidateCount = 9;

            for (int i = 0; i < candidateCount; i++) {
                int spanCountCandidate = spanCount + i;
                int columnWidth = recyclerViewWidth / spanCountCandidate;
                int deltaSpan = Math.abs(columnWidth - screenWidth / spanCount);
                if (deltaSpan < bestDeltaSpan) {
                    bestSpanCount = spanCountCandidate;
                    bestDeltaSpan = deltaSpan;
                } else if (deltaSpan > prevDeltaSpan) {
                    return bestSpanCount;
                }
                prevDeltaSpan = deltaSpan;
            }
            return bestSpanCount;
        } else {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // The reference must be set before computeSpanCount, which reads it.
        recyclerRef = new WeakReference<>(view);
        int spanCount = computeSpanCount(this.spanCount);
        this.setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Clearing the reference keeps the view from being held after detach and makes
        // computeSpanCount return its input.
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps the field in step so computeSpanCount starts from the last count set.
        this.spanCount = spanCount;
    }

    protected final class SpanLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public SpanLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removing itself first makes the listener run only once; the older method is
                // needed below Jelly Bean.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else{
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager)recyclerView.getLayoutManager())
                    .setSpanCount(computeSpanCount(spanCount));
        }
    }
}
