/*
 * Placeholder row showing the mobcore_Loading string that starts loading more rows once it scrolls
 * into view. On its first draw it looks up its table's scroll container and listens for scrolling.
 * Each draw or scroll then tests whether 30% of its height, at its top or bottom end, lies in the
 * visible area; if so, it sets isBackgroundTask and posts a ScrollRestorer after 200 ms.
 * Placeholders share one container through chainedView, because a container keeps only one scroll
 * listener.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.jalnolix.mobiletogether.R;

class LoadingTextView extends TextView implements NestedScrollView.OnScrollChangeListener
{
    OnDemandTableLayout owner;
    FixedHeightScrollView scrollView;
    long itemId;
    final Rect visibleRect = new Rect();
    LoadingTextView chainedView = null;
    boolean listening = true;
    boolean anchorToBottom;

    public LoadingTextView(Context context, OnDemandTableLayout owner, long itemId, boolean anchorToBottom)
    {
        super(context);
        this.owner = owner;
        scrollView = null;
        this.itemId = itemId;
        this.anchorToBottom = anchorToBottom;
        setTextSize(MobileTogetherWorkingActivity.mediumTextSize);
        setSingleLine(true);
        setTypeface(owner.getTypeface(false, true));
        setGravity((getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) + Gravity.CENTER);
        setGravity((getGravity() & Gravity.VERTICAL_GRAVITY_MASK) + Gravity.CENTER_HORIZONTAL);
        setText(R.string.mobcore_Loading);
        setTextColor(Color.rgb(128,203,196));
        MobileTogetherWorkingActivity activity = getActivity();
        // The minimum height is five times the base text size converted to pixels; for example, 28
        // px becomes 140 px.
        int minHeight = (int)(activity.getSpToPx(activity.getBaseTextSize()) * 5.0f);
        setMinHeight(minHeight);
        setMinimumHeight(minHeight);
    }

    MobileTogetherWorkingActivity getActivity()
    {
        return (MobileTogetherWorkingActivity)getContext();
    }

    void detach()
    {
        // The listener is removed only if this view had registered it. It is then handed to the
        // chained view, which is marked as listening.
        if (scrollView != null && listening)
            scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) null);
        if (chainedView != null && scrollView != null)
        {
            chainedView.listening = true;
            scrollView.setOnScrollChangeListener(chainedView);
        }
        scrollView = null;
        owner = null;
        chainedView = null;
    }

    void scrollIfVisible()
    {
        MobileTogetherWorkingActivity activity = getActivity();
        // While isBackgroundTask is set, nothing is posted; ScrollRestorer or ScrollLayoutListener
        // clears it again. The chain is still walked below.
        if (scrollView != null && !activity.isBackgroundTask)
        {
            scrollView.getDrawingRect(visibleRect);
            float y0, y1;
            if (anchorToBottom)
            {
                y1 = getBottom();
                y0 = y1 - getHeight() * 0.3f;
            }
            else
            {
                y0 = getY();
                y1 = y0 + getHeight() * 0.3f;
            }
            // Example: with getY() 900 and a height of 100, the top 30 px span 900 to 930. The
            // view counts as visible when the visible rect starts at or above 900 and reaches 930
            // or further.
            boolean isVisible = visibleRect.top <= y0 && visibleRect.bottom >= y1;
            if (isVisible)
            {
                activity.isBackgroundTask = true;
                postDelayed(new ScrollRestorer(this, activity), 200);
            }
        }
        if (chainedView != null)
            chainedView.scrollIfVisible();
    }

    @Override
    synchronized protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (scrollView == null && owner != null)
        {
            // The container is looked up by the owner's tableId at draw time; a view with
            // listening false stays unregistered until detach hands it the listener.
            scrollView = getActivity().findVideoContainer(owner.tableId);
            if (scrollView != null && listening)
            {
                scrollView.setOnScrollChangeListener(this);
            }
        }
        scrollIfVisible();
    }

    @Override
    public void onScrollChange(NestedScrollView scrollView, int x, int y, int oldX, int oldY)
    {
        scrollIfVisible();
    }
}
