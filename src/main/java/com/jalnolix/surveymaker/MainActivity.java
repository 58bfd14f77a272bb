/*
 * Splash-screen entry point that installs the customized app object before the base onCreate runs,
 * so base startup already sees the customized settings.
 */
package com.jalnolix.surveymaker;

import android.os.Bundle;

import com.jalnolix.mobiletogether.common.MobileTogetherAppBase;
import com.jalnolix.mobiletogether.common.MobileTogetherSplashScreenActivity;

@SuppressWarnings("unused")
public class MainActivity extends MobileTogetherSplashScreenActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Set custom app before onCreate of base class
		MobileTogetherAppBase app = new SurveyMaker();
		MobileTogetherAppBase.SetCustomizedApp(app); 

		super.onCreate(savedInstanceState);
	}
}
