package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.view.View;
import android.widget.Button;

/**
 * The "+" button that appends a repeating row and the "-" button that deletes one. Its key is the
 * id it is registered under, or the table key given by setCellKey.
 */
class PlusMinusButton extends Button
{
	private long cellKey = 0;

	PlusMinusButton(Context context)
	{
		super(context);
		setMinWidth(0);
		setMinHeight(0);
		setMinimumWidth(0);
		setMinimumHeight(0);
		setPadding(0, 0, 0, 0);
	}

	MobileTogetherWorkingActivity getActivity()
	{
		return (MobileTogetherWorkingActivity)getContext();
	}

	private long getKey()
	{
		if (cellKey != 0)
			return cellKey;
		Long id = getActivity().viewIds.getViewId(this);
		return id != null ? id : 0;
	}

	/** appends a row */
	void prepare()
	{
		setText("+");
		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getActivity().onRepeatingRowButton(getKey(), true);
			}
		});
	}

	/** deletes a row */
	void prepareDelete()
	{
		setText("\u2212");
		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getActivity().onRepeatingRowButton(getKey(), false);
			}
		});
	}

	/** deletes the row group of the given table */
	void setCellKey(long key)
	{
		cellKey = key;
		prepareDelete();
	}
}
