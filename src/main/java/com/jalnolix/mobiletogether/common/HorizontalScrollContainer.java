/*
 * Horizontal scroll view built from a context only; its attach override adds nothing to the base
 * behaviour.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.widget.HorizontalScrollView;

class HorizontalScrollContainer extends HorizontalScrollView
{
	HorizontalScrollContainer(Context context)
	{
		super(context);
	}
	
	@Override
	public void onAttachedToWindow() // Called only from UI thread
	{
		super.onAttachedToWindow();
	}
}
