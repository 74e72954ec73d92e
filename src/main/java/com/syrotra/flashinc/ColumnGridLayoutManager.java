/*
 * Grid layout manager that can raise its column count to fit the width of the attached
 * RecyclerView, keeping each column close to a reference width. The span set from outside is kept
 * as a base count. When the manager attaches, and again after the first layout if the view had no
 * width yet, computeSpanCount derives the actual count from that base and applies it without
 * overwriting it.
 */
package com.syrotra.flashinc;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    /**
     * Held weakly and cleared on detach, so computeSpanCount falls back to the base count when no
     * view is attached.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(final int spanCount) {
        RecyclerView recyclerView = this.recyclerRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        // A width of 0 means the view has not been laid out yet, so a one-shot listener retries
        // after layout and the base count is used meanwhile.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();
        if (DisplayUtils.shouldAdaptColumns(context)) {
            int width = recyclerView.getWidth();
            // The target is the column width the base count gives on the reference width, so
            // spanCount must be positive. Example: reference 1080 and base 3 give a target of 360;
            // a 1800-wide view gives diffs of 240, 90 and 0 for 3, 4 and 5 columns, then 60 for 6,
            // which is larger than the previous diff and ends the loop, so 5 is returned.
            int columnWidth = DisplayUtils.getReferenceWidth(context) / spanCount;
            int bestCount = spanCount;
            int bestDiff = Integer.MAX_VALUE;
            int previousDiff = Integer.MAX_VALUE;
            // Try up to nine extra columns; stop once the column width starts drifting away again.
            for (int extra = 0; extra < 9; extra++) {
                int candidate = spanCount + extra;
                int abs = Math.abs((width / candidate) - columnWidth);
                if (abs < bestDiff) {
                    bestCount = candidate;
                    bestDiff = abs;
                } else if (abs > previousDiff) {
                    break;
                }
                previousDiff = abs;
            }
            return bestCount;
        }
        recyclerView.getWidth();
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerRef = new WeakReference<>(recyclerView);
        // Starts from the span last set from outside; the computed count leaves that copy alone.
        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps a copy of the span set from outside, which computeSpanCount uses as its starting
        // count.
        this.spanCount = spanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            View view = this.recyclerView;
            // Removes itself before recomputing so it runs only once; releases below 16 offer only
            // the older method name.
            if (Build.VERSION.SDK_INT < 16) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super
                    .setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
