/*
 * A button that paints its own icon beside the text instead of using the platform compound
 * drawables. The icon is held in exactly one of leftDrawable or rightDrawable. onMeasure stores
 * the icon width plus spacing in compoundPadding, and the overridden getCompoundPadding methods
 * hand that space to the text layout. onDraw then places the icon by gravity after the text is
 * drawn. setIconResource and setIconBitmap keep the unscaled icon in currentDrawable, and
 * setTextSize rescales from it whenever the text is smaller than the reference size. The static
 * defaults are captured by the first button constructed and shared by all later ones.
 */
package com.jalnolix.mobiletogether.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.Gravity;
import android.widget.Button;

import com.jalnolix.mobiletogether.R;

class IconButton extends Button {
	private int iconResId = 0;					// resource id of the icon, 0 for bitmaps
	private Drawable currentDrawable = null;	// unscaled source of the icon
	private Drawable leftDrawable = null;		// icon drawn left of the text
	private Drawable rightDrawable = null;		// icon drawn right of the text
	private int iconSpacing = -1;
	private static int defaultPaddingLeft = -1;
	private final int[] compoundPadding = new int[] { 0, 0 };
	private final Rect clipBounds = new Rect();
	private boolean singleLine = false;
	private static Rect defaultPadding;
	private static float defaultTextSize = -1;	// reference text size for icon scaling

	IconButton(MobileTogetherWorkingActivity context) {
		super(context);

		// The theme's padding is recorded before any setPadding call, so applyStyle can restore it
		// after detail mode has zeroed it.
		if (defaultPaddingLeft == -1)
			defaultPaddingLeft = getPaddingLeft();
		if (defaultPadding == null) {
			defaultPadding = new Rect(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
		}
		// The gap between icon and text starts at the default left padding, and resetIconSpacing
		// returns it to this value.
		iconSpacing = defaultPaddingLeft;

		// Both the TextView and View minimum widths are cleared, and getSuggestedMinimumWidth
		// returns 0, so the button can shrink to its content.
		setMinWidth(0);
		setMinimumWidth(0);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			setMinimumHeight(0);
		}
		
		// This goes through the override below, so updateDrawableScale runs, but with no icon set
		// yet it changes nothing.
		setTextSize(getActivity().getBaseTextSize());
		setSingleLine(true);

		// Captured after the base text size is applied, so the first button's pixel text size
		// becomes the reference that later icon scaling compares against.
		if (defaultTextSize == -1)
			defaultTextSize = getTextSize();
	}

	// checks whether the textsize is smaller than the default one
	// if it is, the icon is downscaled
	private void updateDrawableScale() {
		// If the new text is smaller than the default text size, downscale the icon:
		if (getTextSize() < defaultTextSize) {
			// The factor is greater than 1 here. With a reference of 48px and a current size of
			// 24px it is 2, so a 64x64 bitmap becomes 32x32.
			float shrinkFactor = (defaultTextSize / getTextSize());
			// The state list is rebuilt state by state from scaled copies, and only states backed
			// by a BitmapDrawable are carried over.
			if (currentDrawable instanceof StateListDrawable) {
				StateListDrawable stateList = new StateListDrawable();
				StateListDrawable sourceList = (StateListDrawable) currentDrawable;
				for (int i = 0; i < sourceList.getStateCount(); i++) {
					Drawable curDrawable = sourceList.getStateDrawable(i);
					if (curDrawable instanceof BitmapDrawable) {
						curDrawable = scaleBitmapDrawable(shrinkFactor, (BitmapDrawable) curDrawable);
						stateList.addState(sourceList.getStateSet(i), curDrawable);
					}
				}
				// The icon stays on its current side, and the previously shown scaled copies are
				// recycled, while the unscaled source is kept.
				setDrawables(stateList, rightDrawable != null);
				// The rebuilt drawables carry no color filter, so in the light theme a tint is
				// applied here, except for the listed recurrent icons and for bitmap icons, whose
				// iconResId is 0.
				if (getActivity().isLightTheme()) {
					if (iconResId != R.drawable.append_recurrent_light && iconResId != R.drawable.append_recurrent
							&& iconResId != R.drawable.delete_recurrent_light && iconResId != R.drawable.delete_recurrent
							&& iconResId != 0)
						setIconTint(MobileTogetherActivityBase.s_m_nLightThemeColorFilter);
				}
			} else if (currentDrawable instanceof BitmapDrawable) {
				setDrawables(scaleBitmapDrawable(shrinkFactor, (BitmapDrawable) currentDrawable), rightDrawable != null);
			}
		} else if (leftDrawable != currentDrawable && rightDrawable != currentDrawable) {
			setDrawables(currentDrawable, rightDrawable != null);
		}
	}

