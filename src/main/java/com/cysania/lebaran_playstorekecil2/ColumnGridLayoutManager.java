package com.cysania.lebaran_playstorekecil2;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that adjusts its span count to the width of the recycler view.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /** The weak reference to the recycler view */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<RecyclerView>(null);

    /** The defined column count, from which each span count is calculated */
    protected int spanCount;

    /**
     * Calculated an optimal span count
     *
     * @param defaultSpanCount  the default span count
     * @return  an updated span count
     */
    protected final int calculateSpanCount(int defaultSpanCount) {
        // The default count is returned unchanged when there is no view, in portrait, or when no
        // closer fit is found.
        int calculated = defaultSpanCount;
        RecyclerView recycler = recyclerViewRef.get();
        if (recycler == null) {
            return calculated;
        }

        // Return the default span count if the recycler hasn't been laid out yet
        if (recycler.getWidth() == 0) {
            // Recalculate once the layout is done
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recycler));
            return defaultSpanCount;
        }

        // Calculate the ideal number of columns based on the available width and the width of
        // the recycler view
        int recyclerViewWidth;
        Context context = recycler.getContext();
        if (ScreenUtils.isLandscape(context)) {
            recyclerViewWidth = recycler.getWidth();
            int screenWidth = ScreenUtils.getScreenWidth(context);
            // The ideal column width is the screen width split into defaultSpanCount columns. A
            // defaultSpanCount of 0 throws ArithmeticException here.
            int screenColumnWidth = screenWidth / defaultSpanCount;

            // Try increasing column counts, keeping track of the difference between the ideal
            // screen column width and the actual width, until the difference starts to grow
            // (i.e. we've passed the local optimum)
            int columnCount;
            int columnWidth;
            int lastDiff = Integer.MAX_VALUE, diff = Integer.MAX_VALUE;
            // Tries defaultSpanCount up to defaultSpanCount+8 columns. Example: width 1800, screen
            // 1000, default 2: ideal width 500; 2 columns gives a diff of 400, 3 gives 100, 4
            // gives 50, 5 gives 140, so 4 is chosen.
            for (int i = 0; i < 9; i++) {
                columnCount = i + defaultSpanCount;
                columnWidth = recyclerViewWidth / columnCount;
                diff = Math.abs(columnWidth - screenColumnWidth);
                // An equal diff neither updates nor stops the search, so on a tie the lower count
                // is kept.
                if (diff < lastDiff) {
                    // Closer to ideal - keep searching
                    calculated = columnCount;
                    lastDiff = diff;
                }
                else if (diff > lastDiff) {
                    // Farther away from ideal - break
                    break;
                }
            }
        }

        return calculated;
    }

    /** @see GridLayoutManager#GridLayoutManager(Context, int) */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.spanCount = spanCount;
    }

    /** @see GridLayoutManager#onAttachedToWindow(RecyclerView) */
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // The defined count is passed in as the starting value, so every recalculation starts
        // from the same default.
        setSpanCount(calculateSpanCount(this.spanCount));
    }

    /** @see GridLayoutManager#onDetachedFromWindow(RecyclerView, RecyclerView.Recycler) */
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    /** Updates the span count once the recycler view has been laid out */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The old method name is needed before JELLY_BEAN, when
                // removeOnGlobalLayoutListener does not exist.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
