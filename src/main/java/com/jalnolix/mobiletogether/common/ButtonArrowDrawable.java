/*
 * Draws an open ">" arrow of two strokes in the button's current text color. Its size comes from
 * the button's text size, divided by the application's scaledDensity and scaled by 1.1. Width
 * equals height, so the arrow fits a square. draw reads both values again on every call, so the
 * arrow follows later changes to the text size or text color.
 */
package com.jalnolix.mobiletogether.common;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.widget.Button;

class ButtonArrowDrawable extends Drawable
{
	Button button;
	Path path;
	Paint paint;
	final float scale = 1.1f;
		
	ButtonArrowDrawable(Button button)
	{
		super();
		this.button = button;
		paint = new Paint();			
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setStrokeJoin(Paint.Join.MITER);
		path = new Path();
	}

	@Override
	public void draw(Canvas canvas)
	{
		int letterSize = getIntrinsicWidth(); 
		int lineHeight = getIntrinsicHeight();
		
		int color = button.getCurrentTextColor();
		
		paint.setColor(color);
		float lineWidth;

		// Stroke width steps with the height: under 10 gives 1, 10 to 19 gives 2, 20 to 29 gives
		// 3, and anything larger gives 4. For example, a height of 22 draws 3-pixel lines.
		if (lineHeight < 10)
		{
			lineWidth = 1;
		}
		else if (lineHeight < 20)
		{
			lineWidth = 2;
		}
		else if (lineHeight < 30)
		{
			lineWidth = 3;
		}
		else
		{
			lineWidth = 4;			
		}
		paint.setStrokeWidth(lineWidth);
			
		path.reset();			
		// The strokes go from the top middle to the right middle and back to the bottom middle, so
		// only the right half of the square is drawn on; lineHeight / 2 is integer division.
		path.moveTo(letterSize * 0.5f, 0);
		path.lineTo(letterSize, lineHeight / 2);
		path.lineTo(letterSize * 0.5f, lineHeight);
			
		canvas.drawPath(path, paint);
	}

	@Override
	public void setAlpha(int alpha) { }

	@Override
	public void setColorFilter(ColorFilter cf) { }

	@Override
	public int getOpacity()
	{
		return PixelFormat.TRANSLUCENT;
	}

	public int getIntrinsicHeight() {
		   // Example: a text size of 48 px at scaledDensity 3 gives 16, times 1.1 is 17.6, which
		   // rounds to 18.
		   return Math.round((button.getTextSize() / MobileTogetherActivityBase.s_m_oApplicationContext.getResources().getDisplayMetrics().scaledDensity) * scale);
	}

	public int getIntrinsicWidth() {	
		return getIntrinsicHeight();
		}
}
