/*
 * Base for customized apps. It reports the app as customized and routes credential handling to the
 * credentials activity. Validation is delegated only when the context is that activity; any other
 * context, or null, yields null. The credentials intent always targets that activity class.
 */
package com.jalnolix.mobiletogether.custom;

import android.content.Context;
import android.content.Intent;

import com.jalnolix.mobiletogether.common.MobileTogetherAppBase;
import com.jalnolix.mobiletogether.common.MobileTogetherSettings;

@SuppressWarnings("unused")
public abstract class MobileTogetherCustomApp extends MobileTogetherAppBase
	{
	@Override
	public boolean IsAppCustomized()
		{
		return true;
		}

	@Override
	public MobileTogetherSettings.ServerConfig CustomAppValidateAndGetServerDataFromControls (Context aContext, boolean abForAutoOpenedLoginDlg)
		{
		if (aContext != null && aContext instanceof MobileTogetherCustomAppCredentialsActivity)
			return ((MobileTogetherCustomAppCredentialsActivity)aContext).validateAndGetServerDataFromControls(abForAutoOpenedLoginDlg);
		return null;
		}

	@Override
	public Intent GetIntentForCustomAppCredentialsActivity(Context aContext)
		{
		return new Intent(aContext, MobileTogetherCustomAppCredentialsActivity.class);
		}
	}
