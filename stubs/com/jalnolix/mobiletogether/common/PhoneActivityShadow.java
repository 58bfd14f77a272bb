package com.jalnolix.mobiletogether.common;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Part of the phone stand-in (see Phone): managed dialogs work as on a phone. Robolectric's own
 * ShadowActivity creates them through onCreateDialog(int) and prepares them only once; Android
 * calls onCreateDialog(int, Bundle) and prepares them each time they are shown.
 */
@Implements(Activity.class)
public class PhoneActivityShadow extends ShadowActivity
{
	@ForType(Activity.class)
	interface AndroidActivity
	{
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args)
	{
		return reflector(AndroidActivity.class, realActivity).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void showDialog(int id)
	{
		showDialog(id, null);
	}

	@Implementation
	@Override
	protected void dismissDialog(int id)
	{
		reflector(AndroidActivity.class, realActivity).dismissDialog(id);
	}

	@Implementation
	@Override
	protected void removeDialog(int id)
	{
		reflector(AndroidActivity.class, realActivity).removeDialog(id);
	}
}
