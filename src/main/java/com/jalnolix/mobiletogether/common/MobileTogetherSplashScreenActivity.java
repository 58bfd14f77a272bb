/*
 * Shows a splash image at start-up and decides from the launching intent which solution to run.
 * The intent can carry push-notification extras, home-screen shortcut extras or a custom-scheme
 * URL, and a customized app falls back to its fixed server and path. onCreate sets the night mode,
 * loads the native library, refreshes stored settings after a version change and checks Play
 * Services, then passes the intent to handleIntent. Its two flags choose between a delayed launch
 * of the main activity and a shortcut caption on the splash view. launchMainActivity is guarded so
 * the timer, a touch and the dialog buttons launch at most once. The static m_PendingTask holds a
 * network task back while the credentials screen is shown.
 */
package com.jalnolix.mobiletogether.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import com.jalnolix.mobiletogether.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.ArrayList;
import java.util.HashMap;

public class MobileTogetherSplashScreenActivity extends MobileTogetherActivityBase
{
	/**
	 * Set by the first launchMainActivity call, so later calls from the timer, a touch or a dialog
	 * button do nothing.
	 */
	private boolean	m_bFinished = false;
	/**
	 * Set when back is pressed while no task runs; launchMainActivity then only finishes and never
	 * starts the main activity.
	 */
	private boolean	m_bPressedBack = false;
	/**
	 * When true, launchMainActivity finishes the splash screen without starting the main activity.
	 */
	private boolean	m_bSuppressLaunchingMainActivity = false;
	/**
	 * Delay before the main activity is launched when handleIntent asks for the plain splash
	 * screen.
	 */
	private static final int s_SplashDelay = 1000;	// in milliseconds
	
	/**
	 * Static, so it outlives this instance while the credentials activity is open; handleIntent
	 * parks a network task's state here, onCreate clears it and onActivityResult resumes it.
	 */
	public static ProgressTask.TaskState m_PendingTask;

	/**
	 * Play Services are required when the app instance is missing, receives push notifications or
	 * uses the map control; otherwise the method returns true at once.
	 */
	boolean checkPlayServices()
	{
		if ((MobileTogetherAppBase.GetInstance() == null)
				|| MobileTogetherAppBase.GetInstance().GetIsReceivePushNotifications()
				|| MobileTogetherAppBase.GetInstance().GetIsUsesGeolocationMapControl())
		{
			GoogleApiAvailability gapi = GoogleApiAvailability.getInstance();
			int resultCode = gapi.isGooglePlayServicesAvailable(this);
			boolean cont = true;
			if (resultCode != ConnectionResult.SUCCESS)
			{
				// A resolvable error shows the library's dialog, and cancelling that dialog
				// finishes the splash screen; an unresolvable one shows a toast and finishes
				// immediately.
				if (gapi.isUserResolvableError(resultCode))
				{
					Dialog dlg = gapi.getErrorDialog(this, resultCode, ACTIVITY_GOOGLE_PLAY_SERVICES, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							finish();
						}
					});
					dlg.show();
				}
				else
				{
					Toast.makeText(this, "Google Play Services must be installed.", Toast.LENGTH_SHORT).show();
					finish();
				}
				// A false result makes onCreate skip intent handling, leaving the dialog or the
				// finish in charge.
				cont = false;
			}
			
