/*
 * Runnable that applies one deferred background change: either a Drawable on a View, or a colour
 * on the cell with a given id in an OnDemandTableLayout, which is then invalidated. Afterwards it
 * clears highlightTask and handler on the active MobileTogetherWorkingActivity, if one exists.
 */
package com.jalnolix.mobiletogether.common;

import android.graphics.drawable.Drawable;
import android.view.View;

class DrawableUpdater implements Runnable
{
    View view = null;
    Drawable background = null;
    OnDemandTableLayout target = null;
    long id = 0;
    int backgroundColor = 0;

    DrawableUpdater(View view, Drawable drawable)
    {
        this.view = view;
        this.background = drawable;
    }

    @Override
    public void run()
    {
        if (view != null)
        {
            view.setBackground(background);
        }
        // Each constructor sets only one of view and target, so at most one of these two branches
        // runs.
        if (target != null)
        {
            target.setCellBackground(id, backgroundColor);
            target.invalidate();
        }
        if (MobileTogetherWorkingActivity.getActiveInstance() != null)
        {
            MobileTogetherWorkingActivity.getActiveInstance().highlightTask = null;
            MobileTogetherWorkingActivity.getActiveInstance().handler = null;
        }
    }

    DrawableUpdater(OnDemandTableLayout target, long id, int backgroundColor)
    {
        this.target = target;
        this.id = id;
        this.backgroundColor = backgroundColor;
    }
}
