/*
 * Measures through the inherited applyMeasure, using its stored controlId, measureWidth and
 * measureHeight, and falls back to standard view measuring only when applyMeasure returns false.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;

class SizedView extends MeasurableView {
	long controlId = 0;
	int measureWidth = 0;
	int measureHeight = 0;

	SizedView(final Context ctx, long controlId) {
		super(ctx);
		this.controlId = controlId;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!applyMeasure(widthMeasureSpec, heightMeasureSpec, measureWidth, measureHeight, controlId))
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
