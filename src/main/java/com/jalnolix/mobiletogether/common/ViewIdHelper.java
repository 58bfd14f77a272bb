package com.jalnolix.mobiletogether.common;

import android.view.View;

import java.util.HashMap;

/**
 * Maps the views of a page back to the ids of the controls they show.
 */
class ViewIdHelper
{
	private final HashMap<View, Long> ids = new HashMap<View, Long>();

	static String[] getServerNames(MobileTogetherSettings settings)
	{
		return settings.getServerNamesWith(null);
	}

	void put(View view, long id)
	{
		ids.put(view, id);
	}

	void remove(View view)
	{
		ids.remove(view);
	}

	void clear()
	{
		ids.clear();
	}

	/**
	 * Null when the view was never registered.
	 */
	Long getViewId(View view)
	{
		return ids.get(view);
	}

	/**
	 * The id of the list control a spinner shows, 0 for none.
	 */
	long getEntryId(ListSpinner spinner)
	{
		Long id = ids.get(spinner);
		return id != null ? id : 0;
	}
}
