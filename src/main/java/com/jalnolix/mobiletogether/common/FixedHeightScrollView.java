package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

class FixedHeightScrollView extends NestedScrollView
{
	/**
	 * Sentinel meaning the parent's height spec is used unchanged.
	 */
	static final int NO_FIXED_HEIGHT = -1;
	
	public int fixedHeight = NO_FIXED_HEIGHT;
	
	FixedHeightScrollView(Context context)
	{
		super(context);
	}
	
	void resetFixedHeight()
	{
		fixedHeight = NO_FIXED_HEIGHT;
	}
	
	@Override
	public void onAttachedToWindow() // Called only from UI thread
	{
		super.onAttachedToWindow();
	}
	
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev)
    {
    	// Only ACTION_MOVE is withheld, so drags reach child views while scrolling is prevented.
    	if (MobileTogetherWorkingActivity.preventScroll)
    	{
    		// Do not intercept move events while scrolling is prevented

    		boolean mustPreventScroll = ev.getAction() == MotionEvent.ACTION_MOVE; // touch down and up are still intercepted as usual
    		
   			if (mustPreventScroll)
   	        	return false;
    	}

        return super.onInterceptTouchEvent(ev);
    }
	
	@Override
	public void onMeasure(int parentWidthMeasure, int heightMeasure)
	{
		// Replaces the parent's height spec. For example, fixedHeight 300 always measures exactly
		// 300 px tall.
		if (fixedHeight != NO_FIXED_HEIGHT)
			heightMeasure = MeasureSpec.makeMeasureSpec(fixedHeight, MeasureSpec.EXACTLY); // use this instead
		
		super.onMeasure(parentWidthMeasure, heightMeasure);
	}
}
