/*
 * Posted by a LoadingTextView in view, it loads the next chunk of rows for that view's itemId
 * while holding the scroll position. It clears focus from a hidden ScrollableCellView inside the
 * same scroll view, then fetches and loads the chunk and scrolls. A ScrollLayoutListener reapplies
 * the scroll after layout and clears isBackgroundTask; without a scroll view, the flag is cleared
 * here.
 */
package com.jalnolix.mobiletogether.common;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

class ScrollRestorer implements Runnable
{
    final LoadingTextView loadingView;
    final MobileTogetherWorkingActivity activity;

    ScrollRestorer(LoadingTextView loadingView, MobileTogetherWorkingActivity activity)
    {
        this.loadingView = loadingView;
        this.activity = activity;
    }

    @Override
    public void run()
    {
        int scrollY = (loadingView.scrollView != null) ? loadingView.scrollView.getScrollY() : 0;
        View parentView = (loadingView.scrollView != null) ? loadingView.scrollView.getChildAt(0) : null;
        OnDemandTableLayout parentRowGroupView = null;
        int yInit = 0;
        if (parentView instanceof OnDemandTableLayout)
        {
            parentRowGroupView = (OnDemandTableLayout)parentView;
            // Content height before the load, subtracted afterwards to find how much the new rows
            // added.
            yInit = parentRowGroupView.contentHeight;
        }
        else
            activity.LogE("unexpected parent of scrollview");

        View focusedView = activity.getCurrentFocus();
        if (focusedView != null && focusedView instanceof ScrollableCellView)
        {
            ScrollView overallScrollView = activity.currentContentView();
            if (overallScrollView != null)
            {
                overallScrollView.getHitRect(loadingView.visibleRect);
                // False means none of the focused cell is visible. Focus is cleared only if the
                // walk up its parents passes the loading view's scroll view before the outer
                // scroll view.
                if (!focusedView.getLocalVisibleRect(loadingView.visibleRect))
                {
                    View pView = focusedView;
                    while (!pView.equals(overallScrollView))
                    {
                        if (pView.equals(loadingView.scrollView))
                        {
                            focusedView.clearFocus();
                            break;
                        }
                        else if (pView.getParent() != null && pView.getParent() instanceof View)
                        {
                            pView = (View) pView.getParent();
                        }
                        else
                            break;
                    }
                }
            }
        }

        long[] loadPositions = activity.GetApi().updateTableWithNextRowGroupChunk(loadingView.itemId);
        activity.loadItems(loadPositions);

        int additionalHeight = 0;
        if (parentRowGroupView != null)
            additionalHeight = parentRowGroupView.contentHeight - yInit;
        // Example: scrollY 400 with content growing from 2000 to 2600 gives 1000, keeping the same
        // distance from the content's bottom.
        if (loadingView.anchorToBottom)
            scrollY += additionalHeight;
        if (loadingView.scrollView != null)
        {
            loadingView.scrollView.scrollTo(0, scrollY);
            ViewTreeObserver vto = loadingView.scrollView.getViewTreeObserver();
            // The listener applies the offset again after the next layout pass, when the added
            // rows count toward the scrollable height.
            vto.addOnGlobalLayoutListener(new ScrollLayoutListener(this, scrollY));
        }
        else
            activity.isBackgroundTask = false;
    }
}
