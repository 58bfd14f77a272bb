/*
 * Strokes one straight line from the top-left to the bottom-right corner of bounds, reusing the
 * inherited path and paint.
 */
package com.jalnolix.mobiletogether.common;

import android.graphics.Canvas;
import android.graphics.Rect;

class DiagonalLineDrawable extends BaseShape {

	final Rect bounds = new Rect();
	
	void drawDiagonal(Canvas canvas) {

		path.reset();
		path.moveTo(bounds.left, bounds.top);
		path.lineTo(bounds.right, bounds.bottom);
		canvas.drawPath(path, paint);

	}
	
}
