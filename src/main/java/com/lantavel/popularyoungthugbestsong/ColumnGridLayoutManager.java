/*
 * A GridLayoutManager that, when the theme asks for a fixed column width, turns a base span count
 * into one that fits the RecyclerView's actual width. setSpanCount records the base, while
 * computed counts go straight to super.setSpanCount. Attaching computes the count at once, or, if
 * the view has no width yet, registers a one-shot global layout listener that recomputes after
 * layout.
 */
package com.lantavel.popularyoungthugbestsong;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Held weakly so the manager does not keep a detached view alive; an empty reference makes
     * computeSpanCount return the base unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;

    
    protected final class SpanCountListener implements android.view.ViewTreeObserver.OnGlobalLayoutListener
    { 
        private RecyclerView recyclerView;
        
        
        public SpanCountListener(RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
        }

        
        @Override
        public final void onGlobalLayout()
        {
            View listenerView = recyclerView;
            // removeOnGlobalLayoutListener exists only from API 16, so older releases use the
            // deprecated name; removing itself first makes the listener run once.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) 
            {
                listenerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else 
            {
                listenerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
    

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
    }


    protected final int computeSpanCount(int baseSpanCount)
    {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) return baseSpanCount;
        if (recyclerView.getWidth() == 0) 
        {
            // Not laid out yet; recompute once the width is known.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountListener(recyclerView));
            return baseSpanCount;
        }
        Context context = recyclerView.getContext();
        if (ThemeAttributes.hasFixedColumnWidth(context)) 
        {
            int containerWidth = recyclerView.getWidth();
            // Pick the column count that gives the column width 
            // closest to the desired width.
            int desiredColumnWidth = ThemeAttributes.getGridWidth(context) / baseSpanCount;
            int bestColumnCount = baseSpanCount;
            // At most nine counts are tried, from the base upward.
            int limit = baseSpanCount + 9;
            int previousDiff = Integer.MAX_VALUE;  
            int bestDiff = Integer.MAX_VALUE;  
            for (int candidate = baseSpanCount; candidate < limit; candidate++)
            {
                int candidateColumnWidth = containerWidth / candidate;
                int diff = Math.abs(candidateColumnWidth - desiredColumnWidth);
                if (diff < bestDiff) 
                {
                    bestDiff = diff;
                    bestColumnCount = candidate;
                }
                else if (diff > previousDiff) 
                {
                    // The difference is growing again; stop searching.
                    break;
                }
                previousDiff = diff;
            }
            return bestColumnCount;
        }
        else 
        {
            return baseSpanCount;
        }
    }

    
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView)
    {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // The base stored in the spanCount field is the input, so repeated attaches never compound
        // earlier results.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    
    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Clearing the reference makes later computations fall back to the base count until the
        // next attach.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }


    /**
     * Records each count a caller sets, the constructor's included, as the base. Computed counts
     * go to super.setSpanCount, so every recomputation starts from the base.
     */
    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
