/*
 * Splits the values on semicolons and scales each bar to the largest value (at least 1) over 90%
 * of the height above the label strip, then returns PNG bytes.
 */
package com.jalnolix.mobiletogether.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;

/**
 * Part of the engine stand-in (see Engine): draws a chart control as a PNG, one bar per
 * "label:value" entry of its values.
 */
class Charts
{
	static byte[] barChart(String values, int width, int height)
	{
		String[] entries = values.isEmpty() ? new String[0] : values.split(";");
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint bar = new Paint();
		bar.setColor(Color.rgb(30, 111, 184));
		Paint text = new Paint();
		text.setColor(Color.BLACK);
		text.setTextSize(height / 10f);
		text.setAntiAlias(true);
		double max = 1;
		for (String entry : entries)
			max = Math.max(max, number(entry));
		float slot = entries.length > 0 ? (float)width / entries.length : width;
		float base = height - text.getTextSize() * 1.5f;
		for (int i = 0; i < entries.length; ++i)
		{
			float top = base - (float)(number(entries[i]) / max * base * 0.9);
			canvas.drawRect(i * slot + slot * 0.15f, top, (i + 1) * slot - slot * 0.15f, base, bar);
			canvas.drawText(entries[i].split(":")[0], i * slot + slot * 0.15f, height - text.getTextSize() * 0.3f, text);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	private static double number(String entry)
	{
		int colon = entry.indexOf(':');
		try
		{
			return Double.parseDouble(colon >= 0 ? entry.substring(colon + 1).trim() : entry.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
}
