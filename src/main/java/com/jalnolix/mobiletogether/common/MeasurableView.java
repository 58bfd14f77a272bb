package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.view.View;

/**
 * A view whose size may be fixed by its control instead of measured.
 */
class MeasurableView extends View
{
	MeasurableView(Context context)
	{
		super(context);
	}

	/**
	 * Sets the measured size to the given one, within the parent's specs, when both sides are
	 * known (above 0). Returns false when the view must be measured the usual way.
	 */
	boolean applyMeasure(int widthSpec, int heightSpec, int measureWidth, int measureHeight, long controlId)
	{
		if (measureWidth <= 0 || measureHeight <= 0)
			return false;
		setMeasuredDimension(resolveSize(measureWidth, widthSpec), resolveSize(measureHeight, heightSpec));
		return true;
	}
}
