/*
 * Supplies spinner rows from a list of captions, either as plain text or as checkboxes for picking
 * several items, and restyles every row from the override fields. The constructor picks the row
 * layouts from the wordWrap and multiSelect flags. getView and getDropDownView let ArrayAdapter
 * build each row and then pass it to applyStyle. applyStyle records the layout's own text colors,
 * gravity and background the first time it styles each kind of view, and restores those values
 * whenever an override is unset. setCheckedItems sets up the checked array and the click listener
 * that getView attaches to checkbox rows; getCheckedItems reads the choices back.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalnolix.mobiletogether.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class MultiSelectAdapter extends ArrayAdapter<CharSequence>
{
	/**
	 * -1 marks an unset text size and also equals the -1 that getPosition returns for a caption
	 * not in the list, which setCheckedItems relies on.
	 */
	static final int UNSET = -1;
	/**
	 * Any int is a valid ARGB color, so Integer.MIN_VALUE (0x80000000, half-transparent black) is
	 * given up as the "no override" marker and can't itself be used as an override color.
	 */
	static final int UNSET_COLOR = Integer.MIN_VALUE;
	
	// override the following properties upon initialization:
	
	    int textColorOverride = 			UNSET_COLOR;
		int backgroundColorOverride = 		UNSET_COLOR;
		boolean bold = 						false;
		boolean italic = 					false;
		boolean underline = 				false;
		boolean multiline = 				false;
		boolean ellipsize = 				false;
		float   textSize = 					UNSET;
		int     horizontalGravity = 		0;
		int     verticalGravity = 			0;
		boolean[] checkedItems =            null;
		boolean useSpinnerSelection =       false;
		
		View.OnClickListener checkClickListener =  null;

								// index 0: spinner view, 1: dropdown view
		boolean[] styleApplied = 					{false, false}; 

		/**
		 * Defaults captured from the first styled view of each kind, indexed as styleApplied is,
		 * and used whenever the matching override is unset.
		 */
		ColorStateList[] defaultTextColors = 		{null, null}; 
		
		int[] defaultGravities = 					{0, 0};
		
		Drawable[] defaultBackgrounds = 			{null, null};

		
		
    MultiSelectAdapter(Context context, List<CharSequence> objects, boolean wordWrap, boolean multiSelect)
    {
    	// Multi-select uses the app's checkbox layouts and lets ArrayAdapter reuse the same layout
    	// for dropdown rows. Single-select uses spinner layouts and sets a matching dropdown
    	// layout below.
    	super(context, multiSelect ? 
    							  (wordWrap ? R.layout.multiline_multiselect_spinner_item : R.layout.multiselect_spinner_item) : 
    							  (wordWrap ? R.layout.multiline_spinner_item : android.R.layout.simple_spinner_item), objects);
    	
    	multiline = wordWrap;
    	
    	if (!multiSelect)
	    	if (wordWrap)
	    		setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
	    	else
	    		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	
    }
    
    /**
     * Copies only the style overrides. multiline, the checked state, the listener,
     * useSpinnerSelection and the captured defaults stay as they are; a null argument changes
     * nothing.
     */
    void copyStyleFrom(MultiSelectAdapter other)
    {
    	if (other != null)
    	{
	    	textColorOverride = 	other.textColorOverride;
	    	backgroundColorOverride = other.backgroundColorOverride;
	    	bold = 					other.bold;
	    	italic = 				other.italic;
	    	underline = 			other.underline;
	    	ellipsize = 			other.ellipsize;
	    	textSize = 				other.textSize;
	    	horizontalGravity = 	other.horizontalGravity;
	    	verticalGravity = 		other.verticalGravity;
    	}
    }
    
    @Override
    public View getDropDownView(final int position, View convertView, ViewGroup parent)
    {
    	View theView = super.getDropDownView(position, convertView, parent);
    	if (multiline)
    	{
	    	final TextView textView = (TextView)theView;
			
			// Posted to the view's message queue, so single-line mode is turned off after this
			// call has returned rather than at once.
			textView.post(new Runnable()
			{
				public void run()
			    {
					textView.setSingleLine(false);
				}
			});
    	}
    	return applyStyle(theView, true);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	// With useSpinnerSelection set, the closed view always shows the selected item, whatever
    	// position was asked for. In that case parent must be a ListSpinner.
    	if (useSpinnerSelection)
    		position = ((ListSpinner)parent).getSelectedItemPosition();
    	View theView = super.getView(position, convertView, parent);
    	
    	if (theView instanceof CheckBox && checkedItems != null)
    	{
    		// The tag carries the row index, so the one shared click listener knows which
    		// checkedItems slot to update.
    		theView.setTag(Integer.valueOf(position));
    		theView.setOnClickListener(checkClickListener);
    		((CheckBox)theView).setChecked(checkedItems[position]);
    	}
    	
    	return applyStyle(theView, false);
    }

    MobileTogetherWorkingActivity getActivity()
    {
    	return (MobileTogetherWorkingActivity)getContext();
    }
    
    /**
     * Counts the checked items first to size the array, then fills it in adapter order. It returns
     * null, not an empty array, when nothing is checked. For example, checked [true, false, true]
     * gives the captions of items 0 and 2.
     */
    String[] getCheckedItems()
    {
    	int count = 0;
    	for (int i = 0; i < getCount(); i++)
    		if (checkedItems[i])
    			count++;
    	String[] items = null;
    	if (count > 0)
    	{
    		items = new String[count];
    		count = 0;
    		for (int i = 0; i < getCount(); i++)
    			if (checkedItems[i])
    				items[count++] = getItem(i).toString();
    	}
    	return items;
    }

    float getTextSize()
    {
    	if (textSize != UNSET)
    		return textSize;
    	else
    		return getActivity().getBaseTextSize();
    }
    
    void setTextSize(float size)
    {
    	textSize = size;
    }
    
    private View applyStyle(View theView, boolean dropdown)
    {
    	if (theView instanceof TextView)
    	{
	    	// The defaults are captured only once per kind of view. Later views are reset to these
	    	// values, so an override that is cleared afterwards falls back to the layout's
	    	// original look.
	    	if (!styleApplied[dropdown ? 1 : 0])
	    	{
	    		styleApplied[dropdown ? 1 : 0] = true;
	    		defaultTextColors[dropdown ? 1 : 0] = ((TextView)theView).getTextColors();		
				defaultGravities[dropdown ? 1 : 0] = ((TextView)theView).getGravity() & (Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.VERTICAL_GRAVITY_MASK);
				defaultBackgrounds[dropdown ? 1 : 0] = theView.getBackground();
	    	}
	    	
	    	// Only the closed spinner view loses its padding; dropdown rows keep their layout
	    	// padding.
	    	if (!dropdown)
	    		theView.setPadding(0, 0, 0, 0);	    	
	    	
	    	if (textSize != UNSET)
	    		((TextView)theView).setTextSize(textSize);
	    	else
	    		((TextView)theView).setTextSize(getActivity().getBaseTextSize());
	    	
	    	if (ellipsize)
	    		((TextView)theView).setEllipsize(TextUtils.TruncateAt.END);
	    	else
	    		((TextView)theView).setEllipsize(null);
	    			
	    	if (textColorOverride != UNSET_COLOR)
	    		((TextView)theView).setTextColor(textColorOverride);
	    	else
	    		((TextView)theView).setTextColor(defaultTextColors[dropdown ? 1 : 0]);
	    	
	    	if (backgroundColorOverride != UNSET_COLOR)
	    		theView.setBackgroundColor(backgroundColorOverride);
	    	else 	
	    		theView.setBackground(defaultBackgrounds[dropdown ? 1 : 0]);
	    	
	    	if (underline)
	    		((TextView)theView).setPaintFlags(((TextView)theView).getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	    	else
	    		((TextView)theView).setPaintFlags(((TextView)theView).getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
	    	
	    	if (italic)
	    	{
	    		if (bold)
	    			((TextView)theView).setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
	    		else
	    			((TextView)theView).setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
	    	}
	    	else
	    	{
	    		if (bold)
	    			((TextView)theView).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
	    		else
	    			((TextView)theView).setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
	    	}
	    		
	    	// Vertical and horizontal gravity are replaced in two steps, each keeping the other
	    	// half of the current gravity. Example: with a default of LEFT|CENTER_VERTICAL,
	    	// verticalGravity TOP and horizontalGravity unset, the first step gives TOP and the
	    	// second restores LEFT, giving TOP|LEFT.
	    	if (verticalGravity == Gravity.NO_GRAVITY)
	    		((TextView)theView).setGravity((((TextView)theView).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) | (defaultGravities[dropdown ? 1 : 0] & Gravity.VERTICAL_GRAVITY_MASK));
	    	else
	    		((TextView)theView).setGravity((((TextView)theView).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) | verticalGravity);
	    	
	    	if (horizontalGravity == Gravity.NO_GRAVITY)
	    		((TextView)theView).setGravity(((((TextView)theView).getGravity() & Gravity.VERTICAL_GRAVITY_MASK) | (defaultGravities[dropdown ? 1 : 0] & Gravity.HORIZONTAL_GRAVITY_MASK)));
	    	else
	    		((TextView)theView).setGravity(((((TextView)theView).getGravity() & Gravity.VERTICAL_GRAVITY_MASK) | horizontalGravity));
    	}
    	
    	
    	return theView;
    }
    
    /**
     * Rebuilds the checked array at the current item count and marks each caption that getPosition
     * finds; captions not in the list are skipped. A null argument clears both the array and the
     * listener, so getView stops binding checkboxes. The listener is created once and reads
     * checkedItems at click time, so it always writes to the current array.
     */
    void setCheckedItems(ArrayList<CharSequence> ofCaptions)
    {
    	if (ofCaptions != null)
    	{
	    	checkedItems = new boolean[getCount()];
	    	Arrays.fill(checkedItems, false);
	    	for (CharSequence item : ofCaptions)
	    	{
	    		int position = getPosition(item);
	    		if (position != UNSET)
	    			checkedItems[position] = true;
	    	}
	    	
	    	
	    	if (checkClickListener == null)
	    	checkClickListener = new View.OnClickListener()
	    	{
	    		public void onClick(View cb)
	    		{
	    			// Copies the checkbox's new state into the slot named by its row-index tag.
	    			checkedItems[((Integer)cb.getTag()).intValue()] = ((CheckBox)cb).isChecked();	    			
	    		}
	    	}; 
    	}
    	else
    	{
    		checkedItems = null;    		
	    	checkClickListener = null;
    	}
    }
}