			// Runs even when Play Services failed; the token arrives asynchronously and is handed
			// to the core API, and binding the listener to this activity ties it to the activity's
			// lifecycle.
			if (MobileTogetherAppBase.GetInstance().GetIsReceivePushNotifications())
			{
				FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>()
				{
					@Override
					public void onSuccess(InstanceIdResult instanceIdResult)
					{
						String token = instanceIdResult.getToken();
						MobileTogetherActivityBase.GetApiWithoutWorkflow().SetPushNotificationToken(token);
					}
				});
			}
			return cont;
		}
		return true;
	}

	/**
	 * Called from onCreate before handleIntent, so the channel exists before any notification
	 * extras are processed.
	 */
	void createNotificationChannel()
	{
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			CharSequence name = getString(R.string.push_notification_channel_name);
			String channelId = getString(R.string.push_notification_channel_id);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(channelId, name, importance);
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Returning from the credentials screen: only OK with a parked task resumes that task;
		// every other outcome finishes the splash screen.
		if (requestCode == ACTIVITY_CUSTOM_APP_CHANGE_AUTH)
		{
			if ((resultCode == RESULT_OK) && (m_PendingTask != null))
			{
				MobileTogetherSettings.ServerConfig server = getSettings().getCurrentServer();
				// Applies the credentials just entered for the current server before the parked
				// network task runs.
				GetApi().setWorkflowCredentials(server.username, server.password);
				// The field is static, so the saved state is rebound to this instance, which may
				// not be the one that created it.
				m_PendingTask.activity = this;
				onExecuteAsyncTask(getSettings().getCurrentServer(), new ProgressTask(m_PendingTask));
			}
			else
			{
				// Finish the SplashScreen Activity in any case when returning from the custom app credentials activity
				finish();
			}
		}
		else if (requestCode == ACTIVITY_GOOGLE_PLAY_SERVICES)
		{
			// Returning from the Google Play Services error dialog, restart the splash screen and finish
			finish();
			// Requesting a fresh splash-screen intent runs the Play Services check again from the
			// start.
			Intent intent = MobileTogetherAppBase.GetInstance().GetIntentForSplashscreenActivity(this);
			if (intent != null)
				startActivity(intent);
		}
	}

	@Override
	public void onBackPressed()
	{
		// While a task runs, back cancels the task instead of leaving; otherwise the flag stops
		// any delayed launch from starting the main activity.
		if (m_Task != null)
			m_Task.onCancel(null);
		else
		{
			m_bPressedBack = true;
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Settings are reset on each creation so they are read again below.
		MobileTogetherSettings.reset();
		if (s_m_oApplicationContext == null)
			s_m_oApplicationContext = this.getApplicationContext();

		// Taken before anything can add a server; handleIntent uses it to decide whether a
		// customized app must ask for credentials first.
		boolean hadServers = MobileTogetherSettings.hasServers();			
		boolean useDefaultNightMode = true;

		// A customized app's light or dark theme fixes the night mode; any other theme value falls
		// through to the version-based default below.
		if (MobileTogetherAppBase.GetInstance().IsAppCustomized())
		{
			int theme = MobileTogetherAppBase.GetInstance().GetAppTheme();
			
			switch (theme)
			{
			case k_nTheme_Light:
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
				useDefaultNightMode = false;
				break;

			case k_nTheme_Dark:
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
				useDefaultNightMode = false;
				break;
			}
		}

		// Up to API 28 the app stays light; from API 29 on it follows the system setting.
		if (useDefaultNightMode)
		{
			int sdkVersion = android.os.Build.VERSION.SDK_INT;
			if (sdkVersion < android.os.Build.VERSION_CODES.N)
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);//maintain present default
			else if (sdkVersion <= android.os.Build.VERSION_CODES.P)
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);//maintain present default
			else
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
		}

		// The night mode is set before super.onCreate so the activity is created with that mode
		// already applied.
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null)
		{
			RestoreInstanceState(savedInstanceState);
		}
		
		// Drops a task parked by an earlier instance, since the static field outlives it.
		m_PendingTask = null;
		
		// The view is created here but only made the content view inside handleIntent; a library
		// load error returns before that.
		SplashView splashScreen = new SplashView(this);

		// loadNativeLibrary returns an error message or null; with an error the message is shown
		// and nothing else in onCreate runs.
		String error = GetApi().loadNativeLibrary();
		if (error != null)
		{
			showMessageBox(error, true);
			return;
		}

		MobileTogetherCoreAPI.EnableTracing(false);

		MobileTogetherSettings settings = MobileTogetherSettings.getInstance();

		String prevAppClassName = settings.getAppClassName();
		String currentAppClassName = MobileTogetherAppBase.GetInstance().getClassName();
		// The stored class name is rewritten when it is empty or differs from the running app's.
		if (prevAppClassName.equals("") || (!prevAppClassName.equals(currentAppClassName)))
		{
			settings.setAppClassName(currentAppClassName);
			settings.save(false);
		}

		// Only on a fresh start, not on recreation: the API is initialized with the
		// running-solution directory, running solutions are checked, sub-activities are closed and
		// the temp directory is emptied.
		if (savedInstanceState == null)
		{
			GetApiWithoutWorkflow().ensureApiInitialized(getSaveRunningSolutionDirectory(), true);
			verifyRunningSolutions();
			MobileTogetherWorkingActivity.finishAllSubActivities();
			DeleteMobileTogetherTempDirectoryContent();
		}

		try
		{
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			if (info != null)
			{
				// Runs once per installed version: with a stored 5 and an installed 6, solutions
				// are uninitialized and 6 is saved, so the next start skips this block.
				if (settings.getLastStartedVersion() != info.versionCode)
				{
					if ((MobileTogetherAppBase.GetInstance() != null) && MobileTogetherAppBase.GetInstance().IsAppCustomized())
					{
						// version has changed, preselect the first design
						settings.autoSelectFirstDesign();
					}

					GetApiWithoutWorkflow().UnInitializeAllSolutions();

					settings.setLastStartedVersion(info.versionCode);
					settings.save(false);
				}
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// Looking up the app's own package should not fail; if it does, the version handling
			// is skipped and start-up goes on.
			e.printStackTrace();
		}
		
		Intent intent = getIntent();
		
		if (isValidIntent(intent))
		{
			initDeviceInfos();
			
			// On a fresh start, a task left in m_Task by an earlier start is aborted and cancelled
			// before a new one can be created.
			if ((m_Task != null) && (savedInstanceState == null))
			{
				// cancel a task left over from a previous start
				m_Task.abortTask(true);
				
				if (m_Task != null)
					m_Task.cancel(false);
					
				m_Task = null;
			}
			
			createNotificationChannel();

			// The intent is handled only when Play Services are available or not required.
			if (checkPlayServices())
			{
				String[] homescreenName = {""};
				// The one-element array acts as an out parameter that receives the solution's file
				// name for the caption.
				boolean[] solutionResolution = handleIntent(intent, settings, homescreenName, splashScreen, hadServers, savedInstanceState != null);
				boolean canLaunchActivity = solutionResolution[0];
				boolean runSplashscreen = solutionResolution[1];
				// A plain start shows the splash image for s_SplashDelay ms before launching;
				// otherwise, when a solution was requested, a non-customized app shows the
				// starting-caption instead.
				if (runSplashscreen)
					new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							launchMainActivity(runSplashscreen);
						}
					}, s_SplashDelay);
				else
				{
					if (canLaunchActivity)
						if (!MobileTogetherAppBase.GetInstance().IsAppCustomized())
							splashScreen.setShortcutText(homescreenName[0]);
				}
			}
		}
		else
		{
			showMessageBox(R.string.invalid_options_to_start_activity, true);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle)
	{
		// Only the server-settings confirmation is built here; every other id goes to the base
		// class.
		switch (id)
		{
		case CONFIRM_CHANGE_SETTINGS_VIA_URL_DIALOG_ID:
			// Pushes the current settings into the core API first, so QueryMergeServerConfig works
			// against the present configuration when it builds the message and sets isMerge[0].
			saveServerConfiguration(getSettings());
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			boolean isMerge[] = new boolean[1];
			String message = GetApi().QueryMergeServerConfig(isMerge);
			builder.setMessage(message);
			builder.setTitle(R.string.configure_servers_via_url_title);
			builder.setCancelable(false);
			// Without a merge there is only an OK button; with one, Yes applies the URL
			// configuration and No keeps the current one, and each path then launches the main
			// activity.
			if (!isMerge[0])
				builder.setPositiveButton(R.string.mobcore_MessageBox_Ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
						launchMainActivity(true);
					}
				});
			else
			{
				builder.setPositiveButton(R.string.mobcore_MessageBox_Yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
						MobileTogetherCoreAPI api = GetApi();
						// Solutions are terminated before the settings are rewritten, and inactive
						// workflows are dropped afterwards.
						api.TerminateSolutionsForServerMerge();
						updateServerConfiguration(getSettings());
						WorkflowManager.getInstance().removeInactive();
						Toast.makeText(MobileTogetherSplashScreenActivity.this, R.string.configure_servers_via_url_done, Toast.LENGTH_LONG).show();
						launchMainActivity(true);
					}
				});
				builder.setNegativeButton(R.string.mobcore_MessageBox_No, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
						launchMainActivity(true);
					}
				});
			}
			// Neither back nor an outside touch closes the dialog, so one of its buttons must be
			// used to leave the splash screen.
			Dialog dlg = builder.create();
			dlg.setCanceledOnTouchOutside(false);
			return dlg;
		default:
			return super.onCreateDialog(id, bundle);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * An image view showing the portrait or landscape splash resource; a caption set through
	 * setShortcutText is rendered onto it on the next draw.
	 */
	private static class SplashView extends ImageView
	{
		Paint paint = new Paint();
		String pendingMessage = null;
		TextView tv;
		int minImageHeight;

		@Override
		protected void onDraw(Canvas c)
		{
			super.onDraw(c);

			setMeasuredDimension(c.getWidth(), c.getHeight());

			// The text view is not attached to any window, so it is measured and laid out by hand
			// at canvas size and drawn through its drawing cache as a bitmap.
			if ((pendingMessage != null) && (pendingMessage.length() > 0))
			{
				tv.setText(pendingMessage);
				
				tv.setDrawingCacheEnabled(true);
				tv.measure(MeasureSpec.makeMeasureSpec(c.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(c.getHeight(), MeasureSpec.EXACTLY));
				tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());
				
				// The caption's top sits at 35% of the screen height: with heightPixels 2000 it
				// starts at y = 700.
				c.drawBitmap(tv.getDrawingCache(), 0f, minImageHeight * 0.35f, paint);
				tv.setDrawingCacheEnabled(false);

				// Cleared after drawing, so the caption is drawn only on the first pass after
				// setShortcutText.
				pendingMessage = null;
			}
		}

		private SplashView(MobileTogetherSplashScreenActivity context)
		{
			super(context);
			tv = new TextView(context);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setTextColor(Color.rgb(0x00, 0x47, 0x78));
			tv.setTypeface(Typeface.DEFAULT_BOLD);

			int rotation = context.getWindow().getWindowManager().getDefaultDisplay().getRotation();
			
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			
			// The portrait image is used upright or upside down, and also when no landscape
			// resource exists (id 0).
			if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) || (MobileTogetherAppBase.GetInstance().GetResourceId_SplashScreenLandscape() == 0))
			{
				setImageResource(MobileTogetherAppBase.GetInstance().GetResourceId_SplashScreenPortrait());
				minImageHeight = displayMetrics.heightPixels;
				
				// set text size to 4.5% of screen height (displayMetrics.heightPixels / mdpi * 25.4mm * 4.5%)
				float textSizeMm = displayMetrics.heightPixels / displayMetrics.ydpi * 25.4f * 0.045f;
				tv.setTextSize(TypedValue.COMPLEX_UNIT_MM, textSizeMm);
			}
			else
			{
				setImageResource(MobileTogetherAppBase.GetInstance().GetResourceId_SplashScreenLandscape());
				minImageHeight = displayMetrics.heightPixels;
				
				// set text size to 4.5% of screen width (displayMetrics.widthPixels / mdpi * 25.4mm * 4.5%)
				float textSizeMm = displayMetrics.widthPixels / displayMetrics.ydpi * 25.4f * 0.045f;
				tv.setTextSize(TypedValue.COMPLEX_UNIT_MM, textSizeMm);
			}
			// keep the whole image visible in multi-window mode, otherwise stretch it over the screen
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && context.isInMultiWindowMode())
			{
				this.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}
			else
			{
				this.setScaleType(ImageView.ScaleType.FIT_XY);
			}
		}

		private void setShortcutText(String name)
		{
			// Only stores the formatted text; it appears when the view is next drawn.
			pendingMessage = String.format(getContext().getString(R.string.shortcut_starting), name);
		}
	};

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Every event is consumed; only the first finger down ends the splash screen, and a
        // customized app then just finishes.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // a touch ends the splash screen; only a non-customized app starts the main activity
            launchMainActivity(!MobileTogetherAppBase.GetInstance().IsAppCustomized());
        }

        return true;
    }
	
	private void launchMainActivity(boolean start)
	{
		// finish always comes first; the main activity starts only when asked to, back was not
		// pressed, launching is not suppressed and the app instance provides an intent.
		if (!m_bFinished)
		{
			m_bFinished = true;
			
			finish();
			if (start)
			{
				if (!m_bPressedBack)
				{
					if (!m_bSuppressLaunchingMainActivity)
					{
						Intent intent = MobileTogetherAppBase.GetInstance().GetIntentForMobileTogetherActivity(this);
						if (intent != null)
							startActivity(intent);
					}
				}
			}
		}
	}
	
	/**
	 * Handles the Intent and starts the solution if possible
	 * @param intent The intent to handle
	 * @param settings The settings variable
	 * @param shortcutText Receives the file name of the solution to start
	 * @param splashScreen The splash screen view
	 * @param hadServers Whether servers were configured before this start
	 * @param onCreateBundleNotNull Whether the activity is restored from a saved state
	 * @return whether a solution was requested, and whether the splash screen is to be shown
	 */
	private boolean[] handleIntent(Intent intent, MobileTogetherSettings settings, String[] shortcutText, SplashView splashScreen, boolean hadServers, boolean onCreateBundleNotNull)
	{
		// Returns {ok, startSplashScreen}: ok means a solution was requested (found or not), and
		// startSplashScreen asks onCreate for the timed plain launch.
		boolean ok = false;
		boolean startSplashScreen = false;

		if (intent != null)
		{
			String notificationWorkflow = null, notificationServer = null, serverUID = null;
			HashMap<String, String> notificationData = new HashMap<String, String>();
			String mt_tag = null;
			Integer mt_remove_id = null;
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				// Every String and Integer extra is copied into notificationData, integers as
				// decimal text, while the mt_ keys are also picked out.
				for (String key : extras.keySet())
				{
					Object value = extras.get(key);

					if (value instanceof String)
					{
						if (key.equals("mt_server"))
							notificationServer = (String)value;
						if (key.equals("mt_server_id"))
							serverUID = (String)value;
						if (key.equals("mt_workflow"))
							notificationWorkflow = (String)value;
						if (key.equals("mt_tag"))
							mt_tag = (String)value;
						notificationData.put(key, (String)value);
					}
					else if (value instanceof Integer)
					{
						if (key.equals("mt_remove_id"))
							mt_remove_id = (Integer)value;
						notificationData.put(key, String.valueOf((Integer)value));
					}
				}
				
				// mt_remove_id, with the optional mt_tag, cancels the notification that started
				// the app.
				if (mt_remove_id != null)
				{
					NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					manager.cancel(mt_tag, mt_remove_id);
				}
				
				// The data is only passed on as notification data when both server and workflow
				// came with it.
				if ((notificationServer == null) || (notificationWorkflow == null))
				{
					notificationData = null;
				}
			}
			
			// Shortcut extras fill in whatever the notification did not supply.
			String serverName = notificationServer;
			if (serverName == null)
				serverName = intent.getStringExtra("ShortcutServer");
			
			String workflowPath = notificationWorkflow;
			if (workflowPath == null)
				workflowPath = intent.getStringExtra("ShortcutPath");

			MobileTogetherSettings.ServerConfig server = null;
			Pair<MobileTogetherSettings.ServerConfig, MobileTogetherSettings.DesignFile> serverDesign = null;

			String url = "";

			String[] inputParams = null;
			MobileTogetherSettings.DesignFile workflow = null;
			
			// true when server and workflow were passed as intent extras (notification or shortcut)
			boolean fromIntentExtras = false;
			boolean solutionFound = false;

			// Extras case: the server is looked up by UID first, then by name and workflow for a
			// notification, else by name; ok is set even when no server matches, so the not-found
			// message appears below.
			if (((serverName != null) || (serverUID != null)) && (workflowPath != null))
			{
				ok = true;
				fromIntentExtras = true;

				if (serverUID != null)
				{
					server = settings.findServerById(serverUID);
				}

				if (server == null)
				{
					if (notificationServer != null)
					{
						serverDesign = settings.findServerDesign(notificationServer, notificationWorkflow);
						if (serverDesign != null)
							server = serverDesign.first;
					}
					else
					{
						server = settings.findServerByName(serverName);
					}
				}
				url = serverName;
			}
			else
			{
				Uri uri = intent.getData();

				if (uri != null)
				{
					// try to process URL

					String urlScheme = MobileTogetherAppBase.GetInstance().GetRunSolutionUrlScheme();
					String urlHost = MobileTogetherAppBase.GetInstance().GetRunSolutionUrlHost();

					// The core API splits the URL; a single element is an error message, shown in
					// a dialog that finishes the activity.
					String[] urlParams = GetApi().ParseMobileTogetherUrl(uri.toString(), urlScheme, urlHost);

					if (urlParams.length == 1)
					{
						Bundle b = new Bundle();
						b.putString("title", getString(MobileTogetherAppBase.GetInstance().GetResourceId_AppName()));
						b.putString("msg", urlParams[0]);
						showDialog(MESSAGEBOX_WITH_FINISH_DIALOG_ID, b);
					}
					else
					{
						// expected minimum parts
						// parts[0] = scheme
						// parts[1] = hostname
						// parts[2] = command, then
						// "/run-solution": parts[3] = servername, parts[4] = path, additional parameters from parts[5] on

						String scheme = urlParams[0];
						// A wrong scheme or host is only logged and falls back to the plain splash
						// screen.
						if (!scheme.equalsIgnoreCase(urlScheme))
						{
							LogW("HandleUrl", "Ignoring unknown URL scheme " + scheme);
							startSplashScreen = true;
						}
						else
						{
							String host = urlParams[1];
							if (!host.equals(urlHost))
							{
								LogE("HandleUrl", "Host should be '" + urlHost + "', not " + host);
								startSplashScreen = true;
							}
							else
							{
								String command = urlParams[2];
								if (command.equals("/run-solution"))
								{
									serverName = urlParams[3];
									workflowPath = urlParams[4];

									// Parts from index 5 on are input parameters: a URL split into
									// 7 parts gives nParams = 2, taken from parts 5 and 6.
									int paramIndex = 5;

									int nParams = urlParams.length - paramIndex;

									// A customized app ignores the server and path in the URL and
									// uses its own.
									if (MobileTogetherAppBase.GetInstance().IsAppCustomized())
										serverName = MobileTogetherAppBase.GetInstance().GetServerAddress();

									if (MobileTogetherAppBase.GetInstance().IsAppCustomized())
										workflowPath = MobileTogetherAppBase.GetInstance().GetWorkflowDeploymentPath();

									url = serverName;

									inputParams = new String[nParams];
									for (int i = 0; i < nParams; ++i)
									{
										inputParams[i] = urlParams[paramIndex + i];
									}

									serverDesign = settings.findServerDesign(serverName, workflowPath);

									if (serverDesign != null)
									{
										server = serverDesign.first;
									}
									ok = true;
								}
								else if ((!MobileTogetherAppBase.GetInstance().IsAppCustomized()) && command.equals("/change-settings"))
									this.showDialog(CONFIRM_CHANGE_SETTINGS_VIA_URL_DIALOG_ID); // configure server
								else
									showMessageBox(this.getString(R.string.unknown_command_in_url).replace("%s", command), true);
							}
						}
					}
				}
				else if (MobileTogetherAppBase.GetInstance().IsAppCustomized())
				{
					// A customized app started without a URI runs its fixed solution; the static
					// start parameters are taken once and cleared.
					ok = true;
					serverName = MobileTogetherAppBase.GetInstance().GetServerAddress();
					url = serverName;
					server = settings.findServerByAddress(serverName);
					workflowPath = MobileTogetherAppBase.GetInstance().GetWorkflowDeploymentPath();
					inputParams = s_m_sInputParametersToStart;
					s_m_sInputParametersToStart = null;
				}
				else
				{
					// An ordinary launch with no solution request only shows the splash screen.
					startSplashScreen = true;
				}
			}

			if (ok)
			{
				// The caption name is taken from the path before the lookup, so it is also
				// available for the not-found message.
				shortcutText[0] = MobileTogetherSettings.DesignFile.extractFileName(workflowPath);

				if (server != null)
				{
					// The design found together with the server is reused; otherwise it is
					// searched on the server by path.
					if (serverDesign != null)
						workflow = serverDesign.second;
					else
						workflow = server.findDesign(workflowPath);
				}

				if (workflow != null)
				{
					settings.setCurrentServer(server);
					
					// Only on a fresh creation with no task: a solution already running is
					// restored when it came from a notification or shortcut, otherwise it is
					// uninitialized so it starts anew below.
					if (!onCreateBundleNotNull && GetApi().IsRunningSolution(server.name, workflowPath) && (m_Task == null))
					{
						if (fromIntentExtras)
						{
							MobileTogetherWorkingActivity.finishAllSubActivities();
							setContentView(splashScreen);

							startOrRestoreRunningSolutionState(workflow, notificationData, true);
							solutionFound = true;
						}
						else
						{
							GetApi().UnInitializeSolution(server.name, workflowPath);
							WorkflowManager.getInstance().removeInactive();
						}
					}

					if (!solutionFound)
					{
						setContentView(splashScreen);
						
						if (m_Task == null)
						{
							ProgressTask task = new ProgressTask(this, workflowPath, notificationData, settings, inputParams, getDisplayMetrics(), false);

							// A task that needs no network runs at once on this thread, calling
							// pre-execute, background and post-execute in order.
							if (!task.isNetworkTask())
							{
								ProgressDialog[] dlg = {null};

								task.onPreExecute();
								task.onPostExecute(task.doInBackground(dlg));
							}
							else
							{
								// A customized app that had no servers before this start, and
								// whose server access is not always anonymous, parks the task and
								// opens the credentials screen; onActivityResult resumes it.
								if (!hadServers && MobileTogetherAppBase.GetInstance().IsAppCustomized() && !MobileTogetherAppBase.GetInstance().GetIsServerAccessAlwaysAnonymous())
								{
									m_PendingTask = task.state;
									Intent customAppConfig = MobileTogetherAppBase.GetInstance().GetIntentForCustomAppCredentialsActivity(s_m_oApplicationContext);
									if (customAppConfig != null)
									{
										customAppConfig.putExtra("OpenedAutomatically", true);
										startActivityForResult(customAppConfig, ACTIVITY_CUSTOM_APP_CHANGE_AUTH);
									}
								}
								else
									onExecuteAsyncTask(settings.getCurrentServer(), task);
							}
						}
					}
				}
				else
				{
					setContentView(splashScreen);
					
					String message;
					// The message names the server when it is missing, otherwise the solution,
					// with a variant when newer versions exist; %%1 becomes the file name and %%2
					// the server.
					if (server == null)
						message = getString(R.string.mobcore_solution_server_not_found);
					else
						message = server.newerWorkflows > 0 ? getString(R.string.mobcore_solution_not_found_new_versions_available) : getString(R.string.mobcore_solution_not_found);

					showMessageBox(message.replace("%%1", shortcutText[0]).replace("%%2", url), true);
					MobileTogetherWorkingActivity.finishAllSubActivities();
				}
			}
			else
			{
				// No solution was requested: the splash image is shown and sub-activities are
				// closed.
				setContentView(splashScreen);
				MobileTogetherWorkingActivity.finishAllSubActivities();
			}
		}
		else
		{
			startSplashScreen = true;
		}

		return new boolean[] {ok, startSplashScreen};
	}

	/**
	 * Updates server configuration from info that was passed via URL
	 * @param settings The settings variable
	 */
	private void updateServerConfiguration(MobileTogetherSettings settings)
	{
		// Merges the configuration passed by URL in the core API, then copies the result into the
		// settings.
		MobileTogetherCoreAPI api = GetApi();
		api.MergeServerConfig();
		settings.setShowWorkflows(api.GetServerConfigDetailsView());
		settings.setReloadWorkflows(api.GetServerConfigRefreshSolutionsOnStart());
		int nServers = api.GetServerConfigServerCount();
		// Servers are matched by address; with stored A and B and a merged B and C, B is updated,
		// C is created and A is removed at the end.
		ArrayList<MobileTogetherSettings.ServerConfig> delServers = new ArrayList<MobileTogetherSettings.ServerConfig>(settings.getServers()); // servers not found in the server config are removed afterwards
		for (int i = 0; i < nServers; ++i)
		{
			MobileTogetherSettings.ServerConfig server;
			String address = api.GetServerConfigServerDataAddress(i);
			server = settings.findServerByAddress(address);
			if (server == null)
			{
				server = settings.createServer();
			}
			else
			{
				delServers.remove(server);
			}
			server.name = api.GetServerConfigServerDataName(i);
			server.address = address;
			server.port = api.GetServerConfigServerDataPort(i);
			server.useSsl = api.GetServerConfigServerDataUseSsl(i);
			server.username = api.GetServerConfigServerDataUserName(i);
			server.password = api.GetServerConfigServerDataPassword(i);
			server.savePassword = api.GetServerConfigServerDataSavePassword(i);
			server.loginDisplayName = api.GetServerConfigServerDataLoginProviderDisplayName(i);
			server.loginPrefix = api.GetServerConfigServerDataLoginProviderPrefix(i);
			server.loginSuffix = api.GetServerConfigServerDataLoginProviderSuffix(i);
		}
		for (MobileTogetherSettings.ServerConfig server : delServers)
		{
			settings.removeServer(server, false);
		}
		int serverIndex = api.GetServerConfigActiveServerIndex();
		// An out-of-range active index falls back to the first server; with no servers left the
		// current index is not changed.
		if (serverIndex >= 0 && serverIndex < settings.getServerCount())
		{
			settings.setCurrentServerIndex(serverIndex);
		}
		else
		{
			LogI("UpdateServerConfiguration - Invalid active server number");
			if (settings.getServerCount() > 0)
			{
				LogI("UpdateServerConfiguration - Setting the first available server");
				settings.setCurrentServerIndex(0);
			}
		}
		settings.saveOverviewServerIndex();
		settings.save(true);
	}

	private void saveServerConfiguration(MobileTogetherSettings settings)
	{
		MobileTogetherCoreAPI api = GetApi();
		// Copies the settings into the core API's server configuration: the list is cleared, then
		// each server is appended in settings order with its credentials.
		api.SetServerConfigActiveServerIndex(settings.getCurrentServerIndex());
		api.SetServerConfigDetailsView(settings.isShowWorkflowsInListView());
		api.SetServerConfigRefreshSolutionsOnStart(settings.isReloadWorkflowsOnStartup());
		api.SetServerConfigDeleteAllServers();
		int nServers = settings.getServerCount();
		for (int i = 0; i < nServers; ++i)
		{
			final MobileTogetherSettings.ServerConfig server = settings.getServer(i);

			api.SetServerConfigAppendServer(server.name, server.address, server.port, server.useSsl, server.loginDisplayName, server.loginPrefix, server.loginSuffix, server.username, server.password, server.savePassword);
		}
	}

	/**
	 * Checks if the intent is a valid one; currently every intent is accepted
	 * @param intent - the intent to check
	 * @return always true
	 */
	private boolean isValidIntent(Intent intent)
	{
		return true;
	}
}
