package com.jalnolix.mobiletogether.common;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * Part of the phone stand-in (see Phone): tabs work as on a phone. Robolectric's own TabHost
 * shadow builds a tab's content as soon as it is added and keeps tabs apart from the views; with
 * this empty shadow in its place Android's TabHost runs as it is.
 */
@Implements(TabHost.class)
public class PhoneTabHostShadow extends org.robolectric.shadows.ShadowViewGroup
{
	public PhoneTabHostShadow()
	{
	}

	/** the same for the tabs' specifications */
	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow
	{
		public TabSpecShadow()
		{
		}
	}
}
