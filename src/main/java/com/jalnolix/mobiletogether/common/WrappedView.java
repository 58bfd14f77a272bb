/*
 * Gives OnDemandTableLayout its own type, built from a Context alone.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;

class WrappedView extends OnDemandTableLayout
{ 
	WrappedView(Context context)
  	{
  		super(context);
  	}
}
