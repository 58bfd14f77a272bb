/*
 * Supplies app-specific data such as name, version, server details, resource ids, URL parts and
 * activity intents through one shared instance read via GetInstance. The instance is either set
 * with SetCustomizedApp or created on first use by reflection from the class name in
 * MobileTogetherSettings. Subclasses must implement the abstract resource, URL and IsAppCustomized
 * members. Most other getters log an error and return an empty, zero, false or null value unless
 * overridden, while a few flags have fixed defaults.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

// MobileTogetherAppBase contains info on the App. It is mainly used to make it easy to 
// integrate the code for a customized MobileTogether app with the normal MobileTogether
// app code.
public abstract class MobileTogetherAppBase {

	/**
	 * Shared by GetInstance and SetCustomizedApp; package-visible, so other classes in this
	 * package can read or replace it too.
	 */
	static MobileTogetherAppBase instance;
	
	/**
	 * Taken from the runtime class, so for a subclass it is the subclass's name, which the splash
	 * screen intent uses to find the package.
	 */
	private String className = this.getClass().getCanonicalName();
	
	public static MobileTogetherAppBase GetInstance()
	{
		// Created lazily; if reflection fails the field stays null, null is returned and the next
		// call tries again.
		if (instance == null)
		{
		    String appClassName = MobileTogetherSettings.getInstance().getAppClassName();
		    
			try 
			{
				// The configured class needs an accessible no-argument constructor; a missing
				// class, wrong type or constructor error all end in the catch below.
				instance = (MobileTogetherAppBase)Class.forName(appClassName).newInstance();
			} 
			catch (Exception e) 
			{
				Log.e("MobileTogetherAppBase", "RestoreInstanceState failed");
			}
		}
		
		return instance;
	}
	
    // Sets the app instance returned by GetInstance.
    public static void SetCustomizedApp(MobileTogetherAppBase app)
    {
    	// Replaces any existing instance; setting it before the first GetInstance skips the
    	// reflective lookup.
    	instance = app;
    }
    
    // methods that return app data.
    public String GetName()
    {
    	// Getters that log here expect a subclass override; callers get an empty or zero value
    	// instead of an exception.
    	MobileTogetherActivityBase.LogE("MobileTogetherAppBase", "GetName: Base class method should not be called");
    	return "";
    }
    public long GetVersion()
    {
    	MobileTogetherActivityBase.LogE("MobileTogetherAppBase", "GetVersion: Base class method should not be called");
    	return 0L;
    }
    public String GetWorkflowDeploymentPath()
    {
    	MobileTogetherActivityBase.LogE("MobileTogetherAppBase", "GetWorkflowDeploymentPath: Base class method should not be called");
    	return "";
    }
    public String GetWorkflowHashKey()
    {
    	MobileTogetherActivityBase.LogE("MobileTogetherAppBase", "GetWorkflowHashKey: Base class method should not be called");
    	return "";
    }
    public abstract int GetResourceId_LauncherIcon();
    public abstract int GetResourceId_PushNotificationIcon();
    public abstract int GetResourceId_AppName();
    public abstract int GetResourceId_AboutTitle();
    public abstract int GetResourceId_AboutVersionAndCopyright();
    public abstract int GetResourceId_AboutLegal();
    public abstract int GetResourceId_SplashScreenLandscape();
    public abstract int GetResourceId_SplashScreenPortrait();
    public abstract String GetRunSolutionUrlScheme();
    public abstract String GetRunSolutionUrlHost();
    public abstract String GetFileProviderAuthority();
    
    /**
     * These flags, GetMayResetPersistentData and GetAppTheme return fixed defaults without
     * logging, so overriding them is optional.
     */
    public boolean GetIsServerAccessAlwaysAnonymous() { return false; }
    public boolean GetIsReceivePushNotifications() { return true; }
    public boolean GetIsUsesGeolocationMapControl() { return true; }
    public String GetServerAddress()
    {
    	MobileTogetherActivityBase.LogE("MobileTogetherAppBase", "GetServerAddress: Base class method should not be called");
    	return "";
    }
    public int GetServerPort()
    {
    	MobileTogetherActivityBase.LogE("MobileTogetherAppBase", "GetServerPort: Base class method should not be called");
    	return 0;
    }
    public boolean GetServerUsesSsl()
    {
    	MobileTogetherActivityBase.LogE("MobileTogetherAppBase", "GetServerUsesSsl: Base class method should not be called");
    	return false;
    }
    public boolean GetMayResetPersistentData() { return true; }
    public int GetAppTheme() { return 0; }

    
    public Intent GetIntentForCustomAppCredentialsActivity(Context currentContext)
    {
    	MobileTogetherActivityBase.LogE("MobileTogetherAppBase", "GetIntentForCustomAppCredentialsActivity: Base class method should not be called");
    	return null;
    }
	
	public Intent GetIntentForServerSettingActivity(Context currentContext)
	{
		MobileTogetherActivityBase.LogE("MobileTogetherAppBase", "GetIntentForServerSettingActivity: Base class method should not be called");
		return null;
	}
	
	public Intent GetIntentForSplashscreenActivity(Context currentContext) 
	{
		String activityClassName;
		
		// A non-customized app opens the fixed splash screen activity; a customized one opens
		// MainActivity in the app subclass's package.
		if (!IsAppCustomized())
		{
			activityClassName = "com.jalnolix.mobiletogether.MobileTogetherSplashScreenActivity";
		}
		else
		{
			activityClassName = getClassName();
			// For com.example.app.MyApp the result is com.example.app.MainActivity; with no dot
			// pos is -1 and the name becomes just MainActivity.
			int pos = activityClassName.lastIndexOf(".");
			activityClassName = activityClassName.substring(0, pos + 1);  // package part of the class name, including the trailing dot
			activityClassName += "MainActivity";
		}
		
		Intent intent = null;
		try 
		{
			// If the class is not found the stack trace is printed and null is returned.
			Class<?> clazz = Class.forName(activityClassName);
			intent = new Intent(currentContext, clazz);
		} 
		catch (ClassNotFoundException e) 
		{
			e.printStackTrace();
		}
		
		return intent;	
		
	}
	
	public Intent GetIntentForMobileTogetherActivity(Context currentContext)
	{
		MobileTogetherActivityBase.LogE("MobileTogetherAppBase", "GetIntentForMobileTogetherActivity: Base class method should not be called");
		return null;
	}
	
	public Intent GetIntentForShutdownActivity(Context currentContext)
	{
		MobileTogetherActivityBase.LogE("MobileTogetherAppBase", "GetIntentForShutdownActivity: Base class method should not be called");
		return null;
	}
		
	
	public abstract boolean IsAppCustomized();
	
	public MobileTogetherSettings.ServerConfig CustomAppValidateAndGetServerDataFromControls(Context currentContext, boolean changeExisting)
	{
		MobileTogetherActivityBase.LogE("MobileTogetherAppBase", "CustomAppValidateAndGetServerDataFromControls: Base class method should not be called");
		return null;
	}
	
	String getClassName()
	{
		return className;
	}
}
