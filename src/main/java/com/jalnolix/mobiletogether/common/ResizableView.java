package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.view.View;

/**
 * A view that draws its shape along its edge; its size comes from the layout params it is given.
 */
class ResizableView extends View
{
	final BaseShape shape = new BaseShape();

	ResizableView(Context context)
	{
		super(context);
	}
}
