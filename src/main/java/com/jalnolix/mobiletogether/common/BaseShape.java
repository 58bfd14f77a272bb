package com.jalnolix.mobiletogether.common;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * A stroked line shape: the path is rebuilt on each draw, the paint strokes it. A border type or
 * line width of 0 draws nothing.
 */
class BaseShape
{
	final Path path = new Path();
	final Paint paint = new Paint();
	int borderType = 1;
	int lineWidth = 1;
	int offsetX = 0;
	int offsetY = 0;
	int color = Color.GRAY;

	BaseShape()
	{
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setColor(color);
	}

	/**
	 * Takes over the colour and a line width scaled to the table's density, before the shape is
	 * drawn by the table.
	 */
	void attachTo(OnDemandTableLayout table)
	{
		paint.setColor(color);
		paint.setStrokeWidth(lineWidth * table.getResources().getDisplayMetrics().density);
	}
}