	/**
	 * Detail buttons get the icon's height as minimum height, no padding and no background. Other
	 * buttons get the activity's minimum height, the default padding, and either the item's style
	 * background color or a default button background.
	 */
	void applyStyle(long itemId, boolean isDetail) {

		// minHeight
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (isDetail) {
				// Only one side ever holds the icon, so whichever is set is used.
				Drawable drawable = leftDrawable != null ? leftDrawable : rightDrawable;
				if (drawable != null)
					setMinimumHeight(drawable.getIntrinsicHeight());
				else setMinimumHeight(0);	// text-only buttons
			} else setMinimumHeight(getActivity().getButtonMinHeight());
		}

		// padding & background
		if (isDetail) {
			setPadding(0, 0, 0, 0);
		} else setPadding(defaultPadding.left, defaultPadding.top, defaultPadding.right, defaultPadding.bottom);

		if (isDetail) {
			if (getBackground() != null)
				setBackground(null);
		} else {
			// Only a missing background is replaced, for example one removed in detail mode, so an
			// existing background is left as is.
			if (getBackground() == null) {
				int[] rgb = MobileTogetherWorkingActivity.rgbScratch;
				// attribute 17 holds the background color
				boolean result = getActivity().GetApi().getHasStyleValueColor(itemId, MobileTogetherWorkingActivity.k_nStyleBackgroundColor, rgb);
				// The shared scratch array is filled only when the style has a color. Otherwise a
				// freshly created Button supplies the theme's default background.
				if (result)
					setBackgroundColor(MobileTogetherActivityBase.GetColorFromRGB(rgb));
				else setBackground((new Button(getActivity())).getBackground());
			}
		}
	}

	MobileTogetherWorkingActivity getActivity() {
		return (MobileTogetherWorkingActivity)getContext();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// For multi-line text the widest line counts, so the icon is positioned against the widest
		// line.
		float textWidth = 0;
		if (!singleLine) {
			String[] split = getText().toString().split("\\n");
			for (int i = 0; i < split.length; i++) {
				float width = getPaint().measureText(split[i]);
				textWidth = Math.max(textWidth, width);
			}
		} else textWidth = getPaint().measureText(getText().toString());
		Drawable drawable = leftDrawable != null ? leftDrawable : rightDrawable;
		int iconWidth = drawable != null ? drawable.getIntrinsicWidth(): 0;
		float offset = 0; 
		int hgravity = getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
		int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();
		if (drawable != null) {
			// When there is no text, the icon sits without a gap.
			int spacing = textWidth > 0 ? iconSpacing : 0;
			// compute x position
			float preferredOffset;
			switch (hgravity) {
			case Gravity.LEFT: preferredOffset = paddingLeft + (rightDrawable != null ? textWidth + spacing : 0); break;
			case Gravity.RIGHT: preferredOffset = getWidth() - iconWidth - paddingRight - (leftDrawable != null ? textWidth + spacing : 0); break;
			default:
				// Centered example: width 200, text 60, spacing 8, icon 24, padding 10/10. A right
				// icon lands at (200+68-24)/2=122. A left icon lands at (200-68-24)/2=54 and ends
				// at 78, 8px before the text, which is centered in 42..190 and starts at 86.
				preferredOffset = ((getWidth() + (rightDrawable != null ? textWidth + spacing : - textWidth - spacing) - iconWidth + paddingLeft - paddingRight) / 2.0f);
				break;
			}
			// clamp x position
			int gravityLimit = !singleLine ? (getWidth() - iconWidth - spacing - paddingLeft - paddingRight) : Integer.MAX_VALUE;
			// A right icon defaults to the right edge, and a left icon to the left padding. The
			// gravity position is used only if it stays inside that edge and the text fits.
			if (rightDrawable != null) {
				offset = getWidth() - iconWidth - paddingRight;
				if (!(preferredOffset > offset) && textWidth <= gravityLimit && hgravity != Gravity.RIGHT)
					offset = preferredOffset;
			} else {
				offset = paddingLeft;
				if (!(preferredOffset < offset) && textWidth <= gravityLimit && hgravity != Gravity.LEFT)
					offset = preferredOffset;
			}
		}
		// The text is drawn first, so the icon is painted over it.
		super.onDraw(canvas);

		if (drawable != null) {
			// The icon position is taken relative to the top-left corner of the current clip
			// rectangle.
			canvas.getClipBounds(clipBounds);
			int y = clipBounds.top;
			int vgravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
			switch (vgravity) {
			case Gravity.TOP: y += getPaddingTop(); break;
			case Gravity.BOTTOM: y += getHeight() - drawable.getIntrinsicHeight() - getPaddingBottom(); break;
			default:
				y += (getHeight() - drawable.getIntrinsicHeight() + getPaddingTop() - getPaddingBottom()) / 2;
			}
			
			// A state list shows child 1 when enabled and child 0 when disabled, so such icons
			// must hold the disabled image first.
			if (drawable instanceof StateListDrawable)
				((StateListDrawable)drawable).selectDrawable(isEnabled() ? 1 : 0);

			int roundOffsetX = clipBounds.left + (int)offset;
			drawable.setBounds(roundOffsetX, y, roundOffsetX + iconWidth, y + drawable.getIntrinsicHeight());
			drawable.draw(canvas);
		}
	}

	/**
	 * Returning 0 keeps the background's minimum width from widening the button.
	 */
	@Override
	protected int getSuggestedMinimumWidth() {
		return 0;
	}

	/**
	 * When an icon is set, text layout uses the padding computed in onMeasure, which already
	 * includes the icon and its gap.
	 */
	@Override
	public int getCompoundPaddingLeft() {
		if (leftDrawable != null || rightDrawable != null) {
			return compoundPadding[0];
		} else return super.getCompoundPaddingLeft();
	}

	@Override
	public int getCompoundPaddingRight() {
		if (leftDrawable != null || rightDrawable != null) {
			return compoundPadding[1];
		} else return super.getCompoundPaddingRight();
	}

	void resetIconSpacing() {
		setIconSpacing(defaultPaddingLeft);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Example: a left icon 24 wide, spacing 8 and left padding 10 give a compound left padding
		// of 42. With empty text the spacing drops out and the result is 34.
		int spacing = getText().length() > 0 ? iconSpacing : 0;
		if (rightDrawable != null) {
			setCompoundPadding(getPaddingLeft(), spacing + rightDrawable.getIntrinsicWidth() + getPaddingRight());
		} else if (leftDrawable != null) {
			setCompoundPadding(spacing + leftDrawable.getIntrinsicWidth() + getPaddingLeft(), getPaddingRight());
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}
	
	@Override
	public void setSingleLine(boolean singleLine) {
		this.singleLine = singleLine;
		super.setSingleLine(singleLine);
	}

	@Override
	public void setTextSize(float textSize) {
		super.setTextSize(textSize);
		updateDrawableScale();
	}
	
	void setIconBitmap(Bitmap bitmap, boolean isDetail) {
		// An iconResId of 0 marks a bitmap icon, so no light-theme tint is applied when it is
		// rescaled.
		iconResId = 0;
		setDrawables(new BitmapDrawable(getResources(), bitmap), isDetail);
		// The new drawable becomes the source only after setDrawables, so that call could still
		// recycle the old scaled copies while sparing the previous source.
		currentDrawable = leftDrawable != null ? leftDrawable : rightDrawable;		
		updateDrawableScale();
	}

	void setIconResource(int resId, boolean isDetail) {
		iconResId = resId;
		Drawable drawable = getResources().getDrawable(resId);
		setDrawables(drawable, isDetail);
		// Same order as for bitmaps: the drawable just shown becomes the unscaled source that
		// later rescales start from.
		currentDrawable = leftDrawable != null ? leftDrawable : rightDrawable;
		updateDrawableScale();
	}

	/**
	 * 
	 * @param drawable that will be scaled
	 * @param value holds the shrinking index
	 * @return a rescaled BitmapDrawable
	 */
	private BitmapDrawable scaleBitmapDrawable(float value, BitmapDrawable drawable) {
		Bitmap b = drawable.getBitmap();
		// The sizes are truncated, so 65/2 gives 32, and filtering is off.
		Bitmap bitmapResized = Bitmap.createScaledBitmap(b, (int) (b.getWidth() / value), (int) (b.getHeight() / value), false);
		return new BitmapDrawable(getResources(), bitmapResized);
	}

	private void setDrawables(Drawable drawable, boolean isRight) {
		// Recycles the bitmaps of the icons shown so far, but not the unscaled icon in
		// currentDrawable, which later rescales start from and which a resource icon shares with
		// other buttons; the minimum height only ever grows here.
		clearDrawables();
		// A null drawable clears both sides.
		leftDrawable = !isRight ? drawable : null;
		rightDrawable = isRight ? drawable : null;
		if (drawable != null && getMinimumHeight() < drawable.getIntrinsicHeight())
			setMinimumHeight(drawable.getIntrinsicHeight());
		requestLayout();
		invalidate();
	}

	// moves the icon to the right side if isDetail is set, else to the left side
	void swapIconSide(boolean isDetail) {
		if ((rightDrawable != null) == isDetail)
			return; // already on that side
		// The same drawable object moves sides, so nothing is recycled, unlike in setDrawables.
		Drawable drawable = leftDrawable != null ? leftDrawable : rightDrawable; 
		leftDrawable = !isDetail ? drawable : null;
		rightDrawable = isDetail ? drawable : null;
		if (drawable != null && (getMinimumHeight() < drawable.getIntrinsicHeight()))
			setMinimumHeight(drawable.getIntrinsicHeight());
		requestLayout();
		invalidate();
	}

	void setIconTint(int color) {
		if (rightDrawable != null)
			rightDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		if (leftDrawable != null)
			leftDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
	}

	void setIconSpacing(long spacing) {
		// Layout and redraw are requested only when the value changes, and the long is narrowed to
		// int.
		if (spacing != iconSpacing) {
			iconSpacing = (int)spacing;
			requestLayout();
			invalidate();
		}
	}

	private void recycleDrawable(Drawable curDrawable) {
		// The unscaled source is never recycled.
		if (curDrawable instanceof BitmapDrawable && curDrawable != currentDrawable) {
			Bitmap bmp = ((BitmapDrawable)curDrawable).getBitmap();
			if (bmp != null)
				bmp.recycle();
		} else if (curDrawable instanceof StateListDrawable && curDrawable != currentDrawable) {
			// For a state list, each child bitmap is recycled. A state list that is itself the
			// source is skipped as a whole.
			for (int i = 0; i < ((StateListDrawable)curDrawable).getStateCount(); i++) {
				recycleDrawable(((StateListDrawable)curDrawable).getStateDrawable(i));
			}
		}
	}

	void clearDrawables() {
		recycleDrawable(leftDrawable);
		recycleDrawable(rightDrawable);
		// The references are dropped after recycling, so recycled bitmaps are never drawn again.
		leftDrawable = null;
		rightDrawable = null;
	}

	/**
	 * Sets the padding required for icons without adding them to the view.
	 * 
	 * @param left
	 * @param right
	 */
	private void setCompoundPadding(int left, int right) {
		// These values are read only through the getCompoundPadding overrides, and only while an
		// icon is set.
		if (compoundPadding[0] == left && compoundPadding[1] == right)
			return;
		compoundPadding[0] = left;
		compoundPadding[1] = right;
	}

}
