package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.widget.ImageView;

/**
 * Holds width and height hints, 0 by default, and a fixed-size flag.
 */
class SizedImageView extends ImageView
{
	int 	widthHint = 0,
			heightHint = 0;
	boolean fixedSize = 			false;
	/** true until the image has been decoded and applied */
	boolean needsImage = true;
	
	SizedImageView(Context context) {
		super(context);
	}	
	
}
