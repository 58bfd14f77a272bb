package com.jalnolix.mobiletogether.common;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * A sub page shown as a modal dialog, at the size the engine gives for the orientation. Closing
 * the sub page hands the engine's result back to the page below.
 */
public class MobileTogetherWorkingSubActivity extends MobileTogetherWorkingActivity
{
	@Override
	boolean isSubActivity()
	{
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// kept for a sub page that opens from here while a dialog shows
		subActivityWidth = intent.getIntExtra("Width", 0);
		subActivityHeight = intent.getIntExtra("Height", 0);
		subActivityLandscapeWidth = intent.getIntExtra("LandscapeWidth", 0);
		subActivityLandscapeHeight = intent.getIntExtra("LandscapeHeight", 0);
		int width = landscape ? subActivityLandscapeWidth : subActivityWidth;
		int height = landscape ? subActivityLandscapeHeight : subActivityHeight;
		if (width > 0 && height > 0)
			getWindow().setLayout(width, height);
	}

	@Override
	void OnAfterCloseSubpage(long[] nArrParams)
	{
		Intent result = new Intent();
		result.putExtra("ActionsToHandle", nArrParams);
		setResult(RESULT_OK, result);
		finish();
	}
}
