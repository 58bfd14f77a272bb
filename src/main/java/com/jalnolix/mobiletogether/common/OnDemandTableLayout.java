/*
 * Displays a table as an absolute-position layout. Controls that need real widgets become child
 * views, while plain text cells are kept as ControlDesignData records and drawn directly in
 * onDraw. measureMyChildren drives the work: on first use it builds children from
 * getTableInfosAbsoluteLayout, then sends the sizes from buildCellData to
 * getTableCellContentsAbsoluteLayout and applies the returned bounds, fills, row buttons, flag
 * lists and diagonal lines. A scroll area can add a WrappedView inside a FixedHeightScrollView as
 * nestedLayout. Cell setters, fills and invalidation reach that nested layout through getCell or a
 * scroll-area ancestor check. onMeasure reports contentWidth and contentHeight once a measurement
 * has set them; until then, -1 in either leaves the AbsoluteLayout result in place.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.LongSparseArray;

import com.jalnolix.mobiletogether.R;

import java.util.ArrayList;
import java.util.Iterator;

class OnDemandTableLayout
	extends AbsoluteLayout {
	/** the table to display */
	long tableId = 0;
	/** references to child views */
	ArrayList<View> childViews = null;
	/** keys of the hidden delete cells */
	ArrayList<Long> hiddenCellKeys = new ArrayList<Long>();
	/** child views grouped by the key of their table container */
	final LongSparseArray<ArrayList<View>> viewsByKey = new LongSparseArray<>();
	/** whether rows can be deleted */
	boolean hasLeadingButton = false;
	/** whether space for the row buttons is always reserved */
	boolean hasEmptyFirstArea = false;
	/** width used by the last measurement */
	int columnWidth = -1;
	/** button setting used by the last measurement */
	boolean lastShowButton = false;
	/** content width of the table control */
	int contentWidth = -1;
	/** content height of the table control */
	int contentHeight = -1;
	/** last total height */
	int lastHeight = -1;
	/** height handed to the enclosing scroll container */
	int savedHeight = -1;
	/** width changed on resize */
	boolean widthChanged = false;
	/** height changed on resize */
	boolean heightChanged = false;
	/** key of the enclosing scroll container */
	long parentKey = 0;
	/**
	 * When set, measureTable does not apply the default spacings as margins, and the
	 * invisible-table path builds scroll wrappers only in this case.
	 */
	boolean hasOuterMargins = false;
	/** whether the table is to be horizontally scrollable */
	boolean isHorizontallyScrollable = false;
	/** whether the table is to be vertically scrollable */
	boolean useScrollContainer = false;
	/** nested layout inside a scroll container */
	WrappedView nestedLayout = null;
	/** measured width of a plus/minus control */
	int plusButtonWidth = 0;
	/** measured height of a plus/minus control */
	int plusButtonHeight = 0;
	/** adds colored rectangle background and fill borders */
	HighlightDrawable backgroundFill = null;
	/** keys to the cell descriptors */
	final LongSparseArray<ControlDesignData> cells = new LongSparseArray<ControlDesignData>();
	/** lines defined in design */
	final ArrayList<DiagonalLineDrawable> decorations = new ArrayList<DiagonalLineDrawable>();
	/** font for drawing */
	TextPaint textPaint = new TextPaint();
	/** cache for the font to use */
	Typeface[] typefaces = null;
	/** temporary variable set during measuring */
	boolean measuring = false;
	/** temporary variable */
	final Rect scratchRect = new Rect();
	/** nesting depth */
	int depth = -1;
	/** used to include visual changes of the parent cell on next measure */
	boolean needsRemeasure = false;
	/**
	 * Color used instead of the default label color for disabled cells; read once in the
	 * constructor.
	 */
	int disabledTextColor;
	
	/**
	 * Touch coordinates in this layout's space; performClickAt hit-tests them against the cell
	 * bounds.
	 */
	int touchX;
	int touchY;

	/**
	 * The context must be a MobileTogetherWorkingActivity, because getActivity casts it and the
	 * listeners come from it.
	 */
	OnDemandTableLayout(Context context) {
		super(context);
		// A throwaway TextView supplies the theme's disabled text color, with a gray fallback when
		// the color list has no entry for the disabled state.
		TextView textView = new TextView(context);
		disabledTextColor = textView.getTextColors().getColorForState(new int[] { -android.R.attr.state_enabled },
				Color.parseColor("#4C4C4C"));
		// A ViewGroup skips onDraw by default; this is needed so that text cells, fills and
		// diagonal lines are painted.
		setWillNotDraw(false);
		// enable finding onTouch target
		MobileTogetherWorkingActivity activity = getActivity();
		setOnTouchListener(activity.getTouchListener());
		setOnClickListener(activity.getClickListener());
		setOnLongClickListener(activity.getLongClickListener());
	}

	/**
	 * Scans the cell records in key order and returns the first whose bounds contain the point,
	 * with its index, so callers can call keyAt. On a miss it returns null with the record count
	 * as the index.
	 */
	Pair<ControlDesignData, Integer> findCellAt(int x, int y) {
		int size = cells.size();
		for (int i = 0; i < size; ++i) {
			ControlDesignData cellData = cells.valueAt(i);
			if (cellData.boundsRect.contains(x, y))
				return Pair.create(cellData, i);
		}
		return Pair.create(null, size);
	}

	@Override
	public void addView(View child, int index) {
		super.addView(child, index);
		// childViews exists only after measureMyChildren has built the table. Row buttons are left
		// out so that buildCellData does not send their sizes to the core.
		if (childViews != null && !(child instanceof PlusMinusButton)) {
			childViews.add(child);
		}
	}

	MobileTogetherWorkingActivity getActivity() {
		return (MobileTogetherWorkingActivity)getContext();
	}

	String getCellText(long cellKey) {
		ControlDesignData cellData = getCell(cellKey);
		return cellData == null ? "" : cellData.text;
	}

	HighlightDrawable getFillDrawable(long cellKey) {
		// Cells that lie under a scroll area are filled in the nested layout. Otherwise one
		// HighlightDrawable is created lazily and installed as this view's background.
		MobileTogetherWorkingActivity activity = getActivity();
		if (nestedLayout != null && 0 != activity.GetApi().findAncestorOrSelfOfDesignDataKind(cellKey, MobileTogetherWorkingActivity.k_nKindScrollArea)) {
			return nestedLayout.getFillDrawable(cellKey);
		}
		if (backgroundFill == null) {
			backgroundFill = new HighlightDrawable();
			setBackground(backgroundFill);
		}
		return backgroundFill;
	}

	private boolean needsPlusButton(boolean showButton) {
		// The && binds tighter than ||: an empty first area always needs the button column, and
		// otherwise it is needed only when buttons are shown and rows carry a leading button.
		return showButton && hasLeadingButton || hasEmptyFirstArea;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Re-enables the layout before dispatching, so that touches keep reaching children and the
		// activity's touch listener even after something disabled it.
		if (!isEnabled()) {
			Log.e("MyAbsoluteLayout", "dispatchTouchEvent: have to enable view");
			setEnabled(true);
		}
		return super.dispatchTouchEvent(ev);
	}

	void clearFillFor(long cellKey) {
		// There is no early return, so a scroll-area cell is hidden in the nested fill and also in
		// this layout's fill when one exists.
		MobileTogetherWorkingActivity activity = getActivity();
		if (nestedLayout != null && 0 != activity.GetApi().findAncestorOrSelfOfDesignDataKind(cellKey, MobileTogetherWorkingActivity.k_nKindScrollArea)) {
			nestedLayout.clearFillFor(cellKey);
		}
		if (backgroundFill != null) {
			backgroundFill.hide(cellKey);
			invalidate();
		}
	}

	void setFillColor(long cellKey, int colorRGB) {
		HighlightDrawable fillDrawable = getFillDrawable(cellKey);
		fillDrawable.setColor(cellKey, colorRGB);
		invalidate();
	}

	void clearFills() {
		// Drops the entries and the references. The next getFillDrawable call then builds a fresh
		// drawable, and measureTable installs the null reference as the background.
		if (nestedLayout != null && nestedLayout.backgroundFill != null) {
			nestedLayout.backgroundFill.entries.clear();
			nestedLayout.backgroundFill = null;
		}
		if (backgroundFill != null) {
			backgroundFill.entries.clear();
			backgroundFill = null;
		}
	}

	void setStrikeThrough(long cellKey, boolean enabled) {
		ControlDesignData cellData = getCell(cellKey);
		if (cellData != null)
			cellData.strikeThrough = enabled;
	}

	void setUnderline(long cellKey, boolean enabled) {
		ControlDesignData cellData = getCell(cellKey);
		if (cellData != null)
			cellData.underline = enabled;
	}

	@Override
	public void invalidate() {
		super.invalidate();
		if (nestedLayout != null)
			nestedLayout.invalidate();
	}

	void setVisible(long cellKey, boolean visible) {
		ControlDesignData cellData = getCell(cellKey);
		if (cellData != null)
			cellData.visible = visible;
	}

	void setAlignmentEnabled(long cellKey, boolean enabled) {
		ControlDesignData cellData = getCell(cellKey);
		if (cellData != null)
			cellData.alignmentEnabled = enabled;
	}

	@Override
	protected void measureChild(View child, int parentWidthMeasureSpec,
								int parentHeightMeasureSpec) {
		// Only padding and the child's width and height are used. AbsoluteLayout x/y positions do
		// not shrink the space offered to the child.
		final LayoutParams lp = (LayoutParams) child.getLayoutParams();
		child.measure(AbsoluteLayout.getChildMeasureSpec(parentWidthMeasureSpec,
				getPaddingLeft() + getPaddingRight(), lp.width), AbsoluteLayout.getChildMeasureSpec(
				parentHeightMeasureSpec, getPaddingTop() + getPaddingBottom(), lp.height));
	}

	@Override
	protected void measureChildren(int widthMeasureSpec, int heightMeasureSpec) {
		// The width mode decides whether to rebuild: AT_MOST measures with row buttons, EXACTLY
		// without them, and UNSPECIFIED only when a remeasure was requested. measureMyChildren
		// itself returns early when nothing relevant changed.
		if (tableId != 0) {
			int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
			int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
			if (widthMode == MeasureSpec.AT_MOST) {
				measureMyChildren(tableId, widthSize, true, true);
			} else if (widthMode == MeasureSpec.EXACTLY) {
				measureMyChildren(tableId, widthSize, false, true);
			} else if (widthMode == MeasureSpec.UNSPECIFIED && needsRemeasure) {
				measureMyChildren(tableId, widthSize, true, true);
				needsRemeasure = false;
			}
		}
		// Regular child measurement runs after the table pass, so children are measured with the
		// layout params that the table pass assigned.
		super.measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The view background has already been painted before onDraw. The fill is painted here
		// only when it is not installed as the background, for example after measureTable reset
		// the background.
		super.onDraw(canvas);
		if (backgroundFill != null && getBackground() != backgroundFill) {
			backgroundFill.draw(canvas);
		}
		MobileTogetherWorkingActivity activity = getActivity();
		// Draw order is diagonal lines first, then each visible cell's background and text, so
		// cell contents paint over the lines.
		for (DiagonalLineDrawable decoration : decorations)
			decoration.drawDiagonal(canvas);
		for (int i = 0, l = cells.size(); i < l; ++i) {
			ControlDesignData cell = cells.valueAt(i);
			if (!cell.visible)
				continue;
			canvas.save();
			// Each cell is clipped to its own bounds, so overlong text never spills into
			// neighbouring cells; canvas.restore below undoes the clip.
			canvas.clipRect(cell.boundsRect, Region.Op.INTERSECT);
			// Integer.MIN_VALUE marks a cell without its own background color.
			if (cell.backgroundColor != Integer.MIN_VALUE) {
				textPaint.setStyle(Paint.Style.FILL);
				textPaint.setColor(cell.backgroundColor);
				canvas.drawRect(cell.boundsRect, textPaint);
			}
			textPaint.setAntiAlias(true);
			textPaint.setTextSize(activity.getSpToPx(cell.getSize()));
			textPaint.setTextAlign(cell.alignmentEnabled ? cell.alignment : Paint.Align.LEFT);
			int color = cell.textColor;
			// Only cells still using the default label color switch to the disabled color; cells
			// with a custom color keep it when disabled.
			if (!cell.enabled && cell.textColor == MobileTogetherActivityBase.s_m_LabelTextColor) {
				color = disabledTextColor;
			}
			textPaint.setColor(color);
			textPaint.setTypeface(getTypeface(cell.bold, cell.italic));
			textPaint.setUnderlineText(cell.underline);
			textPaint.setStrikeThruText(cell.strikeThrough);
			// scratchRect becomes the content box inside the cell padding; all alignment below
			// works within it.
			scratchRect.left = cell.boundsRect.left + cell.paddingRect.left;
			scratchRect.top = cell.boundsRect.top + cell.paddingRect.top;
			scratchRect.right = cell.boundsRect.right - cell.paddingRect.right;
			scratchRect.bottom = cell.boundsRect.bottom - cell.paddingRect.bottom;
			int x;
			// The x value is the anchor for the Paint text alignment set above. It is the left
			// edge for LEFT, the midpoint for CENTER, and the right edge for RIGHT. Example:
			// content 10..110 centers at (10+110)>>1 = 60.
			if (!cell.alignmentEnabled) {
				x = scratchRect.left;
			} else {
				switch (cell.alignment) {
					default:
					case LEFT:
						x = scratchRect.left;
						break;
					case CENTER:
						x = (scratchRect.left + scratchRect.right) >> 1;
						break;
					case RIGHT:
						x = scratchRect.right;
						break;
				}
			}
			int y;
			// Without vertical alignment the text block starts at the content top. With it,
			// gravity picks top, center or bottom, and any unrecognized gravity value centers.
			if (!cell.verticalAlignEnabled) {
				y = scratchRect.top;
			} else {
				switch (cell.gravity) {
					case Gravity.TOP:
						y = scratchRect.top;
						break;
					case Gravity.CENTER:
					default: {
						int lineCount;
						int textHeight;
						// A multiline block is one text height plus a line height for each
						// additional line. Lines are counted from newlines while horizontal
						// alignment is off, otherwise from the measured lineStarts. Example:
						// "a\nb\nc" gives 3 lines, so height = textHeight + 2 * lineHeight.
						if (!cell.multiline) {
							textHeight = cell.getTextHeight();
						} else {
							if (!cell.alignmentEnabled) {
								int length = cell.text != null ? cell.text.length() : 0;
								lineCount = 1;
								for (int k = 0; k < length; ++k) {
									if (cell.text.charAt(k) == '\n')
										++lineCount;
								}
							} else {
								lineCount = cell.lineStarts != null ? cell.lineStarts.length : 0;
							}
							textHeight = cell.getTextHeight() + cell.getLineHeight() * (lineCount - 1);
						}
						// Centers the block in the content box. Example: top 0, bottom 100, text
						// height 40 gives y = 30.
						y = (scratchRect.top + scratchRect.bottom - textHeight) / 2;
						break;
					}
					case Gravity.BOTTOM: {
						int textHeight = cell.getTextHeight();
						if (!cell.multiline) {
							y = scratchRect.bottom - textHeight;
						} else {
							int lineCount;
							if (!cell.alignmentEnabled) {
								int length = cell.text != null ? cell.text.length() : 0;
								lineCount = 1;
								for (int k = 0; k < length; ++k) {
									if (cell.text.charAt(k) == '\n')
										++lineCount;
								}
							} else
								lineCount = cell.lineStarts != null ? cell.lineStarts.length : 0;
							// Bottom alignment raises the top by the height of all extra lines, so
							// the last line sits on the bottom edge.
							y = scratchRect.bottom - textHeight - (lineCount - 1) * cell.getLineHeight();
						}
						break;
					}
				}
			}

			// Each following line is drawn one line height below the previous baseline.
			int step = cell.getLineHeight();

			// y is the top of the text, and canvas.drawText expects a baseline, so the cell's
			// baseline offset is added.
			int baseline = y + cell.getBaselineOffset();

			if (cell.multiline) { // multi-line
				activity.paint.setAntiAlias(true);
				activity.paint.setTextSize(activity.getSpToPx(cell.getSize()));
				activity.paint.setTypeface(getTypeface(cell.bold, cell.italic));
				activity.paint.setUnderlineText(cell.underline);
				activity.paint.setStrikeThruText(cell.strikeThrough);

				int lineCount = cell.lineStarts != null ? cell.lineStarts.length : 0;
				int textLength = cell.text != null ? cell.text.length() : 0;
				// Draws one line per lineStart entry, so text beyond maxLines, which measurement
				// left out of lineStarts, is not drawn.
				for (int k = 0; k < lineCount; ++k) {
					int start = cell.lineStarts[k];
					// A line ends where the next one starts. The last line ends at its next
					// newline, or at the text end when none follows.
					int end = (k+1 == lineCount) ? cell.text.indexOf('\n', start) : cell.lineStarts[k + 1];
					if (end == -1)
						end = textLength;
					// ignore trailing newlines
					int last = end - 1;
					int trailingNewlines = 0;
					// Newline characters at the end of a slice are excluded from the drawn range
					// so they are not rendered as glyphs. The last > 0 guard stops the scan at the
					// first character.
					while (last > 0 && last >= start && cell.text.charAt(last) == '\n') {
						--last;
						++trailingNewlines;
					}
					canvas.drawText(cell.text, start, end-trailingNewlines, x, baseline, textPaint);
					baseline += step;
				}
			} else {
				if (cell.ellipsize) {
					// Single-line ellipsized text is cut with a trailing ellipsis to fit the
					// padded content width.
					CharSequence truncatedText = TextUtils.ellipsize(cell.text, textPaint, scratchRect.width(), TextUtils.TruncateAt.END);
					canvas.drawText(truncatedText.toString(), x, baseline, textPaint);
				} else {
					canvas.drawText(cell.text, x, baseline, textPaint);
				}
			}
			canvas.restore();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// -1 in either content size means no table measurement has happened yet; super's size is
		// then kept. Otherwise content plus padding is resolved against the spec, so under EXACTLY
		// 400 the result is 400, whatever the content.
		if (contentWidth != -1 && contentHeight != -1) {
			int width = contentWidth + getPaddingLeft() + getPaddingRight();
			int height = contentHeight + getPaddingTop() + getPaddingBottom();
			setMeasuredDimension(resolveSizeAndState(width, widthMeasureSpec, 0),
					resolveSizeAndState(height, heightMeasureSpec, 0));
		}
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	@Override
	public boolean performLongClick() {
		return super.performLongClick();
	}

	@Override
	public void removeAllViews() {
		// Views grouped by row-group key are removed first. removeView also unregisters them
		// through removeChildView.
		for (int i = 0; i < viewsByKey.size(); i++) {
			ArrayList<View> views = viewsByKey.valueAt(i);
			for (View v : views) {
				removeView(v);
			}
			views.clear();

		}
		if (childViews != null) {
			// removeChildView removes the child from childViews, so the list shrinks on each pass
			// and this loop ends. Clearing and nulling it afterwards makes the next
			// measureMyChildren rebuild the table from scratch.
			while (childViews.size() > 0)
				removeChildView(childViews.get(0));
			childViews.clear();
			childViews = null;
		}
		// The cell records and lines of the nested layout are cleared too, because this layout
		// reads them through getCell and buildCellData.
		decorations.clear();
		hiddenCellKeys.clear();
		cells.clear();
		if (nestedLayout != null) {
			nestedLayout.decorations.clear();
			nestedLayout.cells.clear();
		}

		MobileTogetherWorkingActivity activity = getActivity();
		View child;
		Long viewId;
		// Any child still registered with the activity, such as row buttons or hidden placeholder
		// views, is unregistered so its key no longer resolves to a detached view.
		for (int i = getChildCount() - 1; i >= 0; i--) {
			child = getChildAt(i);
			if (null == child)
				continue;
			viewId = activity.viewIds.getViewId(child);
			if (null != viewId && viewId != 0)
				activity.unregisterView(child, viewId);
		}
		// The enclosing scroll container was registered under parentKey, so it is unregistered
		// only when it is the direct parent.
		if (parentKey != 0) {
			View scrollView = getParent() instanceof FixedHeightScrollView || getParent() instanceof HorizontalScrollView ? (View)getParent() : null;
			if (scrollView != null)
				activity.unregisterView(scrollView, parentKey);
		}
		activity.GetApi().getExternalInfoToSerialize(tableId, "OnDemandScrollingFirstRowOffsetY"); // clean up
		activity.GetApi().getExternalInfoToSerialize(tableId, "OnDemandScrollingFirstRow"); // clean up
		activity.GetApi().getExternalInfoToSerialize(tableId, "OnDemandScrollingCreatedFrom"); // clean up
		// When a first-row instance info slot was stored, it is reset with 0, matching what
		// getScrollYState does after reading it.
		String infoIdStr = activity.GetApi().getExternalInfoToSerialize(tableId, "OnDemandScrollingFirstRowInfo");
		if (infoIdStr != null) {
			activity.GetApi().saveInstanceDataInfo(0, Integer.parseInt(infoIdStr));
		}
		super.removeAllViews();
	}

	@Override
	public void removeView(View child) {
		// Bookkeeping (row groups, edge containers, registration) is cleaned before the view is
		// actually detached.
		removeChildView(child);
		super.removeView(child);
	}

	/** Enables or disables multi-line text. */
	void setMultiline(long cellKey, boolean on) {
		ControlDesignData cellData = getCell(cellKey);
		if (cellData != null)
			cellData.multiline = on;
	}

	void resetCellFlags() {
		// Restores defaults before the flag lists from the core are applied: horizontal alignment
		// on, vertical alignment off, for both this layout and the nested one. Flags set through
		// these setters before a measurement are therefore overwritten by it.
		for (int i = 0, l = cells.size(); i < l; ++i) {
			ControlDesignData cell = cells.valueAt(i);
			if (cell == null)
				continue;
			cell.alignmentEnabled = true;
			cell.verticalAlignEnabled = false;
		}
		if (nestedLayout != null)
			nestedLayout.resetCellFlags();
	}

	MobileTogetherWorkingActivity.ViewState getScrollXState() {
		// Horizontal scroll position saved for the enclosing container; null when none was stored.
		String scrollX = getActivity().GetApi().getExternalInfoToSerialize(parentKey, "ScrollX");
		MobileTogetherWorkingActivity.ViewState oldState = null;
		if (scrollX != null)
			oldState = new MobileTogetherWorkingActivity.ViewState(Integer.parseInt(scrollX), Boolean.FALSE, parentKey);
		return oldState;
	}

	/**
	 * Returns the old vertical scroll position, or null if nonexistent.
	 */
	MobileTogetherWorkingActivity.ViewState getScrollYState() {
		// The stored ScrollY is used as is unless the saved first row changed. The row key and
		// created-from key saved with the table are compared with the ones found now through the
		// stored instance info. When they differ, the saved offset relative to the first row is
		// used instead (flag TRUE). The info slot is reset to 0 after it is read.
		MobileTogetherCoreAPI api = getActivity().GetApi();
		String scrollY = api.getExternalInfoToSerialize(parentKey, "ScrollY");
		if (scrollY == null)
			return null;
		String firstRowOffsetY = api.getExternalInfoToSerialize(tableId, "OnDemandScrollingFirstRowOffsetY");
		String firstRowText = api.getExternalInfoToSerialize(tableId, "OnDemandScrollingFirstRow");
		String firstRowInfoText = api.getExternalInfoToSerialize(tableId, "OnDemandScrollingFirstRowInfo");
		String loadedFrom = api.getExternalInfoToSerialize(tableId, "OnDemandScrollingCreatedFrom");
		boolean fetchFromModel = true;
		if (firstRowText != null && firstRowInfoText != null && loadedFrom != null) {
			long firstRowKey = Long.parseLong(firstRowText);
			long createdFromKey = Long.parseLong(loadedFrom);
			long theFirstRowInfo = api.loadInstanceDataInfo(Integer.parseInt(firstRowInfoText));
			api.saveInstanceDataInfo(0, Integer.parseInt(firstRowInfoText));
			// A zero instance info yields -1 keys, which counts as changed when the stored keys
			// are real.
			long currentFirstRowKey = theFirstRowInfo != 0 ? api.getParentRowGroupNumber(theFirstRowInfo) : -1;
			long currentCreatedFromKey = theFirstRowInfo != 0 ? api.getParentTableCreatedRowGroupFrom(theFirstRowInfo) : -1;
			if (currentFirstRowKey != firstRowKey || currentCreatedFromKey != createdFromKey)
				fetchFromModel = false;
		}
		MobileTogetherWorkingActivity.ViewState oldState;
		if (fetchFromModel) {
			oldState = new MobileTogetherWorkingActivity.ViewState(Integer.parseInt(scrollY), Boolean.FALSE, parentKey);
		} else {
			// restore last known offset
			oldState = new MobileTogetherWorkingActivity.ViewState(Integer.parseInt(firstRowOffsetY), Boolean.TRUE, parentKey);
		}
		return oldState;
	}

	void remeasure() {
		// Passing true lets the following measurement equalize auto-fit text sizes.
		measureSelf(true);
	}

	void setCellBackground(long cellKey, int backgroundColor) {
		ControlDesignData cellData = getCell(cellKey);
		if (cellData != null)
			cellData.backgroundColor = backgroundColor;
	}

	ViewGroup getCellContainer(long cellKey) {
		// Returns the outermost view to insert into the page: this layout, a scroll wrapper or a
		// grid wrapper.
		return measureTable(cellKey, true);
	}

	void resetTo(boolean first) {
		// Clearing the cached sizes makes onMeasure fall back to AbsoluteLayout's own result until
		// the next table measurement.
		contentWidth = -1;
		contentHeight = -1;
		lastHeight = -1;
		savedHeight = -1;
		// Only the first call also releases the fixed height of the scroll container and resets
		// the nested layout. That layout is reset with false, so the reset goes one level deep.
		if (first) {
			FixedHeightScrollView scrollContainer = getScrollContainer();
			if (scrollContainer != null) {
				scrollContainer.fixedHeight = FixedHeightScrollView.NO_FIXED_HEIGHT;
			}
			if (nestedLayout != null) {
				nestedLayout.resetTo(false);
			}
		}
	}

	void setTextColor(long cellKey, int textColor) {
		ControlDesignData cellData = getCell(cellKey);
		if (cellData != null)
			cellData.textColor = textColor;
	}

	void setCellEnabled(long cellKey, boolean enabled) {
		ControlDesignData cellData = getCell(cellKey);
		if (cellData != null)
			cellData.enabled = enabled;
	}

	void setFillSize(long cellKey, int colorRGB) {
		// The fill is sized to the current content size, so it covers the table area of the last
		// measurement.
		getFillDrawable(cellKey).setColorOrAdd(cellKey, colorRGB, contentWidth, contentHeight);
		invalidate();
	}

	void setEllipsize(long cellKey, boolean on) {
		ControlDesignData cellData = getCell(cellKey);
		if (cellData != null)
			cellData.ellipsize = on;
	}

	void setBold(long cellKey, boolean on) {
		ControlDesignData cellData = getCell(cellKey);
		if (cellData != null)
			cellData.bold = on;
	}

	void setVerticalAlign(long cellKey, int gravity) {
		ControlDesignData cellData = getCell(cellKey);
		if (cellData != null)
			cellData.gravity = gravity;
	}

	void setItalic(long cellKey, boolean on) {
		ControlDesignData cellData = getCell(cellKey);
		if (cellData != null)
			cellData.italic = on;
	}

	boolean performClickAt(boolean simulateClick) {
		// Resolves the cell under the last touch. The key is taken from the index that findCellAt
		// returns, and a miss returns false.
		Pair<ControlDesignData, Integer> hit = findCellAt(touchX, touchY);
		ControlDesignData cellData = hit.first;
		return cellData != null && handleClick(cellData, cells.keyAt(hit.second), simulateClick);
	}

	void setVerticalAlignEnabled(long cellKey, boolean enabled) {
		ControlDesignData cellData = getCell(cellKey);
		if (cellData != null)
			cellData.verticalAlignEnabled = enabled;
	}

	final long[] buildCellData() {
		// The result holds (width, height, key) triples: first each tracked child view, then each
		// own text cell, then each nested text cell. The array is sized exactly for that count.
		int count = (childViews.size() + cells.size()) * 3;
		long[] cellSizes = new long[nestedLayout != null ? count + nestedLayout.cells.size() * 3 : count];

		MobileTogetherWorkingActivity activity = getActivity();
		MobileTogetherCoreAPI api = activity.GetApi();
		int i = 0;
		for (View view : childViews) {
			int width;
			int height;
			long viewId = activity.viewIds.getViewId(view);
			// GONE views are sent as 0 by 0 so the core can collapse them.
			if (view.getVisibility() != View.GONE) {
				// Auto-fit controls get the activity's style changer before measuring, so the
				// reported size reflects the styled text.
				if ((view instanceof TextView || view instanceof ListSpinner) && api.getStyleValueBool(viewId, MobileTogetherWorkingActivity.k_nStyleAutoFit)) {
					activity.applyStyleChanger(view, this, viewId, 11);
				}
				view.forceLayout();
				// A spinner whose width setting from the core equals 6 reports the width of its
				// widest item rather than its current measurement.
				if (view instanceof ListSpinner && api.getControlWidthOrHeight(viewId, true) == 6) {
					width = ((ListSpinner)view).measureMaxWidth(api, viewId);
				} else {
					view.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					// Some view types override the measured size: vertical lines use their layout
					// width, and images that need no image use their hints, where a hint of 0
					// falls back to the measurement.
					if (view instanceof VerticalLineView) {
						width = view.getLayoutParams().width;
					} else if (view instanceof SizedImageView) {
						SizedImageView imageView = (SizedImageView)view;
						if (!imageView.needsImage) {
							width = imageView.widthHint;
							if (width == 0)
								width = view.getMeasuredWidth();
						} else
							width = view.getMeasuredWidth();
					} else
						width = view.getMeasuredWidth();
				}
				// Dividers use their layout height, rich text uses its own text height, and labels
				// keep an explicit layout height unless it is WRAP_CONTENT.
				if (view instanceof DividerView) {
					height = view.getLayoutParams().height;
				} else if (view instanceof MyRichTextView) {
					height = ((MyRichTextView) view).getRichTextHeight();
				} else if (view instanceof SizedImageView && !((SizedImageView) view).needsImage) {
					height = ((SizedImageView)view).heightHint;
					if (height == 0)
						height = view.getMeasuredHeight();
				} else if (view instanceof LabelView && view.getLayoutParams() != null) {
					height = view.getLayoutParams().height;
					if (height == LayoutParams.WRAP_CONTENT)
						height = view.getMeasuredHeight();
				} else
					height = view.getMeasuredHeight();
			} else {
				width = 0;
				height = 0;
			}
			cellSizes[i++] = width;
			cellSizes[i++] = height;
			cellSizes[i++] = viewId;
		}

		// Text cells are measured with scaledDensity, so sp sizes scale with the user's font
		// setting.
		float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
		for (int n = 0, size = cells.size(); n < size; ++n) {
			long key = cells.keyAt(n);
			boolean usesAutoSize;
			// Text cells with auto-fit get the style changer with a null view, acting on the key
			// alone, before measurement.
			if (api.getStyleValueBool(key, MobileTogetherWorkingActivity.k_nStyleAutoFit)) {
				activity.applyStyleChanger(null, this, key, 11);
				usesAutoSize = true;
			} else
				usesAutoSize = false;
			ControlDesignData cell = cells.valueAt(n);
			measureCell(cell, scaledDensity, usesAutoSize);
			cellSizes[i++] = cell.boundsRect.width();
			cellSizes[i++] = cell.boundsRect.height();
			cellSizes[i++] = key;
		}
		if (nestedLayout != null) {
			for (int l = 0, size = nestedLayout.cells.size(); l < size; l++) {
				long key = nestedLayout.cells.keyAt(l);
				boolean usesAutoSize;
				if (api.getStyleValueBool(key, MobileTogetherWorkingActivity.k_nStyleAutoFit)) {
					activity.applyStyleChanger(null, this, key, 11);
					usesAutoSize = true;
				} else
					usesAutoSize = false;
				ControlDesignData cell = nestedLayout.cells.valueAt(l);
				measureCell(cell, scaledDensity, usesAutoSize);
				cellSizes[i++] = cell.boundsRect.width();
				cellSizes[i++] = cell.boundsRect.height();
				cellSizes[i++] = key;
			}
		}
		return cellSizes;
	}

	void setTextSizeIndex(long cellKey, int styleIndex) {
		ControlDesignData cellData = getCell(cellKey);
		if (cellData != null)
			cellData.styleIndex = styleIndex;
	}

	void reset() {
		// Returns the layout to its initial state so a nested layout can be reused. depth and the
		// touch coordinates are kept, and a fresh TextPaint replaces any settings from earlier
		// drawing.
		tableId = 0;
		if (childViews != null)
			childViews.clear();
		if (decorations != null)
			decorations.clear();
		if (hiddenCellKeys != null)
			hiddenCellKeys.clear();
		if (viewsByKey != null)
			viewsByKey.clear();
		hasLeadingButton = false;
		hasEmptyFirstArea = false;
		columnWidth = -1;
		lastShowButton = false;
		contentWidth = -1;
		contentHeight = -1;
		lastHeight = -1;
		savedHeight = -1;
		widthChanged = false;
		heightChanged = false;
		parentKey = 0;
		hasOuterMargins = false;
		isHorizontallyScrollable = false;
		useScrollContainer = false;
		nestedLayout = null;
		plusButtonWidth = 0;
		plusButtonHeight = 0;
		backgroundFill = null;
		if (cells != null)
			cells.clear();
		textPaint = new TextPaint();
		typefaces = null;
		measuring = false;
		MobileTogetherWorkingActivity activity = getActivity();
		// enable finding onTouch target
		setOnTouchListener(activity.getTouchListener());
		setOnClickListener(activity.getClickListener());
		setOnLongClickListener(activity.getLongClickListener());
	}

	void measureSelf(boolean allowRemove) {
		MobileTogetherWorkingActivity activity = getActivity();
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		int[] margins = MobileTogetherWorkingActivity.defaultMargins;
		// Resets cached sizes and scroll container height first, so the measurement below starts
		// from an unmeasured state.
		resetAll();
		// The frame style goes on the grid wrapper when the table sits in a GridLayout, otherwise
		// on this view.
		if (getParent() == null || !(getParent() instanceof GridLayout)) {
			activity.applyFrameStyle(this, tableId, margins);
		} else {
			GridLayout grid = (GridLayout)getParent();
			activity.applyFrameStyle(grid, tableId, margins);
			// When a PlusMinusButton follows the grid in a LinearLayout, it gets the same margins
			// so it lines up with the framed grid.
			if (grid.getParent() != null && grid.getParent() instanceof LinearLayout) {
				LinearLayout linear = (LinearLayout)grid.getParent();
				int index = linear.indexOfChild(grid);
				if (index + 1 < linear.getChildCount()) {
					View moveable;
					if ((moveable = linear.getChildAt(index + 1)) != null
							&& moveable instanceof PlusMinusButton
							&& moveable.getLayoutParams() != null
							&& moveable.getLayoutParams() instanceof LinearLayout.LayoutParams) {
						LinearLayout.LayoutParams oldParams = (LinearLayout.LayoutParams) moveable.getLayoutParams();
						oldParams.leftMargin = margins[0];
						oldParams.topMargin = margins[1];
						oldParams.rightMargin = margins[2];
						oldParams.bottomMargin = margins[3];
						moveable.setLayoutParams(oldParams);
					}
				}
			}
		}
		// Available width is the screen width minus the left and right margins. Example: 1080 px
		// with 16 px on each side gives 1048.
		int width = metrics.widthPixels;
		width -= margins[0] + margins[2];
		// Setting -1 defeats the unchanged-width early return in measureMyChildren, so the table
		// is measured again.
		columnWidth = -1;
		measureMyChildren(tableId, width, true, allowRemove);
	}

	boolean handleClick(ControlDesignData cellData, long viewId, boolean singleClick) {
		MobileTogetherWorkingActivity activity = getActivity();
		// A click counts only for an enabled cell, and only while the activity is not locked for a
		// pending request unless allowWhileBusy is set.
		if (cellData != null && cellData.enabled && (!activity.isLockedForPending() || MobileTogetherWorkingActivity.allowWhileBusy)) {
			activity.resetFocusHolder(activity.focusHolder);
			// The click is consumed only when the core reports an action for the key. Pending
			// requests are then cancelled before the action result is handled.
			if (viewId != 0 && activity.GetApi().getHasAnyControlAction(viewId, singleClick)) {
				activity.cancelPendingRequests();
				MobileTogetherActivityBase.LogI("1", "onClick");
				activity.handleActionResult(activity.GetApi().onDesignControlButtonPressed(viewId, singleClick));
			} else {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	/** @return whether to abort */
	boolean removeCellView(MobileTogetherWorkingActivity activity, long viewId) {
		// A key backed by a view removes that view, unless it holds focus, in which case true
		// tells the caller to stop. A text-cell key drops its record from both this layout and the
		// nested one.
		View changingView = activity.viewsById.get(viewId);
		if (changingView != null) {
			if (changingView == activity.focusedView)
				// protect focused view from being removed
				return true;
			removeView(changingView);
		} else {
			cells.remove(viewId);
			if (nestedLayout != null)
				nestedLayout.cells.remove(viewId);
		}
		return false;
	}

	void addChildren(MobileTogetherWorkingActivity activity, long cellKeyNestedRoot, long[] loadedRowInfo, int offset, int endIndex) {
		// Rows whose root lies under a scroll area go into the nested layout; otherwise they go
		// into this layout.
		OnDemandTableLayout parentContainer = nestedLayout != null && 0 != activity.GetApi().findAncestorOrSelfOfDesignDataKind(cellKeyNestedRoot, MobileTogetherWorkingActivity.k_nKindScrollArea)
				? nestedLayout : this;
		// Handles are read from offset up to endIndex (exclusive). Table handles are skipped,
		// since tables are not created as row views here.
		for (int i = offset; i < endIndex; ++i) {
			final long dataHandle = loadedRowInfo[i];
			if (activity.GetApi().getDesignDataKind(dataHandle) == MobileTogetherWorkingActivity.k_nKindTable)
				continue;
			View childView = activity.createViewForHandle(dataHandle, parentContainer);
			if (childView != null) {
				// While an action is in progress the view is created and tracked but not attached.
				if (!activity.actionInProgress) {
					if (parentContainer != null)
						parentContainer.addView(childView);
					else
						addView(childView);
				}
				// Each view is tracked once in childViews. It is also grouped under its row-group
				// ancestor, so that removing the row's button later removes all of its views.
				if (!childViews.contains(childView))
					childViews.add(childView);
				long viewKey = activity.GetApi().findAncestorOrSelfOfDesignDataKind(dataHandle, MobileTogetherWorkingActivity.k_nKindRowGroup);
				if (viewKey != 0) {
					ArrayList<View> subViews = viewsByKey.get(viewKey);
					if (subViews == null) {
						subViews = new ArrayList<View>();
						viewsByKey.append(viewKey, subViews);
					}
					subViews.add(childView);
				}
			}
		}
	}

	void resetAll() {
		resetTo(true);
	}

	private void removeChildView(View child) {
		MobileTogetherWorkingActivity activity = getActivity();
		// A row button's key is its row group. All views of that group go with it except the
		// activity's current action view, and the group entry is dropped.
		if (child instanceof PlusMinusButton) {
			long viewKey = activity.viewIds.getViewId(child);
			if (viewKey != 0) {
				ArrayList<View> viewList = viewsByKey.get(viewKey);
				if (viewList != null) {
					for (int i = 0; i < viewList.size(); i++) {
						View v = viewList.get(i);
						if (v != activity.actionView)
							removeView(v);
					}
					viewList.clear();
				}
				viewsByKey.remove(viewKey);
			}
		}
		// Edge containers in a nested layout are also listed in the enclosing table's childViews,
		// so they are removed from the nearest such ancestor as well.
		if (child instanceof LoadingTextView) {
			((LoadingTextView)child).detach();
			if (this instanceof WrappedView) {
				ViewParent parent = getParent();
				while (parent != null) {
					if (parent instanceof OnDemandTableLayout) {
						if (((OnDemandTableLayout) parent).childViews != null) {
							((OnDemandTableLayout) parent).childViews.remove(child);
						}
						break;
					}
					parent = parent.getParent();
				}
			}
		}
		// Unregistering here covers every removal path, because both removeView and removeAllViews
		// come through this method.
		activity.unregisterView(child, activity.viewIds.getViewId(child));
		if (childViews != null)
			childViews.remove(child);
	}

	private void updateFillBounds(long cellKey, int width, int height) {
		// Only an existing fill is resized; no fill is created just to set its size.
		if (backgroundFill != null) {
			getFillDrawable(cellKey).setBottomRight(cellKey, width, height);
			invalidate();
		}
	}

	final ControlDesignData getCell(long cellKey) {
		// Own records are checked before nested ones, so a key present in both resolves to this
		// layout's record.
		ControlDesignData cellData = cells.get(cellKey);
		if (cellData != null)
			return cellData;
		if (nestedLayout != null)
			return nestedLayout.getCell(cellKey);
		return null;
	}

	void setMaxLines(long cellKey, int maxLines) {
		ControlDesignData cellData = getCell(cellKey);
		if (cellData != null) {
			// Zero or negative means no line limit.
			if (maxLines > 0)
				cellData.maxLines = maxLines;
			else
				cellData.maxLines = Integer.MAX_VALUE;
		}
	}

	private void setCellBounds(long cellKey, long left, long top, long right, long bottom) {
		ControlDesignData cell = getCell(cellKey);
		if (cell != null) {
			Rect rect = cell.boundsRect;
			// The core's long coordinates are narrowed to int for the Rect.
			rect.left = (int)left;
			rect.top = (int)top;
			rect.right = (int)right;
			rect.bottom = (int)bottom;
		}
	}

	void setPadding(long cellKey, Rect paddingRect) {
		ControlDesignData cellData = getCell(cellKey);
		if (cellData != null)
			cellData.paddingRect = paddingRect;
	}

	ControlDesignData setCellText(long cellKey, String text) {
		ControlDesignData cell = getCell(cellKey);
		// A missing record is created in this layout, not in the nested one, with the default text
		// size index and the default label color.
		if (cell == null) {
			MobileTogetherWorkingActivity activity = getActivity();
			cell = new ControlDesignData();
			cell.styleIndex = activity.getDefaultTextSizeIndex();
			cell.textColor = MobileTogetherActivityBase.s_m_LabelTextColor;
			cells.append(cellKey, cell);
		}
		cell.text = text;
		return cell;
	}

	void setAlignment(long cellKey, Paint.Align alignment) {
		ControlDesignData cellData = getCell(cellKey);
		if (cellData != null)
			cellData.alignment = alignment;
	}

	Typeface getTypeface(boolean bold, boolean italic) {
		// Four typefaces are created once and reused for every draw and measurement.
		if (typefaces == null) {
			typefaces = new Typeface[4];
			typefaces[0] = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL); // normal
			typefaces[1] = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); // bold
			typefaces[2] = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC); // italic
			typefaces[3] = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC); // bold italic
		}
		// Bold adds 1 and italic adds 2. Example: bold italic gives index 3.
		return typefaces[(bold ? 1 : 0) + (italic ? 2 : 0)];
	}

	void measureCellBounds(long cellKey, long allocWidthPx, long[] result) {
		// Since measurement puts the bounds at 0,0, right and bottom equal the padded width and
		// height. Only result slots 2 and 3 are written, and nothing is written for an unknown
		// key.
		ControlDesignData cell = getCell(cellKey);
		if (cell != null) {
			measureCellContent(cell, getResources().getDisplayMetrics().scaledDensity, allocWidthPx, false);
			result[2] = cell.boundsRect.right;
			result[3] = cell.boundsRect.bottom;
		}
	}

	private void measureCell(ControlDesignData cell, float scaledDensity, boolean usesAutoSize) {
		measureCellContent(cell, scaledDensity, 0, usesAutoSize);
	}

	private void measureCellContent(ControlDesignData cell, float scaledDensity, long allocWidthPx, boolean usesAutoSize) {
		// A hidden cell measures as an empty rect, so the core lays it out with no size.
		if (!cell.visible) {
			cell.boundsRect.setEmpty();
			return;
		}

		textPaint.setAntiAlias(true);
		textPaint.setTextSize(cell.getSize() * scaledDensity);
		textPaint.setTextAlign(cell.alignment);
		textPaint.setTypeface(getTypeface(cell.bold, cell.italic));
		textPaint.setUnderlineText(cell.underline);
		textPaint.setStrikeThruText(cell.strikeThrough);

		// Measurement places the cell at the origin; setCellBounds later moves it to the position
		// from the core.
		cell.boundsRect.left = 0;
		cell.boundsRect.top = 0;
		if (cell.multiline) {
			if (allocWidthPx == 0) {
				// Without an allotted width, lines break only at newlines, capped at maxLines.
				// Width is the widest line and each start skips the previous line plus its
				// newline. Example: "ab\ncde" gives starts 0 and 3.
				String[] parts = cell.text.split("\\n");
				float textLength = 0;
				int count = parts.length <= cell.maxLines ? parts.length : cell.maxLines;
				cell.lineStarts = new int[count];
				int offset = 0;
				for (int i = 0; i < count; ++i) {
					textLength = Math.max(textLength, textPaint.measureText(parts[i]));
					cell.lineStarts[i] = offset;
					offset += parts[i].length() + 1;
				}
				// Height grows by one line height for each line after the first.
				int textHeight = cell.getTextHeight() + cell.getLineHeight() * (count - 1);
				cell.boundsRect.bottom = textHeight;
				cell.boundsRect.right = Math.round(textLength);
			} else if (!usesAutoSize) {
				// The activity's shared measuringTextView measures wrapped text at the allocated width
				// minus horizontal padding. Each line start is the character offset at the left
				// edge, halfway down that line.
				MobileTogetherWorkingActivity activity = getActivity();
				activity.measuringTextView.setSingleLine(false);
				activity.measuringTextView.setMaxLines(cell.maxLines);
				activity.measuringTextView.setTextSize(cell.getSize());
				activity.measuringTextView.setTypeface(getTypeface(cell.bold, cell.italic));
				activity.measuringTextView.setText(cell.text);
				if (cell.underline)
					activity.measuringTextView.setPaintFlags(activity.measuringTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				if (cell.strikeThrough)
					activity.measuringTextView.setPaintFlags(activity.measuringTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

				// Padding is subtracted from the allotted width here and added back at the end, so
				// the final width includes padding.
				allocWidthPx -= cell.paddingRect.left + cell.paddingRect.right;
				activity.measuringTextView.forceLayout();
				int widthSpec = MeasureSpec.makeMeasureSpec((int) allocWidthPx, MeasureSpec.EXACTLY);
				int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				activity.measuringTextView.measure(widthSpec, heightSpec);
				int width = activity.measuringTextView.getMeasuredWidth();
				int height = activity.measuringTextView.getMeasuredHeight();

				cell.boundsRect.right = width;
				cell.boundsRect.bottom = height;

				// Gives the measuring view a frame matching its measurement, so the line geometry
				// queried below refers to that size.
				activity.measuringTextView.setTop(0);
				activity.measuringTextView.setLeft(0);
				activity.measuringTextView.setBottom(activity.measuringTextView.getMeasuredHeight());
				activity.measuringTextView.setRight(activity.measuringTextView.getMeasuredWidth());
				// Line starts are capped at maxLines, matching the lines that onDraw renders.
				int lineCount = Math.min(activity.measuringTextView.getLineCount(), cell.maxLines);
				cell.lineStarts = new int[lineCount];
				for (int i = 0; i < lineCount; ++i) {
					activity.measuringTextView.getLineBounds(i, activity.clipRect);
					int offset = activity.measuringTextView.getOffsetForPosition(
							activity.clipRect.left,
							activity.clipRect.top + activity.clipRect.height() / 2
					);
					cell.lineStarts[i] = offset;
				}
			}
		} else {
			cell.boundsRect.right = Math.round(textPaint.measureText(cell.text));
			cell.boundsRect.bottom = cell.getTextHeight();
		}
		// Padding is added to both branches' results, so bounds always describe the whole cell.
		cell.boundsRect.right += cell.paddingRect.left + cell.paddingRect.right;
		cell.boundsRect.bottom += cell.paddingRect.top + cell.paddingRect.bottom;
	}

	/**
	 * Fits the cell's text width to the given column width.
	 */
	private final void fitCellWidth(MobileTogetherWorkingActivity activity, long cellKey, int columnWidth, ArrayList<ControlDesignData> changedCells) {
		// Nothing happens for a zero column, an unknown key, or text that already fits (scale at
		// most 1).
		if (columnWidth == 0)
			return;
		ControlDesignData cell = getCell(cellKey);
		if (cell == null)
			return;
		float density = getResources().getDisplayMetrics().scaledDensity;
		float textSize = cell.getSize();
		float scale = (float) cell.boundsRect.width() / columnWidth;

		if (scale <= 1)
			return;

		int startSize = cell.styleIndex;
		// The first guess scales the size down by the overflow ratio and rounds it. Example: width
		// 200 in column 100 at size 16 gives scale 2 and size 8.
		float currentSize = (int) ((double) (textSize / scale) + 0.5);
		// Sizes are mapped to a style index, so the real size can differ from currentSize; each
		// step therefore measures again.
		cell.styleIndex = activity.findTextSizeIndex(currentSize);
		measureCell(cell, density, true);
		int currentWidth = cell.boundsRect.width();

		if (currentWidth > columnWidth) {
			// Too wide: shrink one unit at a time, stopping at size 1 even if it still overflows.
			while (currentWidth > columnWidth && currentSize > 1) {
				--currentSize;
				cell.styleIndex = activity.findTextSizeIndex(currentSize);
				measureCell(cell, density, true);
				currentWidth = cell.boundsRect.width();
			}
		} else {
			// Fits: grow until the text overflows, then step back once to the last size that
			// fitted.
			while (currentWidth < columnWidth) {
				++currentSize;
				cell.styleIndex = activity.findTextSizeIndex(currentSize);
				measureCell(cell, density, true);
				currentWidth = cell.boundsRect.width();
			}
			// restore largest fitting font
			--currentSize;
			cell.styleIndex = activity.findTextSizeIndex(currentSize);
			measureCell(cell, density, true);
		}
		// Only cells whose size index actually changed are reported, and the caller enables
		// vertical alignment for them.
		if (startSize != cell.styleIndex)
			changedCells.add(cell);
	}

	static final void setSpinnerTextSize(ListSpinner spinner, float size) {
		// Does nothing for a spinner without an adapter.
		MultiSelectAdapter adapter = (MultiSelectAdapter)spinner.getAdapter();
		if (adapter != null) {
			// The selected position is read before refreshing and set again afterwards, so
			// changing the size does not change the selection.
			int selectedPos = spinner.getSelectedItemPosition();
			adapter.setTextSize(size);
			spinner.refreshAdapter();
			// keep the listener's selected item in sync
			if (spinner.getOnItemSelectedListener() != null && selectedPos != AdapterView.INVALID_POSITION)
				((MobileTogetherWorkingActivity.ItemSelectedListener) spinner.getOnItemSelectedListener()).selectedItem = adapter.getItem(selectedPos).toString();
			spinner.setSelection(selectedPos);
		}

	}

	/** Helper for equalizeTextSizes. */
	private static final void fitViewText(MobileTogetherWorkingActivity activity, long cellKey, View cellView, int columnWidth) {
		// The caller passes only TextView or ListSpinner views; for any other type the adapter
		// cast below would fail.
		if (columnWidth == 0)
			return;
		TextView textView = cellView instanceof TextView ? (TextView)cellView : null;
		ListSpinner spinnerView = cellView instanceof ListSpinner ? (ListSpinner)cellView : null;
		// Spinners whose width setting equals 6 are measured by their widest item instead of their
		// measured width.
		boolean autosizeSpinner = spinnerView != null && activity.GetApi().getControlWidthOrHeight(cellKey, true) == 6;

		float textSize = textView != null ? textView.getTextSize() : ((MultiSelectAdapter)spinnerView.getAdapter()).getTextSize();

		float scale = (float)cellView.getMeasuredWidth() / columnWidth;
		float currentWidth = 0;

		if (scale <= 1)
			return;

		// Same shrink-then-search as fitCellWidth, but in pixels on the live view. Example:
		// measured 300 in column 150 at 24 px starts at 12 px.
		float currentSize = (int) ((double) (textSize / scale) + 0.5);

		if (textView != null) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize);
		} else {
			setSpinnerTextSize(spinnerView, currentSize);
		}

		if (autosizeSpinner) {
			currentWidth = spinnerView.measureMaxWidth(activity.GetApi(), cellKey);
		} else {
			cellView.forceLayout();
			cellView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			currentWidth = cellView.getMeasuredWidth();
		}

		// Each step sets the size and measures again, shrinking until the view fits or reaches
		// size 1.
		if (currentWidth > columnWidth) {
			while (currentWidth > columnWidth && currentSize > 1) {
				--currentSize;
				if (textView != null) {
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize);
				} else {
					setSpinnerTextSize(spinnerView, currentSize);
				}

				if (autosizeSpinner) {
					currentWidth = spinnerView.measureMaxWidth(activity.GetApi(), cellKey);
				} else {
					cellView.forceLayout();
					cellView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					currentWidth = cellView.getMeasuredWidth();
				}
			}
		} else {
			// Grows while the view fits, then the final step back restores the largest fitting
			// size.
			while (currentWidth < columnWidth) {
				++currentSize;
				if (textView != null) {
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize);
				} else {
					setSpinnerTextSize(spinnerView, currentSize);
				}

				if (autosizeSpinner) {
					currentWidth = spinnerView.measureMaxWidth(activity.GetApi(), cellKey);
				} else {
					cellView.forceLayout();
					cellView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					currentWidth = cellView.getMeasuredWidth();
				}
			}
			// restore largest fitting font
			--currentSize;
			if (textView != null) {
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize);
			} else {
				setSpinnerTextSize(spinnerView, currentSize);
			}
		}
	}

	/**
	 * Sets the text cells of each group to the smallest text size in the group.
	 *
	 * @param loadedRowInfo Array with the group count, followed by each group's cell count and cell keys.
	 */
	static final int equalizeTextSizes(MobileTogetherWorkingActivity activity, long[] loadedRowInfo, int offset) {
		ControlDesignData cellData;
		// Input layout: group count, then for each group a cell count followed by that many keys.
		// Example: [1, 2, 10, 11] is one group with keys 10 and 11. The return value is the index
		// after the consumed data, here offset + 4; null input returns offset unchanged.
		if (loadedRowInfo == null)
			return offset;
		int row = offset;
		long groupCount = loadedRowInfo[row++];
		for (int j = 0; j < groupCount; ++j) {
			ArrayList<View> cellViews = new ArrayList<View>();
			ArrayList<ControlDesignData> archetypeCells = new ArrayList<ControlDesignData>();
			float wrapSafeSizeTv = Float.MAX_VALUE;
			float wrapSafeSizeSp = Float.MAX_VALUE;
			long cellCount = loadedRowInfo[row++];
			for (int i = 0; i < cellCount; ++i) {
				final long cellKey = loadedRowInfo[row++];
				View cellView = activity.viewsById.get(cellKey);
				// Visible TextViews add their pixel size, and visible spinners add their adapter
				// size. Keys without a view are looked up as text cells in their parent table and
				// add their sp size.
				if (cellView instanceof TextView) {
					if (cellView.getVisibility() == View.VISIBLE) {
						wrapSafeSizeTv = Math.min(wrapSafeSizeTv, ((TextView) cellView).getTextSize());
						cellViews.add(cellView);
					}
				} else if (cellView instanceof ListSpinner) {
					if (cellView.getVisibility() == View.VISIBLE) {
						wrapSafeSizeSp = Math.min(wrapSafeSizeSp, ((MultiSelectAdapter) ((ListSpinner)cellView).getAdapter()).getTextSize());
						cellViews.add(cellView);
					}
				} else if (cellView == null) {
					long parentId = activity.GetApi().getParent(cellKey);
					if (parentId != 0) {
						View parent = activity.viewsById.get(parentId);
						if (parent != null && parent instanceof OnDemandTableLayout) {
							cellData = ((OnDemandTableLayout)parent).getCell(cellKey);
							if (cellData != null) {
								wrapSafeSizeSp = Math.min(wrapSafeSizeSp, cellData.getSize());
								archetypeCells.add(cellData);
							}
						}
					}
				}
			}
			// The sp minimum is converted to pixels and compared with the TextView minimum, giving
			// the group's smallest size in pixels. It is converted back to sp for adapters and
			// text cells.
			float wrapSafeSize = Math.min(wrapSafeSizeTv, activity.getSpToPx(wrapSafeSizeSp));
			float archetypeSize = activity.getPxToSp(wrapSafeSize);
			for (View cellView : cellViews) {
				ViewGroup.LayoutParams params = cellView.getLayoutParams();
				// WRAP_CONTENT heights in linear layouts are pinned to the current height, so
				// shrinking the text does not shrink the row.
				if (params instanceof LinearLayout.LayoutParams && params.height == LayoutParams.WRAP_CONTENT) {
					params.height = cellView.getMeasuredHeight();
				}
				if (cellView instanceof TextView) {
					((TextView) cellView).setTextSize(TypedValue.COMPLEX_UNIT_PX, wrapSafeSize);
				} else {
					MultiSelectAdapter spinnerAdapter = (MultiSelectAdapter) ((ListSpinner) cellView).getAdapter();
					if (spinnerAdapter != null) {
						spinnerAdapter.textSize = archetypeSize;
						spinnerAdapter.notifyDataSetChanged();
					}
				}
			}
			// Text cells get the style index nearest the group size and vertical alignment, so
			// they are placed by their gravity at the new size.
			if (!archetypeCells.isEmpty()) {
				int styleIndex = activity.findTextSizeIndex(archetypeSize);
				for (ControlDesignData cell : archetypeCells) {
					cell.styleIndex = styleIndex;
					cell.verticalAlignEnabled = true;
				}
			}
		}
		return row;
	}

	ViewGroup measureTable(long cellKey, boolean allowRemove) {
		// Fills from earlier passes are discarded. Since clearFills nulls backgroundFill, the next
		// line removes the background until a fill is recreated.
		clearFills();
		measuring = true;
		setBackground(backgroundFill);
		MobileTogetherWorkingActivity activity = getActivity();
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		int[] spacings = MobileTogetherWorkingActivity.defaultPaddings;
		activity.GetApi().getTopLevelControlMargin(cellKey, spacings);
		// The width offered to the table is the screen width minus the top-level margins the core
		// reports for this key.
		int width = metrics.widthPixels;
		width -= spacings[0] + spacings[2];

		ViewGroup toReturn = null;
		// A null result means the core gave no container info; the layout params are then applied
		// to this view directly.
		if ((toReturn = measureMyChildren(cellKey, width, true, allowRemove)) == null) {
			activity.applyLayoutParams(this, cellKey, null);
			toReturn = this;
		}
		ViewGroup.LayoutParams params = toReturn.getLayoutParams();

		// Missing or linear params are replaced with full width and wrapped height. Default
		// spacings become margins unless the table has outer margins of its own.
		if (params == null || params instanceof LinearLayout.LayoutParams) {
			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			if (!hasOuterMargins) {
				linearParams.leftMargin = spacings[0];
				linearParams.topMargin = spacings[1];
				linearParams.rightMargin = spacings[2];
				linearParams.bottomMargin = spacings[3];
			}
			toReturn.setLayoutParams(linearParams);
		}
		measuring = false;
		return toReturn;
	}

	private boolean sameLayoutParams(AbsoluteLayout.LayoutParams lp, ViewGroup.LayoutParams lp2) {
		// Used to skip setLayoutParams when nothing changed, because each call requests a new
		// layout.
		if (lp != null && lp2 != null && lp2 instanceof AbsoluteLayout.LayoutParams) {
			AbsoluteLayout.LayoutParams lp3 = (AbsoluteLayout.LayoutParams)lp2;
			return lp.width == lp3.width && lp.height == lp3.height && lp.x == lp3.x && lp.y == lp3.y;
		} else
			return false;
	}

	private ViewGroup measureMyChildren(long tableId, int width, boolean showButton, boolean allowRemove) {
		MobileTogetherWorkingActivity activity = getActivity();
		// Measurement is skipped for views of an activity that is no longer running, while a task
		// is active or the activity is finishing, and for tables outside the active instance root.
		if (activity != MobileTogetherWorkingActivity.getRunningActivity()) {
			MobileTogetherActivityBase.LogW("MobileTogether", "ignore measureMyChildren (0)");
			return this;
		}
		final MobileTogetherCoreAPI api = activity.GetApi();
		MobileTogetherActivityBase.LogD("MobileTogether", "measureMyChildren");

		if (MobileTogetherActivityBase.m_Task != null || activity.isFinishing()) {
			MobileTogetherActivityBase.LogW("MobileTogether", "ignore measureMyChildren (1)");
			return this;
		}
		if (!api.isOnActiveInstanceRoot(tableId)) {
			MobileTogetherActivityBase.LogW("MobileTogether", "ignore measureMyChildren (2)");
			return this;
		}
		api.setDataManagerBuffer();

		ViewGroup toReturn = null;
		int shiftY = 0;
		int shiftAmount = 0;
		boolean textSizesChanged = false;

		boolean sameButtons = needsPlusButton(showButton) == needsPlusButton(lastShowButton);
		// An already built table is not measured again when the table, the width and the need for
		// row buttons are unchanged and no remeasure is pending.
		if (childViews != null && this.tableId == tableId && columnWidth != 0 && sameButtons && !needsRemeasure && columnWidth == width) {
			MobileTogetherActivityBase.LogW("MobileTogether", "ignore measureMyChildren (3)");
			return this;
		}
		// An invisible table is registered and hidden. If it is not attached yet, the scroll
		// wrappers it would use are built anyway, and the outermost wrapper is returned so it can
		// be placed like a visible table.
		if (!api.getStyleValueBool(tableId, MobileTogetherWorkingActivity.k_nStyleVisible)) {
			MobileTogetherActivityBase.LogW("MobileTogether", "ignore measureMyChildren (4)");
			this.tableId = tableId;
			activity.registerView(this, tableId);
			setVisibility(View.GONE);

			if (getParent() == null) {
				// create parent views, but do not prepare the table for measurement
				long[] containerInfo = api.getTableInfosInvisibleAbsoluteLayout(tableId);
				hasOuterMargins = containerInfo[0] == 1;
				isHorizontallyScrollable = containerInfo[1] == 1;
				useScrollContainer = containerInfo[2] == 1;
				if (hasOuterMargins) {
					HorizontalScrollView horizontalScrollContainer = null;
					FixedHeightScrollView verticalScrollContainer = null;
					if (isHorizontallyScrollable)
						horizontalScrollContainer = new HorizontalScrollContainer(activity);
					if (useScrollContainer) {
						verticalScrollContainer = new FixedHeightScrollView(activity);
						verticalScrollContainer.fixedHeight = FixedHeightScrollView.NO_FIXED_HEIGHT;
					}
					if (horizontalScrollContainer != null && verticalScrollContainer != null) {
						horizontalScrollContainer.addView(verticalScrollContainer);
						verticalScrollContainer.addView(this);
						return horizontalScrollContainer;
					} else if (horizontalScrollContainer != null) {
						horizontalScrollContainer.addView(this);
						return horizontalScrollContainer;
					} else if (verticalScrollContainer != null) {
						verticalScrollContainer.addView(this);
						return verticalScrollContainer;
					}
				}
			}
			return this;
		}
		// Stored so the next call can detect an unchanged width and button setting.
		this.columnWidth = width;
		this.lastShowButton = showButton;
		long implicitTableWidthRight = width;
		boolean created;
		// The views are built only when none exist yet. Later calls reuse them and only apply new
		// bounds.
		if (childViews == null || this.tableId == 0) {
			this.tableId = tableId;

			MobileTogetherActivityBase.LogI("1", "GetTableInfosAbsoluteLayout");
			long[] containerInfo = api.getTableInfosAbsoluteLayout(tableId);
			MobileTogetherActivityBase.LogI("1", "GetTableInfosAbsoluteLayout END");
			if (containerInfo == null)
				return null;
			// Container info layout: parent scroll key, two edge container keys, outer margin,
			// horizontal and vertical scroll flags, row count, then the per-row records read
			// below.
			parentKey = containerInfo[0];
			/** keys of the two edge containers */
			long[] rowCellKeys = new long[] { 0, 0 };
			rowCellKeys[0] = containerInfo[1];
			rowCellKeys[1] = containerInfo[2];
			boolean[] rowIsMounted = new boolean[] { false, false };
			hasOuterMargins = containerInfo[3] == 1;
			isHorizontallyScrollable = containerInfo[4] == 1;
			useScrollContainer = containerInfo[5] == 1;
			int r = 7;
			long rowCount = containerInfo[6];
			childViews = new ArrayList<View>();
			// Each row record starts with the leading button flag, the empty first area flag, the
			// column count, the cell count and the nested flag. Any row that sets one of the two
			// flags sets it for the whole table.
			for (int rows = 0; rows < rowCount; ++rows) {
				if (containerInfo[r++] == 1)
					hasLeadingButton = true;
				if (containerInfo[r++] == 1)
					hasEmptyFirstArea = true;
				long columnCount = containerInfo[r++];
				long cellCount = containerInfo[r++];
				boolean isNestedType = containerInfo[r++] == 1;
				boolean scrollEnded = false;
				boolean rowIsHidden = false;

				// An empty first row without an empty first area carries one extra value. At 999
				// it becomes the scroll end row; otherwise, with 998 expected, the row is hidden.
				if (0 == columnCount && 0 == cellCount && rows == 0 && !hasEmptyFirstArea) {
					// append empty scroll area
					long appendScrollAreaValue = containerInfo[r++];
					if (appendScrollAreaValue != 998 && appendScrollAreaValue != 999)
						activity.LogE("INVALID AppendEmptyScrollableArea value");
					scrollEnded = appendScrollAreaValue == 999;
					rowIsHidden = !scrollEnded;
				}

				// A hidden row hides the table and is skipped; any following row that is processed
				// makes the table visible again.
				if (rowIsHidden) {
					setVisibility(View.GONE);
					continue;
				}
				setVisibility(View.VISIBLE);

				WrappedView transformedNestedLayout = (isNestedType ? nestedLayout : null);
				boolean repeat;
				do {
					repeat = false;
					// Both loops also run while scrollEnded is set. In that case exactly one entry
					// is read, and the breaks below leave both loops.
					for (int column = 0; column < columnCount || scrollEnded; ++column) {
						int rowNumber = 0;
						while (rowNumber < cellCount || scrollEnded) {
							// Each entry starts with a control type. A separator (-1) consumes
							// only that value, while other entries are followed by a handle and a
							// data tag.
							int controlTypeValue = (int) containerInfo[r++];
							// separator cell
							if (controlTypeValue == -1) {
								rowNumber++;
								continue;
							}
							// Types -2 and -4 set up the nested scroll layout before the entry's
							// own view is created.
							if (controlTypeValue == -4 || controlTypeValue == -2) {
								long scrollCellKeyXAxis = api.loadInstanceDataInfo(4);
								long scrollCellKeyYAxis = api.loadInstanceDataInfo(3);
								View focusedView = activity.focusedView;
								ViewParent focusedParent = focusedView != null ? focusedView.getParent() : null;
								FixedHeightScrollView scrollView = null;
								// If the focused view already sits in a nested layout and both
								// instance infos 3 and 4 are set, that layout is reset and reused
								// so focus is not lost. Otherwise the nested layout recorded at
								// depth + 1 is reused, or a new one is built inside a new
								// FixedHeightScrollView.
								if (0 != scrollCellKeyXAxis && 0 != scrollCellKeyYAxis && activity.focusedView != null && focusedParent != null && focusedParent instanceof WrappedView) {
									transformedNestedLayout = (WrappedView)focusedParent;
									scrollView = (FixedHeightScrollView)transformedNestedLayout.getParent();
									transformedNestedLayout.reset();
									scrollView.resetFixedHeight();
								} else {
									// The slot depth + 1 is checked; a nonzero value reuses the
									// registered nested layout at that depth. Otherwise a new
									// WrappedView in a new FixedHeightScrollView is added here,
									// and the scroll view is registered under parentKey.
									int depthKey = depth + 1;
									if (0 != api.loadInstanceDataInfo(depthKey)) {
										Iterator<WrappedView> iter = activity.nestedLayouts.iterator();
										while (iter.hasNext()) {
											WrappedView current = iter.next();
											if (current.depth == depthKey) {
												scrollView = (FixedHeightScrollView)current.getParent();
												current.reset();
												scrollView.resetFixedHeight();
												transformedNestedLayout = current;
												break;
											}
										}
									} else {
										transformedNestedLayout = new WrappedView(activity);
										scrollView = new FixedHeightScrollView(activity);
										scrollView.addView(transformedNestedLayout);
										addView(scrollView);
										activity.registerView(scrollView, parentKey);
									}
								}
								nestedLayout = transformedNestedLayout;

								// save the scroll y state according to key and offset values
								MobileTogetherWorkingActivity.ViewState offsetY = getScrollYState();
								if (offsetY != null) {
									// The restored scroll position is stored for the scroll view
									// so it can be applied when the view is laid out.
									activity.viewStates.put(scrollView, offsetY);
								}
							}
							// Types -3 and -4 mount the edge containers. The first goes to index 0
							// and the second is appended; when both exist, the second is chained
							// to the first and stops listening.
							if (-3 == controlTypeValue || -4 == controlTypeValue) {
								LoadingTextView previousEdgeContainer = null;
								for (int i = 0; i < 2; ++i) {
									if (0 != rowCellKeys[i]) {
										// add the edge containers and connect them internally
										LoadingTextView edgeContainer = new LoadingTextView(activity, this, rowCellKeys[i], i == 0);
										if (previousEdgeContainer == null)
											previousEdgeContainer = edgeContainer;
										else {
											previousEdgeContainer.chainedView = edgeContainer;
											edgeContainer.listening = false;
										}
										if (nestedLayout != null)
											childViews.add(edgeContainer);
										OnDemandTableLayout parentNestedLayout = nestedLayout != null ? nestedLayout : this;
										parentNestedLayout.addView(edgeContainer, i == 0 ? 0 : -1);
										activity.registerView(edgeContainer, rowCellKeys[i]);
										rowIsMounted[i] = true;
									}
								}
								// Entries after the edge containers go into this layout rather
								// than the nested one.
								transformedNestedLayout = null;
							}
							long handle = containerInfo[r++];
							long dataTag = containerInfo[r++];
							// Entries with data tag 3, and the scroll end entry, consume their
							// values but create no view.
							if (dataTag != 3 && !scrollEnded) {
								View rowView = activity.createViewForHandle(handle, transformedNestedLayout != null ? transformedNestedLayout : this);
								if (rowView != null) {
									// As in addChildren, views are attached only when no action is
									// in progress, tracked once, and grouped by their row-group
									// ancestor.
									if (!activity.actionInProgress) {
										if (transformedNestedLayout != null)
											transformedNestedLayout.addView(rowView);
										else
											addView(rowView);
									}
									if (!childViews.contains(rowView))
										childViews.add(rowView);

									long rowGroupHandle = api.findAncestorOrSelfOfDesignDataKind(handle, MobileTogetherWorkingActivity.k_nKindRowGroup);
									if (rowGroupHandle != 0) {
										ArrayList<View> groupViews = viewsByKey.get(rowGroupHandle);
										if (groupViews == null) {
											groupViews = new ArrayList<View>();
											viewsByKey.append(rowGroupHandle, groupViews);
										}
										groupViews.add(rowView);
									}
								}
							}
							if (scrollEnded)
								break;
							rowNumber++;
						}
						if (scrollEnded)
							break;
					}
					// After all columns, one more value is read. At 999 the loop repeats once in
					// scroll-end mode to read the appended area's entry.
					if (!scrollEnded) {
						long appendScrollAreaValue = containerInfo[r++];
						if (appendScrollAreaValue != 998 && appendScrollAreaValue != 999)
							activity.LogE("INVALID AppendEmptyScrollableArea value");
						scrollEnded = appendScrollAreaValue == 999;
						// process the appended empty area once more
						repeat = scrollEnded;
					}
				} while (repeat);
				// After the last non-nested row, any edge containers that no type -3 or -4 entry
				// mounted are added, chained the same way.
				if (!isNestedType && rows == rowCount - 1) {
					// add the edge containers that were not added yet
					LoadingTextView previousEdgeContainer = null;
					for (int i = 0; i < 2; ++i) {
						if (!rowIsMounted[i] && 0 != rowCellKeys[i]) {
							LoadingTextView edgeContainer = new LoadingTextView(activity, this, rowCellKeys[i], i == 0);
							if (previousEdgeContainer == null)
								previousEdgeContainer = edgeContainer;
							else {
								previousEdgeContainer.chainedView = edgeContainer;
								edgeContainer.listening = false;
							}
							if (nestedLayout != null)
								childViews.add(edgeContainer);
							OnDemandTableLayout parentNestedLayout = nestedLayout != null ? nestedLayout : this;
							parentNestedLayout.addView(edgeContainer, i == 0 ? 0 : -1);
							activity.registerView(edgeContainer, rowCellKeys[i]);
						}
					}
				}
			}
			created = true;
		} else {
			created = false;
		}

		if (needsPlusButton(showButton)) {
			// The button size comes once from the drawable's intrinsic size. When it cannot be
			// read, 74 by 54 px is used so layout can proceed.
			if (plusButtonWidth == 0 || plusButtonHeight == 0) {
				// create measuring instance
				Button minus = new PlusMinusButton(activity);
				minus.setBackgroundResource(activity.isLightTheme() ? R.drawable.delete_recurrent_light : R.drawable.delete_recurrent);
				if (minus.getBackground() != null) {
					plusButtonHeight = minus.getBackground().getIntrinsicHeight();
					plusButtonWidth = minus.getBackground().getIntrinsicWidth();
				}
				if (plusButtonWidth <= 0 || plusButtonHeight <= 0) {
					activity.LogE("error measuring MyPlusMinusButton width & height");
					plusButtonWidth = 74;
					plusButtonHeight = 54;
				}
			}
			// The table width passed to the core leaves room for the button column. Example: 1080
			// wide with a 74 px button leaves 1006.
			implicitTableWidthRight -= plusButtonWidth;
		}
		if (childViews != null) {
			ArrayList<ControlDesignData> fitCells = new ArrayList<ControlDesignData>();
			long[] cellSizes = buildCellData();
			// These statics point at this layout only for the duration of the core call below, and
			// are cleared right after it.
			MobileTogetherActivityBase.m_CurrentCalculatingActivity = activity;
			MobileTogetherActivityBase.m_CurrentCalculatingAbsoluteLayout = this;
			MobileTogetherActivityBase.LogI("1", "GetTableCellContentsAbsoluteLayout");
			long[] bounds = api.getTableCellContentsAbsoluteLayout(tableId, implicitTableWidthRight, plusButtonHeight, cellSizes);
			MobileTogetherActivityBase.LogI("1", "GetTableCellContentsAbsoluteLayout END");
			MobileTogetherActivityBase.m_CurrentCalculatingActivity = null;
			MobileTogetherActivityBase.m_CurrentCalculatingAbsoluteLayout = null;
			// Fills are rebuilt from the returned records, so any fill made during the core call
			// is discarded first.
			clearFills();
			// index where the cell records end
			long cellsEnd = bounds[0];
			int j = 1;
			// Each record has key, type, force-alignment flag, left, top, right, bottom, and a
			// fill mode. A mode other than -1 adds four fill coordinates, preceded by RGB when the
			// mode is 1.
			while (j < cellsEnd) {
				final long cellKey = bounds[j++];
				final long cellTypeValue = bounds[j++];
				final boolean forceAlignment = bounds[j++] == 1;
				final int leftPos = (int)bounds[j++];
				final int topPos = (int)bounds[j++];
				final int rightPos = (int)bounds[j++];
				final int bottomPos = (int)bounds[j++];
				Rect fillBounds;
				long modeAdd = bounds[j++];
				if (modeAdd != -1) {
					// Mode 1 adds a colored fill and mode 0 adds an uncolored one (RGB 0,0,0);
					// other modes read coordinates but add nothing.
					boolean addBorder = modeAdd == 1;
					boolean drawBorder = modeAdd == 0;
					int fillRed = 0;
					int fillGreen = 0;
					int fillBlue = 0;
					if (addBorder) {
						fillRed = (int)bounds[j++];
						fillGreen = (int)bounds[j++];
						fillBlue = (int)bounds[j++];
					}
					int topLeftX = (int)bounds[j++];
					int topLeftY = (int)bounds[j++];
					int bottomRightX = (int)bounds[j++];
					int bottomRightY = (int)bounds[j++];
					fillBounds = new Rect(topLeftX, topLeftY, bottomRightX, bottomRightY);
					if (addBorder || drawBorder) {
						getFillDrawable(cellKey).add(cellKey, fillBounds, Color.rgb(fillRed, fillGreen, fillBlue), addBorder);
					}
				} else {
					fillBounds = null;
				}
				// A table's background color becomes a visible fill unless an identical one is
				// already present. For this table itself, the record also sets content size, last
				// height and layout params.
				if (MobileTogetherWorkingActivity.k_nKindTable == cellTypeValue) {
					int[] colorValue = MobileTogetherWorkingActivity.colorScratch;
					if (api.getHasStyleValueColor(cellKey, MobileTogetherWorkingActivity.k_nStyleBackgroundColor, colorValue)) {
						Rect cellRect = new Rect(leftPos, topPos, rightPos, bottomPos);
						int color = MobileTogetherActivityBase.GetColorFromRGB(colorValue);
						HighlightDrawable fillDrawable = getFillDrawable(cellKey);
						if (!fillDrawable.contains(cellKey, cellRect, color, true))
							fillDrawable.addVisible(cellKey, cellRect, color);
					}
					if (tableId == cellKey) {
						contentWidth = rightPos - leftPos;
						lastHeight = contentHeight = bottomPos - topPos;
						activity.applyLayoutParams(this, tableId, this);
					}
				} else if (MobileTogetherWorkingActivity.k_nKindRowGroup == cellTypeValue) {
					// The append placeholder row gets a plus button at the right edge, vertically
					// centered. Example: top 100, bottom 200, button 54 gives y = (300 - 54) / 2 =
					// 123.
					if (api.isAppendRepeatingElementPlaceholder(cellKey)) {
						boolean[] value = MobileTogetherWorkingActivity.boolScratch;
						if (api.getHasStyleValueBool(cellKey, MobileTogetherWorkingActivity.k_nStyleRowVisible, value) && !value[0]) {
							// row was explicitly hidden
							if (created) {
								TextView hiddenView = new TextView(activity);
								hiddenView.setVisibility(GONE);
								activity.registerView(hiddenView, cellKey);
								addView(hiddenView);
							}
						} else {
							View plusView;
							// On first build the button is created and registered; later passes
							// look it up by key and move it only if its params changed.
							if (created) {
								PlusMinusButton plus = new PlusMinusButton(activity);
								plusView = plus;
								plus.setBackgroundResource(activity.isLightTheme() ? R.drawable.append_recurrent_light : R.drawable.append_recurrent);
								activity.registerView(plusView, cellKey);
								plus.prepare();
							} else
								plusView = activity.viewsById.get(cellKey);
							if (plusView != null) {
								int top = (bottomPos + topPos - plusButtonHeight) / 2;
								AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
										plusButtonWidth, plusButtonHeight, width - plusButtonWidth, top);
								if (created) {
									addView(plusView, params);
								} else if (!sameLayoutParams(params, plusView.getLayoutParams())) {
									plusView.setLayoutParams(params);
								}
							}
						}
					} else {
						// Ordinary rows get a delete button placed just right of the row. Rows
						// hidden by style get no button and are listed in hiddenCellKeys.
						View plusView;
						if (created) {
							boolean[] value = MobileTogetherWorkingActivity.boolScratch;
							if (api.getHasStyleValueBool(cellKey, MobileTogetherWorkingActivity.k_nStyleRowVisible, value) && !value[0]) {
								hiddenCellKeys.add(cellKey);
								plusView = null;
							} else {
								PlusMinusButton minus = new PlusMinusButton(activity);
								plusView = minus;
								minus.setBackgroundResource(activity.isLightTheme() ? R.drawable.delete_recurrent_light : R.drawable.delete_recurrent);
								minus.prepareDelete();
								activity.registerView(plusView, cellKey);
							}
						} else
							plusView = activity.viewsById.get(cellKey);
						if (plusView != null) {
							int top = (bottomPos + topPos - plusButtonHeight) / 2;
							AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
									plusButtonWidth, plusButtonHeight, rightPos, top);
							if (created) {
								addView(plusView, params);
							} else if (!sameLayoutParams(params, plusView.getLayoutParams())) {
								plusView.setLayoutParams(params);
							}
						}
					}
				} else if (MobileTogetherWorkingActivity.k_nKindScrollArea == cellTypeValue) {
					// With a nested layout, its scroll view takes the fill bounds. A non-root
					// table fixes the scroll height to them. For the root table, an existing fixed
					// height grows the content, and the views below are shifted after the loop.
					if (nestedLayout != null) {
						long itemKey = activity.getRootHandle();
						AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(fillBounds.width(), fillBounds.height(), fillBounds.left, fillBounds.top);
						FixedHeightScrollView scrollView = (FixedHeightScrollView)nestedLayout.getParent();
						scrollView.setLayoutParams(params);
						if (this.tableId != itemKey) {
							scrollView.fixedHeight = fillBounds.height();
						} else if (itemKey != 0) {
							shiftY = scrollView.fixedHeight;
							if (shiftY != FixedHeightScrollView.NO_FIXED_HEIGHT) {
								contentHeight += shiftY;
								shiftAmount = ((AbsoluteLayout.LayoutParams) scrollView.getLayoutParams()).y;
							}
						}
						WrappedView nested = nestedLayout;
						// The nested layout gets its own content size, which its onMeasure
						// reports.
						nested.contentWidth = rightPos - leftPos;
						nested.contentHeight = bottomPos - topPos;
						nested.requestLayout();
					} else {
						// Without a nested layout, the table itself is the scrolling content. The
						// change flags record whether the size differs from the last pass, and the
						// scroll parent is fixed to the saved height.
						widthChanged = contentWidth != rightPos - leftPos;
						heightChanged = contentHeight != bottomPos - topPos;
						long itemKey = activity.getRootHandle();
						if (this.tableId != itemKey) {
							savedHeight = contentHeight;
						}
						contentWidth = rightPos - leftPos;
						contentHeight = bottomPos - topPos;
						ViewParent parent = getParent();
						if (parent instanceof FixedHeightScrollView) {
							((FixedHeightScrollView)parent).fixedHeight = savedHeight;
							requestLayout();
						} else if (parent instanceof HorizontalScrollView) {
							requestLayout();
						}
						updateFillBounds(this.tableId, contentWidth, contentHeight);
					}
				} else {
					// A force-alignment record makes this layout the returned container.
					if (forceAlignment)
						toReturn = this;
					// On first build with leading buttons, the table is wrapped in a 2-column
					// GridLayout with a delete button on the right. The wrapper takes this view's
					// old position in its parent, and the linear margins move to the grid params.
					if (created && forceAlignment && hasLeadingButton) {
						PlusMinusButton button = new PlusMinusButton(activity);
						button.setBackgroundResource(activity.isLightTheme() ? R.drawable.delete_recurrent_light : R.drawable.delete_recurrent);
						button.setHeight(plusButtonHeight);
						button.setWidth(plusButtonWidth);
						button.setCellKey(tableId);
						GridLayout grid;
						if (getParent() != null && getParent() instanceof GridLayout) {
							grid = (GridLayout)getParent();
							toReturn = grid;
						} else {
							grid = new GridLayout(activity);
							toReturn = grid;
							if (getParent() != null && getParent() instanceof ViewGroup) {
								ViewGroup parent = (ViewGroup) getParent();
								int index = parent.indexOfChild(this);
								parent.removeView(this);
								parent.addView(grid, index);
							}
							grid.addView(this);
						}
						grid.setColumnCount(2);
						grid.setRowCount(1);
						GridLayout.LayoutParams lp = new GridLayout.LayoutParams(GridLayout.spec(0, 1, GridLayout.FILL),
								GridLayout.spec(0, 1, GridLayout.FILL));
						if (getLayoutParams() != null && getLayoutParams() instanceof LinearLayout.LayoutParams) {
							LinearLayout.LayoutParams olp = (LinearLayout.LayoutParams)getLayoutParams();
							lp.leftMargin = olp.leftMargin;
							lp.topMargin = olp.topMargin;
							lp.rightMargin = olp.rightMargin;
							lp.bottomMargin = olp.bottomMargin;
						}
						setLayoutParams(lp);
						GridLayout.LayoutParams lp2 = new GridLayout.LayoutParams(GridLayout.spec(0),
								GridLayout.spec(1));
						lp2.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
						grid.addView(button, lp2);
					}

					View cellView = activity.viewsById.get(cellKey);

					// Cells with a view get absolute params from the record. Images missing a
					// bitmap are decoded at the cell width, auto-fit text is fitted to the width,
					// and rich text checks its height against that width.
					if (cellView != null) {
						int cellWidth = rightPos - leftPos;
						AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
								cellWidth, bottomPos - topPos, leftPos, topPos);
						if (cellView instanceof SizedImageView) {
							SizedImageView cellImageView = (SizedImageView)cellView;
							if (cellImageView.getDrawable() == null || cellImageView.needsImage) {
								Pair result = activity.decodeImage(cellView, this, cellKey, true, cellWidth);
								Pair imageBitmap = (Pair) result.second;
								if (imageBitmap.first != null || imageBitmap.second != null) {
									activity.applyImage(cellImageView, (Bitmap) imageBitmap.first, (Drawable) imageBitmap.second, cellKey);
									cellImageView.needsImage = false;
								}
							}
						}

						if ((cellView instanceof TextView || cellView instanceof ListSpinner) &&
								api.getStyleValueBool(cellKey, MobileTogetherWorkingActivity.k_nStyleAutoFit)) {
							fitViewText(activity, cellKey, cellView, cellWidth);
							textSizesChanged = true;
						}

						if (!sameLayoutParams(params, cellView.getLayoutParams())) {
							cellView.setLayoutParams(params);
						}
						if (cellView instanceof MyRichTextView) {
							((MyRichTextView) cellView).verifyRichTextHeight(params.width);
						}
					} else {
						// Cells without a view are text records. Auto-fit sizes them to the column
						// width, then the bounds are stored for hit testing and drawing.
						if (api.getStyleValueBool(cellKey, MobileTogetherWorkingActivity.k_nStyleAutoFit)) {
							fitCellWidth(activity, cellKey, rightPos - leftPos, fitCells);
							textSizesChanged = true;
						}
						setCellBounds(cellKey, leftPos, topPos, rightPos, bottomPos);
					}
				}
			}

			// The value 999 is expected after the cell records and after each list below; any
			// other value is logged as an internal error.
			if (bounds[j++] != 999)
				activity.LogE("measureMyChildren: Internal error");
			// Alignment flags are reset before the lists below are applied. Auto-fitted text cells
			// then get vertical alignment back.
			resetCellFlags();
			for (ControlDesignData cell : fitCells) {
				cell.verticalAlignEnabled = true;
			}
			// Group equalizing runs only when removal is allowed and some auto-fit size changed in
			// this pass.
			if (allowRemove && textSizesChanged && childViews != null) {
				equalizeTextSizes(activity, api.getTextSizeAutoFitGroups(this.tableId), 0);
			}
			// List of keys whose horizontal alignment is turned off: a count followed by that many
			// keys.
			long numberOfHiddenCells = bounds[j++];
			for (int n = 0; n < numberOfHiddenCells; ++n) {
				setAlignmentEnabled(bounds[j++], false);
			}
			if (bounds[j++] != 999)
				activity.LogE("measureMyChildren: Internal error");
			// List of keys that get vertical alignment: a count followed by that many keys.
			long numberOfAlignedCells = bounds[j++];
			for (int n = 0; n < numberOfAlignedCells; ++n) {
				ControlDesignData cell = getCell(bounds[j++]);
				if (cell != null)
					cell.verticalAlignEnabled = true;
			}
			if (bounds[j++] != 999)
				activity.LogE("measureMyChildren: Internal error");
			// Lines are rebuilt on each pass, in this layout and in the nested one.
			decorations.clear();
			if (nestedLayout != null)
				nestedLayout.decorations.clear();
			// Each line record holds bounds, x and y offsets, an above flag, then a color marker.
			// Any value other than -1 is followed by RGB.
			long lineCount = bounds[j++];
			for (int n = 0; n < lineCount; ++n) {
				DiagonalLineDrawable decoration = new DiagonalLineDrawable();
				decoration.bounds.left = (int)bounds[j++];
				decoration.bounds.top = (int)bounds[j++];
				decoration.bounds.right = (int)bounds[j++];
				decoration.bounds.bottom = (int)bounds[j++];
				decoration.offsetX = (int)bounds[j++];
				decoration.offsetY = (int)bounds[j++];
				boolean above = bounds[j++] == 1;
				boolean hasColor = bounds[j++] != -1;
				if (hasColor)
					decoration.color = Color.rgb((int)bounds[j++], (int)bounds[j++], (int)bounds[j++]);
				decoration.attachTo(this);
				// Lines marked above go to the nested layout when one exists, so they draw over
				// its cells.
				if (nestedLayout != null && above)
					nestedLayout.decorations.add(decoration);
				else
					decorations.add(decoration);
			}
			if (bounds[j] != 999)
				activity.LogE("measureMyChildren: Internal error");
		}

		// Views below the table are shifted only when a root table's scroll area had a fixed
		// height and a nonzero position.
		if (shiftAmount != 0)
			activity.shiftViewsBelow(this, shiftY, shiftAmount);
		return toReturn;
	}

	/**
	 * Returns the parent when it is a FixedHeightScrollView, otherwise the first FixedHeightScrollView child,
	 * or null.
	 */
	FixedHeightScrollView getScrollContainer() {
		// resetTo uses this to release the fixed height, whether the scroll view wraps this layout
		// or is one of its children.
		ViewParent parent = getParent();
		if (!(parent instanceof FixedHeightScrollView)) {
			int childCount = getChildCount();
			View child;
			for (int i = 0; i < childCount; ++i) {
				if ((child = getChildAt(i)) instanceof FixedHeightScrollView)
					return (FixedHeightScrollView)child;
			}
			return null;
		}
		return (FixedHeightScrollView)parent;
	}
}
