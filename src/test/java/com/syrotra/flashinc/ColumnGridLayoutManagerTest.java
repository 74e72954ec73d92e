/*
 * Checks how ColumnGridLayoutManager picks its column count from the RecyclerView's width on mdpi
 * screens, where 1 dp is 1 px. showGrid builds a plain activity whose only content is the grid,
 * then idles the main looper so the first layout runs. In landscape the count is fitted to a
 * reference width of 1080 divided by the given span; in portrait the span is kept.
 */
package com.syrotra.flashinc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private RecyclerView showGrid(int span) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, span));
        activity.setContentView(recyclerView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        return recyclerView;
    }

    private static int spanOf(RecyclerView recyclerView) {
        return ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    /** Attached before its first layout, the grid waits for it, then fits 4 columns: 480 px is nearest the 540 px reference. */
    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void landscapeGridAdaptsAfterFirstLayout() {
        RecyclerView recyclerView = showGrid(2);
        assertEquals(1920, recyclerView.getWidth());
        assertEquals(4, spanOf(recyclerView));
    }

    /** Attached when its width is already known, the count is worked out at once. */
    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void reattachedGridAdaptsAtOnce() {
        RecyclerView recyclerView = showGrid(3);
        ColumnGridLayoutManager manager = (ColumnGridLayoutManager) recyclerView.getLayoutManager();
        // Reference 1080 / 3 = 360: width 1920 gives 5 (384) over 6 (320).
        assertEquals(5, spanOf(recyclerView));
        // The new span takes effect on the next attach: reference 540, and 4 columns of 480 px.
        manager.setSpanCount(2);
        manager.onAttachedToWindow(recyclerView);
        assertEquals(4, spanOf(recyclerView));
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
    public void portraitGridKeepsItsSpan() {
        assertEquals(2, spanOf(showGrid(2)));
    }

    /** Detached, the manager keeps its span; attached again, it fits its columns as before. */
    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void detachedManagerKeepsItsSpan() {
        RecyclerView recyclerView = showGrid(2);
        ColumnGridLayoutManager manager = (ColumnGridLayoutManager) recyclerView.getLayoutManager();
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        parent.removeView(recyclerView);
        // Detached, there is no width to fit against, so the given span comes back unchanged.
        assertEquals(3, manager.computeSpanCount(3));
        parent.addView(recyclerView);
        // 4 again, not 7: fitting from the current 4 would give reference 270 and 7 columns of 274
        // px, so the fit starts from span 2.
        assertEquals(4, spanOf(recyclerView));
    }
}
