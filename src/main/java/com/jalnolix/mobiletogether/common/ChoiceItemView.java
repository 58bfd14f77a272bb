/*
 * A CheckedTextView row whose check mark is the current theme's list-choice indicator, the
 * multiple-choice one when multiple is true and the single-choice one otherwise.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.CheckedTextView;

class ChoiceItemView extends CheckedTextView {
	boolean multiple;

	ChoiceItemView(Context ctx, boolean multiple) {
		super(ctx);
		this.multiple = multiple;
		setGravity(Gravity.CENTER_VERTICAL);

		int[] attrs = {(multiple ? android.R.attr.listChoiceIndicatorMultiple : android.R.attr.listChoiceIndicatorSingle)};

		TypedArray ta = ctx.getTheme().obtainStyledAttributes(attrs);
		final Drawable d = ta.getDrawable(0);
		// A TypedArray must be recycled after use, so the drawable is read from it first.
		ta.recycle();

		setCheckMarkDrawable(d);
	}
}
