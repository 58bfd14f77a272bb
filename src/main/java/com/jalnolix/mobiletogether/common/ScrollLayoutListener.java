/*
 * Runs after the layout that follows a chunk load. It unregisters itself, reapplies the saved
 * scroll offset now that the new rows count, clears the activity's isBackgroundTask, and rechecks
 * the loading view, which may start the next load.
 */
package com.jalnolix.mobiletogether.common;

import android.view.ViewTreeObserver;

class ScrollLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{
    final ScrollRestorer restorer;
    final int scrollY;

    ScrollLayoutListener(ScrollRestorer restorer, int scrollY)
    {
        this.restorer = restorer;
        this.scrollY = scrollY;
    }

    @Override
    public void onGlobalLayout()
    {
        if (restorer.loadingView.scrollView != null)
        {
            restorer.loadingView.scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            restorer.loadingView.scrollView.scrollTo(0, scrollY);
        }
        restorer.activity.isBackgroundTask = false;
        restorer.loadingView.scrollIfVisible();
    }
}
