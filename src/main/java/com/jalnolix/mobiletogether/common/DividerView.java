/*
 * Draws a horizontal line across the full measured width at the view's top edge, using the
 * inherited shape's path and paint, unless the line width is zero.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.graphics.Canvas;

class DividerView extends ResizableView {

	DividerView(Context context) {
		super(context);
	}

	@Override
	public void onDraw( Canvas canvas )
	{
		if ( shape.lineWidth != 0 )
		{
			shape.path.reset();
			shape.path.moveTo(0, 0);
			shape.path.lineTo(getMeasuredWidth(), 0);
			canvas.drawPath(shape.path, shape.paint);
		}
	}
}
