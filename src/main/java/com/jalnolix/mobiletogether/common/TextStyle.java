/*
 * Holds the layout and drawing settings of one text element: wrapping, font flags, alignment,
 * gravity, width limits, bounds, padding and text. Color, flags, size and style are not stored
 * here; the getters read them from the shared text style table at styleIndex.
 */
package com.jalnolix.mobiletogether.common;

import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;

class TextStyle 
{
	/**
	 * Integer.MIN_VALUE lets maxLines keep "not set" apart from any real line count.
	 */
	static final int UNSET = Integer.MIN_VALUE;

	boolean 
			enabled = 		true, 
			bordered = 		true;
	
	int     maxLines = 		UNSET,
			styleIndex;

	boolean wrapped = 		false,
			bold =    		false,
			italic =  		false,
			underline =  	false,
			strikeThrough =  false,
			visible = 		true,
			clipped = 		false;
	
	int     rowIndex;
	
	Paint.Align 
	        alignment = Paint.Align.LEFT;
	
	int     gravity =                    Gravity.CENTER;

	boolean fixedWidth = 				 false;
	/**
	 * Integer.MAX_VALUE by default, so the width is unlimited until a limit is set.
	 */
	int     maxWidth = 					 Integer.MAX_VALUE;
	Rect    boundsRect = 				 new Rect(),
	        paddingRect = 				 new Rect();
	
	String text;
	
	int[]   columnWidths = 				 null;
	
	/**
	 * These getters read from the shared textStyleTable entry at styleIndex, so styleIndex must be
	 * a valid index there.
	 */
	int getColor()
	{
		return MobileTogetherWorkingActivity.textStyleTable[styleIndex].color;		
	}
	
	int getFlags()
	{
		return MobileTogetherWorkingActivity.textStyleTable[styleIndex].flags;
	}
	
	float getSize()
	{
		return MobileTogetherWorkingActivity.textStyleTable[styleIndex].size;		
	}
	
	int getStyle()
	{
		return MobileTogetherWorkingActivity.textStyleTable[styleIndex].style;
	}
}
