/*
 * Draws the left-edge line only when the inherited shape's borderType is nonzero, using
 * shape.paint and the view's measured height.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.graphics.Canvas;

class VerticalLineView extends ResizableView {
	VerticalLineView(final Context ctx) {
		super(ctx);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// draws a vertical line along the left edge
		if (shape.borderType != 0) {
			// The shared path is reset first, so segments from earlier draws do not pile up.
			shape.path.reset();
			shape.path.moveTo(0, 0);
			shape.path.lineTo(0, getMeasuredHeight());
			canvas.drawPath(shape.path, shape.paint);
		}
	}
}
