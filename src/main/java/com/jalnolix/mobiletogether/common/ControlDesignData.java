package com.jalnolix.mobiletogether.common;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * A table cell that is drawn by its table instead of being a view: its text, style, bounds and
 * the line starts of wrapped text.
 */
class ControlDesignData extends TextStyle
{
	private static final Paint metricsPaint = new Paint();

	boolean alignmentEnabled = true;
	boolean verticalAlignEnabled = false;
	boolean multiline = false;
	boolean ellipsize = false;
	/** Integer.MIN_VALUE means no background */
	int backgroundColor = Integer.MIN_VALUE;
	int textColor;
	/** character offset of each wrapped line, null for none */
	int[] lineStarts = null;

	ControlDesignData()
	{
		text = "";
	}

	private Paint.FontMetricsInt getFontMetrics()
	{
		MobileTogetherWorkingActivity activity = MobileTogetherWorkingActivity.getRunningActivity();
		float scaledDensity = activity != null ? activity.getSpToPx(1) : 1;
		synchronized (metricsPaint)
		{
			metricsPaint.setTextSize(getSize() * scaledDensity);
			metricsPaint.setTypeface(Typeface.create(Typeface.DEFAULT, (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0)));
			return metricsPaint.getFontMetricsInt();
		}
	}

	/** pixel height of one line of text */
	int getTextHeight()
	{
		Paint.FontMetricsInt fm = getFontMetrics();
		return fm.descent - fm.ascent;
	}

	/** distance between the baselines of two lines */
	int getLineHeight()
	{
		Paint.FontMetricsInt fm = getFontMetrics();
		return fm.descent - fm.ascent + fm.leading;
	}

	/** distance from the top of the text to its baseline */
	int getBaselineOffset()
	{
		return -getFontMetrics().ascent;
	}
}
