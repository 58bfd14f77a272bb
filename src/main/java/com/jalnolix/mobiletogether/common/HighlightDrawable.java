/*
 * Keeps an ordered list of colored rectangles, each tagged with a numeric id, and paints the
 * visible ones in list order, so later entries cover earlier ones. Entries are added and then
 * changed by id. add never checks for an existing id, so ids can repeat. hide and setColor change
 * every entry with the id, while setBottomRight and setColorOrAdd stop at the first match.
 */
package com.jalnolix.mobiletogether.common;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;

import java.util.ArrayList;

class HighlightDrawable extends ShapeDrawable {

	static class HighlightEntry {
		
		private HighlightEntry(long id, Rect bounds, int color) {
			this.id = id;
			this.rect = bounds;
			this.color = color;
			this.visible = true;
		}
		
		long id;
		Rect rect;
		int color;
		boolean visible;
	}
	
	final ArrayList<HighlightEntry> entries = new ArrayList<HighlightEntry>();
	
	/**
	 * Returns true only for an entry that matches in all four values; Rect.equals compares the
	 * four coordinates.
	 */
	boolean contains(long id, Rect bounds, int highlightColor, boolean visible) {
		for (HighlightEntry e : entries)
			if (e.id == id)
				if (e.color == highlightColor)	
				 	if (e.visible == visible)
				 		if (e.rect.equals(bounds))
				 			return true;
		return false;
	}
	
	void add(long id, Rect bounds, int highlightColor, boolean visible) {
		insert(id, bounds, highlightColor, visible, -1);
	}
	
	public void draw(Canvas canvas) {
	
		Paint p = getPaint();
		
		for (HighlightEntry e : entries)
			if (e.visible) {
				p.setColor(e.color);
				canvas.drawRect(e.rect, p);
			}
		
	}
	
	/**
	 * A position of -1 appends the entry. Any other position inserts it there and shifts later
	 * entries up one place.
	 */
	private void insert(long id, Rect bounds, int highlightColor, boolean visible, int position) {
		// The entry keeps the passed Rect object itself, so setBottomRight later resizes that same
		// object.
		HighlightEntry e = new HighlightEntry(id, bounds, highlightColor);
		if (!visible)
			e.visible = false;
		
		if (position == -1) 
			entries.add(e);
		else
			entries.add(position, e);
	}

	void addVisible(long id, Rect bounds, int highlightColor) {
		add(id, bounds, highlightColor, true);
	}

	void hide(long id) {

		for (int i=0; i<entries.size(); i++)
		{
			HighlightEntry e = entries.get(i);
			if (e.id == id) {
			    e.visible = false;
			}
		}
	}

	void setColor(long id, int color) {
		for (HighlightEntry e : entries)
		if (e.id == id) {
			e.color = color;
			e.visible = true;
		}
	}

	void setBottomRight(long id, int x, int y) {
		for (HighlightEntry e : entries)
			if (e.id == id) {
				e.rect.right = x;
				e.rect.bottom = y;
				break;
			}
	}

	void setColorOrAdd(long id, int color, int w, int h) {

		for (HighlightEntry e : entries)
			if (e.id == id) {
				e.color = color;
				e.visible = true;
				return;
			}

		// No entry had the id, so a new visible rectangle from 0,0 to w,h goes to the front of the
		// list; it is drawn first, beneath all the others.
		insert(id, new Rect(0,0, w, h), color, true, 0);
	}
	
}
