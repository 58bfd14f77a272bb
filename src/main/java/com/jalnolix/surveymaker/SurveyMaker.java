/*
 * Supplies the fixed configuration of this customized app to the base classes through overrides:
 * server host, port and SSL flag, workflow deployment path and hash key, display name, version,
 * feature switches, and resource ids for icons, splash screens and about texts. Each getter
 * returns a constant, so changing a setting means editing its return statement here.
 */
package com.jalnolix.surveymaker;

import com.jalnolix.mobiletogether.custom.MobileTogetherCustomApp;

public class SurveyMaker extends MobileTogetherCustomApp {

	@Override
	public int GetAppTheme() {
		return 1;
	}

	@Override
	public String GetServerAddress() 
	{ 
		return "server.example"; 
	}

	@Override
	public boolean GetServerUsesSsl() 
	{ 
		return true; 
	}

	/**
	 * Port 443 pairs with GetServerUsesSsl returning true.
	 */
	@Override
	public int GetServerPort() 
	{ 
		return 443; 
	}

	@Override
	public String GetWorkflowHashKey() 
	{ 
		return "YOUR_WORKFLOW_HASH_KEY"; 
	}

	@Override
	public String GetWorkflowDeploymentPath() 
	{ 
		return "/public/SurveyMaker"; 
	}

	@Override
	public String GetName() 
	{ 
		return "SurveyMaker"; 
	}

	@Override
	public long GetVersion() 
	{ 
		// Matches the value 4 given as version code and version name in the build configuration.
		return 4; 
	}

	@Override
	public boolean GetIsServerAccessAlwaysAnonymous()
	{
		return true;
	}
	
	@Override
	public boolean GetIsReceivePushNotifications()
	{
		return false;
	}
	
	@Override
	public boolean GetMayResetPersistentData()
	{
		return true;
	}

	@Override
	public int GetResourceId_LauncherIcon()
	{
		return R.drawable.ic_launcher;
	}
	
	@Override
	public int GetResourceId_SplashScreenPortrait()
	{
		return R.drawable.custom_splash_portrait;
	}
	
	@Override
	public int GetResourceId_SplashScreenLandscape()
	{
		return R.drawable.custom_splash_landscape;
	}
	
	@Override
	public int GetResourceId_PushNotificationIcon()
	{
		// 0 is not a valid resource id; push notifications are turned off by
		// GetIsReceivePushNotifications.
		return 0;
	}
	
	@Override
	public int GetResourceId_AppName()
	{
		return R.string.custom_app_name;
	}
	
	@Override
	public boolean GetIsUsesGeolocationMapControl() { return false; }
	
	@Override
	public String GetRunSolutionUrlHost() 
	{ 
		return ""; 
	}

	@Override
	public String GetRunSolutionUrlScheme() 
	{ 
		return ""; 
	}
	
	@Override
	public int GetResourceId_AboutLegal()
	{
		return R.string.custom_about_legal;
	}
	
	@Override
	public int GetResourceId_AboutTitle()
	{
		return R.string.custom_about_title;
	}

	@Override
	public int GetResourceId_AboutVersionAndCopyright()
	{
		return R.string.custom_about_version_and_copyright;
	}
	
	@Override
	public String GetFileProviderAuthority()
	{
		// Authority string for file sharing; it must equal the authority declared for the app's
		// FileProvider in the manifest.
		return "com.jalnolix.surveymaker.fileprovider";
	}
}
