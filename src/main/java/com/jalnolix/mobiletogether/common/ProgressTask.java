/*
 * Runs one workflow operation off the UI thread and hands its result back to the activity that
 * started it. Each constructor fills a TaskState with the action and the inputs that action needs.
 * start() then picks a dialog message, builds the progress dialog (shown at once, or after 200 ms
 * for page loads) and executes the task. doInBackground dispatches on the action to the core API,
 * or copies a file itself, and packs the answer into a Long array; onPostExecute unpacks it, calls
 * the matching activity callback and detaches. The Cancel button, the back key and onCancel all
 * lead to abortTask, each first checking the API's user-cancel permission and the task's
 * cancellable flag.
 */
package com.jalnolix.mobiletogether.common;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.jalnolix.mobiletogether.R;
import com.jalnolix.mobiletogether.common.MobileTogetherActivityBase.CanvasMetrics;
import com.jalnolix.mobiletogether.common.MobileTogetherSettings.DesignFile;
import com.jalnolix.mobiletogether.common.MobileTogetherSettings.ServerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.HashMap;

/**
 * The dialog passed to execute() becomes the only doInBackground parameter. Results travel as a
 * Long array, built and read by the helpers further down: one element for counts and flags, or
 * whole id lists.
 */
public class ProgressTask extends AsyncTask<ProgressDialog, Integer, Long[]> implements DialogInterface.OnCancelListener {
	private static final String TAG = "MobileTogetherAsyncTask";

	/**
	 * Static, so every ProgressTask instance that downloads over HTTP reads into this same
	 * 8192-byte array.
	 */
	static final byte[] readBuffer = new byte[8192];

	/**
	 * Each value selects one branch in shouldShowProgressDialog, start, doInBackground,
	 * onPostExecute and abortTask.
	 */
	enum TaskAction {
		k_nGetFirstPage,
		k_nGetNextPage,
		k_nGetNextPageViaSend,
		k_nGetNextSubnavigationPageInstanceData,
		k_nCloseSubpage,
		k_nSubmitAndExitWorkflow,
		k_nSaveAndExitWorkflow,
		k_nHandleActions,
		k_nGetAvailableDesignFilePathAndDesc,
		k_nGetAvailableDesignFilePathAndDesc_OnStartup,
		k_nReturnLicense,
		k_nChangePassword,
		k_nGetLoginProviders,
		k_nSendInfosetToEmbeddedServer,
		k_nSetOrientationChangeMainPage,
		k_nSetOrientationChangeSubPage,
		k_nUpdateChartsOrImages,
		k_nDownloadFile,
		k_nSendPlaybackResultsToServer,
		k_nReadContacts,
		k_nReadWriteCalendar,
		k_nSendPushNotificationToken
	}

	/**
	 * Takes the given TaskState by reference rather than copying it, so both tasks see the same
	 * fields.
	 */
	ProgressTask(TaskState state) {
		this.state = state;
	}
	
	/**
	 * Uses handle mode 0 and a busy flag of true, both of which are later forwarded to
	 * OnAfterHandleActions.
	 */
	ProgressTask(MobileTogetherActivityBase activity, TaskAction nAction) {
		this(activity, nAction, 0, true);
	}

	/**
	 * Several paths depend on this: the splash screen never shows a dialog, a cancel there shuts
	 * the app down, and a successful first page finishes the splash screen.
	 */
	boolean isSplashScreen() {
		return (state.activity != null) && (state.activity instanceof MobileTogetherSplashScreenActivity);
	}
	
	/**
	 * The activity must be non-null and its m_nWorkflowKey must map to a registered workflow.
	 * action and activity must be set before shouldShowProgressDialog() runs.
	 */
	ProgressTask(MobileTogetherActivityBase activity, TaskAction nAction, int nHandleMode, boolean bSetBusy) {
		state = new TaskState();
		state.action = nAction;
		state.handleMode = nHandleMode;
		state.handleFlag = bSetBusy;
		state.activity = activity;
		// The server name comes from the workflow registered under the activity's workflow key.
		state.serverName = WorkflowManager.getInstance().getWorkflow(state.activity.m_nWorkflowKey).getServer();
		
		// shouldShowProgressDialog reads state.action and state.activity, so both are assigned
		// above first. start() later shows this message for the page-load and exit actions.
		if(shouldShowProgressDialog()) {
			state.progressMessage = activity.getString(R.string.mobcore_ContinueWorkflow);
		}
	}

	/**
	 * Holds the inputs for every action and the link to the activity. dismissAndDetach and attach
	 * change the activity link while the task runs.
	 */
	TaskState state = null;

	/**
	 * A plain holder. Defaults are showsProgress, handleFlag and overwrite set to true, and
	 * targetId set to 0.
	 */
	static class TaskState {
		MobileTogetherActivityBase activity = null;
		TaskAction action;
		/**
		 * For page loads this is the subpage id passed to getNextPageCount. For downloads it is
		 * only passed back to the download callback.
		 */
		long targetId = 0;
		long[] chartIds = null;
		long[] extraIds = null;
		String serverName = null;
		HashMap<String, String> pushNotifications = null;
		/**
		 * This is the key for the per-design lookups below. One constructor takes it from the
		 * API's last initialized path.
		 */
		String designPath;
		boolean showsProgress = true;
		boolean handleFlag = true;
		String progressMessage = null;
		String oldPassword = null;
		String newPassword = null;
		boolean overwrite = true;
		String url = null;
		String targetPath = null;
		/**
		 * Only the download branch writes this, and only on failure. After a successful download
		 * it stays null when it reaches OnAfterAsyncTaskFileDownloaded.
		 */
		String resultMessage = null;
		CanvasMetrics canvasMetrics = null;
		private boolean shortcutStart = false;
		private String[] designArgs = null;
		MobileTogetherContacts contacts = null;
		MobileTogetherCalendar calendar = null;
		/**
		 * Forwarded to OnAfterHandleActions after a normal finish; onCancelled passes 0 instead.
		 */
		int handleMode = 0;

		/**
		 * Each of these helpers looks up the server by name on every call. If the settings or the
		 * server are missing, they return null, or false for isStandalone.
		 */
		String persSettings() {
			ServerConfig server = findServer();
			return server == null ? null : server.getPersSettings(designPath);
		}
		String noResetSettings() {
			ServerConfig server = findServer();
			return server == null ? null : server.getNoResetSettings(designPath);
		}
		String persistentXml() {
			ServerConfig server = findServer();
			return server == null ? null : server.getPersistentXml(designPath);
		}
		boolean isStandalone() {
			ServerConfig server = findServer();
			return server != null &&
					server.getStandVersion(designPath) > 0;
		}
		/**
		 * Falls back to 20 seconds when neither the server nor the design entry is found.
		 * Otherwise it uses the design's own timeout field.
		 */
		int timeoutSeconds() {
			ServerConfig server = findServer();
			DesignFile fileDesc = ((server == null) ? null :
				server.findDesignByPath(designPath));
			return (fileDesc == null) ? 20 : fileDesc.timeout;
		}
		ServerConfig findServer() {
			MobileTogetherSettings settings = MobileTogetherSettings.getInstance();
			return (settings == null) ? null : settings.findServerByName(serverName);
		}
	}

	/**
	 * This stays null whenever prepareDialog decides not to show a dialog, so every use of it
	 * checks for null.
	 */
	private ProgressDialog progressDialog = null;
	private String message = null;
	/**
	 * Set through setRequester. The Cancel button and abortTask call abort() on it so that a
	 * blocked request returns.
	 */
	private HttpRequester requester = null;
	/**
	 * Becomes true once a non-null requester is set and is not reset afterwards. abortTask reads
	 * it to decide whether a cancel may proceed.
	 */
	private boolean requesterAttached = false;
	/**
	 * Set when a cancel was refused. onPostExecute then hides the activity's indeterminate
	 * indicator, which the refusal had turned on.
	 */
	private boolean cancelIgnored = false;
	/**
	 * Written from the worker thread (doInBackground) and read on the UI thread, so both accessors
	 * are synchronized.
	 */
	private boolean cancellable = true;
	final int initialValue = 0;
	/**
	 * Only set for a delayed show. dismissAndDetach removes the pending runnable, so a dialog is
	 * never shown after the task has ended.
	 */
	private Handler m_showHandler = null;
	private Runnable m_delayedShow = null;

    /**
     * Returns whether an error box was shown, so the caller can also flag the next activity's
     * intent.
     */
    boolean showLastErrorIfNeeded () {
		if (shouldShowLastError()) {
			state.activity.showLastErrorMessageBox();
			return true;
		}
		return false;
	}
    
    /**
     * An error counts only when its id is not the "none and continue" code, is at least
     * k_nFirstError, and the task was not cancelled.
     */
    boolean shouldShowLastError() {
        return 	( state != null ) && ( state.activity != null )
        			&& ( state.activity.GetApi() != null )
        			&& ( state.activity.GetApi().getLastErrorId() != MobileTogetherActivityBase.k_nErrorNoneAndContinue )
        			&& ( state.activity.GetApi().getLastErrorId() >= MobileTogetherActivityBase.k_nFirstError ) 
        			&& ! this.isCancelled();
    }
    
    
	/**
	 * Loads the design list. It locks the server's config for the duration and registers a
	 * placeholder workflow for this server under key 0, so later lookups by key 0 resolve to this
	 * server name.
	 */
	public ProgressTask(MobileTogetherActivityBase activity, String serverName,
			CanvasMetrics canvasMetrics, boolean bOnStartup) {
		state = new TaskState();
		state.action = bOnStartup ? TaskAction.k_nGetAvailableDesignFilePathAndDesc_OnStartup : TaskAction.k_nGetAvailableDesignFilePathAndDesc;
		state.serverName = serverName;
		state.activity = activity;
		state.canvasMetrics = canvasMetrics;
		ServerConfig server = null;
		MobileTogetherSettings settings = MobileTogetherSettings.getInstance();
		if (settings != null) {
			server = settings.findServerByName(state.serverName);
		}
		if(server != null) {
			server.setLocked(true);
		}
		// The workflow is created with an empty second argument and stored under key 0, the key
		// the nAction constructors look up through activity.m_nWorkflowKey.
		Workflow workFlow = new Workflow(serverName, "");
		WorkflowManager.getInstance().putWorkflow(0, workFlow);
	}

	/**
	 * Fetches login providers, registering the server's workflow under key 0 as the other
	 * server-level constructors do.
	 */
	ProgressTask(MobileTogetherActivityBase activity, String serverName) {
		state = new TaskState();
		state.action = TaskAction.k_nGetLoginProviders;
		state.activity = activity;
		state.serverName = serverName;
		Workflow workFlow = new Workflow(serverName, "");
		WorkflowManager.getInstance().putWorkflow(0, workFlow);
	}
	/**
	 * Changes the password. The old and new values travel in the state, and the new one is handed
	 * back to OnAfterAsyncTaskChangedPassword.
	 */
	ProgressTask(MobileTogetherActivityBase activity, MobileTogetherSettings settings,
			String serverName, String oldPassword, String newPassword) {
		state = new TaskState();
		state.action = TaskAction.k_nChangePassword;
		state.serverName = serverName;
		state.activity = activity;
		state.oldPassword = oldPassword;
		state.newPassword = newPassword;
		Workflow workFlow = new Workflow(serverName, "");
		WorkflowManager.getInstance().putWorkflow(0, workFlow);
	}
	/**
	 * Same password change, without taking a settings object.
	 */
	ProgressTask(MobileTogetherActivityBase activity, String serverName,
			String oldPassword, String newPassword) {
		state = new TaskState();
		state.action = TaskAction.k_nChangePassword;
		state.serverName = serverName;
		state.activity = activity;
		state.oldPassword = oldPassword;
		state.newPassword = newPassword;
		Workflow workFlow = new Workflow(serverName, "");
		WorkflowManager.getInstance().putWorkflow(0, workFlow);
	}
	/**
	 * Returns the license on the named server, passing the canvas metrics through to the API call.
	 */
	ProgressTask(MobileTogetherActivityBase activity, MobileTogetherSettings settings,
			String serverName, CanvasMetrics canvasMetrics) {
		state = new TaskState();
		state.action = TaskAction.k_nReturnLicense;
		state.serverName = serverName;
		state.activity = activity;
		state.canvasMetrics = canvasMetrics;
		Workflow workFlow = new Workflow(serverName, "");
		WorkflowManager.getInstance().putWorkflow(0, workFlow);
	}

	/**
	 * An orientation change on the main page or on a subpage. The server comes from the activity's
	 * current workflow, and chartIds are later passed to updateChartsOrImages.
	 */
	ProgressTask(MobileTogetherActivityBase activity, boolean isMainPage,
			long[] chartIds) {
		state = new TaskState();
		state.action = isMainPage ? TaskAction.k_nSetOrientationChangeMainPage
				: TaskAction.k_nSetOrientationChangeSubPage;
		state.activity = activity;
		Workflow workFlow = WorkflowManager.getInstance().getWorkflow(state.activity.m_nWorkflowKey);
		state.serverName = workFlow.getServer();
		state.chartIds = chartIds;
	}

	/**
	 * Refreshes the given charts or images through the same API call as an orientation change.
	 */
	ProgressTask(MobileTogetherActivityBase activity, long[] chartIds) {
		state = new TaskState();
		state.action = TaskAction.k_nUpdateChartsOrImages;
		state.activity = activity;
		Workflow workFlow = WorkflowManager.getInstance().getWorkflow(state.activity.m_nWorkflowKey);
		state.serverName = workFlow.getServer();
		state.chartIds = chartIds;
	}
	
	/**
	 * No server name or API work is set up here. overwrite and targetId are only passed back to
	 * the download callback.
	 */
	ProgressTask(MobileTogetherActivityBase activity, 
			String url,
			String targetPath,
			boolean overwrite,
			long targetId) {
		state = new TaskState();
		state.action = TaskAction.k_nDownloadFile;
		state.activity = activity;
		state.targetId = targetId;
		state.overwrite = overwrite;
		state.url = url;
		state.targetPath = targetPath;
	}
	
	/**
	 * Calendar and contacts work on the device only. isNetworkTask returns false for both actions.
	 */
	ProgressTask(final MobileTogetherActivityBase activity,MobileTogetherCalendar calendar) {
		state = new TaskState();
		state.action = TaskAction.k_nReadWriteCalendar;
		state.activity = activity;
		state.calendar = calendar;
	}

	ProgressTask(final MobileTogetherActivityBase activity, MobileTogetherContacts contacts) {
		state = new TaskState();
		state.action = TaskAction.k_nReadContacts;
		state.activity = activity;
		state.contacts = contacts;
	}
	
	/**
	 * Starts a design. It creates a fresh core API on handle 0, initializes it with the design
	 * inputs, registers a workflow under the API's workflow key and installs the API on the
	 * activity. settings must be non-null and have a current server.
	 */
	public ProgressTask(final MobileTogetherActivityBase activity, final String designPath,
			HashMap<String, String> pushNotifications, final MobileTogetherSettings settings, 
			String[] args, CanvasMetrics canvasMetrics, boolean bShortcutStart) {
		state = new TaskState();
		state.action = TaskAction.k_nGetFirstPage;
		state.designPath = designPath;
		state.pushNotifications = pushNotifications;
		
		ServerConfig server = settings.getCurrentServer();
		state.serverName = server.name;
		state.activity = activity;
		state.canvasMetrics = canvasMetrics;
		state.shortcutStart = bShortcutStart;
		state.designArgs = args;
		
		// Records the path as the last one loaded. abortTask resets it to an empty string when a
		// splash-screen start is cancelled.
		MobileTogetherActivity.SetLastLoadedDesignFilePath(designPath);
		
        MobileTogetherCoreAPI oApi = new MobileTogetherCoreAPI(0L);
		oApi.initialize(state.activity,
				state.designPath,
				state.pushNotifications,
				state.designArgs,
				state.canvasMetrics);
		
		Workflow workFlow = new Workflow(state.serverName, "");
		WorkflowManager.getInstance().putWorkflow(oApi.workflowKey, workFlow);
		
		activity.SetApi(oApi);
	}

	/**
	 * Used for subpage navigation, where nSubpageId becomes targetId and the caller decides
	 * whether progress is shown and with which text.
	 */
	ProgressTask(MobileTogetherActivityBase activity, TaskAction nAction, 
			boolean showsProgress, String progressMessage, long nSubpageId) {
		state = new TaskState();
		state.action = nAction;
		state.targetId = nSubpageId;
		state.showsProgress = showsProgress;
		state.progressMessage = progressMessage;
		state.activity = activity;
		state.serverName = WorkflowManager.getInstance().getWorkflow(activity.m_nWorkflowKey).getServer();
	}

	/**
	 * Also copies the design path from the activity's API, so that API must already be set.
	 */
	ProgressTask(MobileTogetherActivityBase activity, TaskAction nAction, boolean showsProgress, 
			String progressMessage) {
		state = new TaskState();
		state.action = nAction;
		state.showsProgress = showsProgress;
		state.progressMessage = progressMessage;
		state.activity = activity;
		state.serverName = WorkflowManager.getInstance().getWorkflow(activity.m_nWorkflowKey).getServer();
		state.designPath = state.activity.GetApi().getLastInitializedFilePath();
	}

	// returns true when a progress dialog is to be shown
	public boolean shouldShowProgressDialog() {
	    if (isServerAccessNever()) {
	    	if (!(
		        (state.action == TaskAction.k_nGetFirstPage)
				|| (state.action == TaskAction.k_nGetAvailableDesignFilePathAndDesc)
				|| (state.action == TaskAction.k_nGetAvailableDesignFilePathAndDesc_OnStartup)
				|| (state.action == TaskAction.k_nReturnLicense)
				|| (state.action == TaskAction.k_nChangePassword)
				|| (state.action == TaskAction.k_nGetLoginProviders)
				|| (state.action == TaskAction.k_nSendInfosetToEmbeddedServer)
				)) {
	    		return false;
	    	}
        	if(state.isStandalone()) {
        		return false;
        	}
        }
	    // Another indicator is already visible, so no second one is added.
	    if (MobileTogetherActivityBase.isShowingWaitCursor()) {
			return false;
	    }
		if (
			(	state.activity != null) && 
				(state.activity.GetApi().IsPlaybackBatchMode() 
					|| state.activity.GetApi().IsPlaybackSingleFileMode() 
				)
			) {
			return false;
		}
		if(isSplashScreen()) {
			return false;
		}
		if(!state.showsProgress) {
			return false;
		}
		// These actions never get a dialog. onPreExecute shows the activity's indeterminate
		// indicator for them instead, unless server access is "never".
		switch(state.action) {
		case k_nUpdateChartsOrImages:
		case k_nHandleActions:
		case k_nSetOrientationChangeMainPage:
		case k_nSetOrientationChangeSubPage:
		case k_nGetAvailableDesignFilePathAndDesc_OnStartup:
		case k_nDownloadFile:
		case k_nSendPlaybackResultsToServer:
		case k_nReadContacts:
		case k_nReadWriteCalendar:
		case k_nSendPushNotificationToken:
			return false;
		default:
			break;
		}
		return true;
	}

	/**
	 * Returns false and logs when there is no activity or API, so callers then treat server access
	 * as allowed.
	 */
	public boolean isServerAccessNever() {
		MobileTogetherActivityBase activity = state.activity;
		if (activity != null && activity.GetApi() != null) {
			return state.activity.GetApi().isServerAccessModeNever();
		}
		Log.e(TAG, "IsServerAccessModeNever cannot be accessed");
		return false;
	}

	/**
	 * Must run on the UI thread: it creates a Handler for the current looper, builds the dialog
	 * and calls AsyncTask.execute.
	 */
	void start() {
		TaskAction nAction = state.action;
		int nShowDelay;
		// Only the three page-navigation actions wait 200 ms before showing the dialog. Example:
		// k_nGetNextPage gets 200, while k_nGetFirstPage gets 0 and shows at once.
		if (nAction != TaskAction.k_nGetNextSubnavigationPageInstanceData && nAction != TaskAction.k_nGetNextPage
				&& nAction != TaskAction.k_nGetNextPageViaSend) {
			nShowDelay = 0;
		} else {
			nShowDelay = 200;
		}
		switch (state.action) {
		case k_nGetFirstPage:
			// The first-page text depends on whether the current server is flagged to wait for
			// user input.
			if (MobileTogetherSettings.getInstance().getCurrentServer().waitsForUserInput) {
				message = state.activity.getString(R.string.mobcore_WaitingForUserInput);
				break;
			}
			message = state.activity.getString(R.string.mobcore_StartingWorkflow);
			break;
		case k_nSendInfosetToEmbeddedServer:
			message = state.activity.getString(R.string.mobcore_SendInfosetToEmbeddedServerDlgMsg);
			break;
		case k_nSubmitAndExitWorkflow:
		case k_nSaveAndExitWorkflow:
		case k_nCloseSubpage:
		case k_nGetNextPage:
		case k_nGetNextPageViaSend:
		case k_nGetNextSubnavigationPageInstanceData:
			// These use the caller's progressMessage. It may be null, in which case prepareDialog
			// sets no message.
			message = state.progressMessage;
			break;
		case k_nGetAvailableDesignFilePathAndDesc:
			message = state.activity.getString(R.string.load_available_workflows);
			break;
		case k_nGetLoginProviders:
			message = state.activity.getString(R.string.load_login_providers);
			break;
		case k_nChangePassword:
			message = state.activity.getString(R.string.mobcore_changing_password);
			break;
		case k_nReturnLicense:
			// The license text is a format string filled with the server name.
			message = String.format(state.activity.getString(R.string.returning_license), state.serverName);
			break;
		default:
			break;
		}
		// For delayed actions the dialog is built but left hidden until the runnable below runs.
		prepareDialog(nShowDelay == 0);
		// page loads show the dialog only after a short delay
		if (nShowDelay != 0 && progressDialog != null) {
			m_showHandler = new Handler();
			m_delayedShow = new Runnable() {
				@Override
				public void run() {
					progressDialog.show();
				}
			};
			m_showHandler.postDelayed(m_delayedShow, nShowDelay);
		}
		execute(progressDialog);
	}
	
	/**
	 * Only contacts and calendar are reported as non-network work. Every other action counts as a
	 * network task.
	 */
	boolean isNetworkTask() {
		switch(state.action) {
			case k_nReadContacts:
			case k_nReadWriteCalendar:
				return false;
			default:
				return true;
		}
	}
	
	/**
	 * Builds the dialog only when shouldShowProgressDialog() is true. Otherwise progressDialog is
	 * left null, which the delayed show and dismiss code rely on.
	 */
	void prepareDialog(boolean bShowNow) {
		// On success, progressDialog is a TaskProgressDialog so that the back key is checked
		// against the same cancel rules.
		if (shouldShowProgressDialog() && (state != null)) {
			progressDialog = new TaskProgressDialog(state.activity);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			
			// The Cancel button is added only if the API allows user cancel when the dialog is
			// built. The click handler checks again, because doInBackground can clear the
			// cancellable flag later.
			boolean bCancellable = true;
			if (state != null && state.activity != null){
				MobileTogetherCoreAPI oApi = state.activity.GetApi();
				if (oApi != null){
					bCancellable = oApi.isUserCancelAllowed();
				}
			}
			if (bCancellable) {
				progressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL,
						state.activity.getText(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int w) {
								if (state != null){
									MobileTogetherActivityBase activity = state.activity;
									if (activity != null){
										MobileTogetherCoreAPI oApi = activity.GetApi();
										// A refused cancel is recorded and the activity's
										// indeterminate indicator is turned on, so work still
										// shows as running.
										if ((oApi != null && !oApi.isUserCancelAllowed()) || !isCancellable()) {
											MobileTogetherActivityBase.LogW("MobileTogether", "ignore onCancel (not allowed)");
											cancelIgnored = true;
											state.activity.my_setProgressBarIndeterminateVisibility(true);
											return;
										}
									}
								}
								// The request is aborted first so the blocked background call can
								// return. d.cancel() then reaches onCancel through the listener
								// set below, and cancel(false) marks the task cancelled without
								// interrupting its thread.
								if (requester != null) {
									requester.abort();
								}
								d.cancel();
								cancel(false);
							}
						});
			}
			
			if (message != null) progressDialog.setMessage(message);
			progressDialog.setIndeterminate(true);
			// This task is the cancel listener, so a cancel by back key or button ends in onCancel
			// and from there in abortTask.
			progressDialog.setOnCancelListener(this);
			// Touches outside the dialog never cancel the task.
			progressDialog.setCanceledOnTouchOutside(false);
			if (bShowNow) progressDialog.show();
		} else {
			progressDialog = null;
		}
	}
	
	/**
	 * The back key only closes the dialog, and so cancels the task, when the API allows user
	 * cancel and the task is still cancellable. Otherwise it is logged and ignored.
	 */
	class TaskProgressDialog extends ProgressDialog {
		public TaskProgressDialog(Context context) {
			super(context);
		}
		@Override
		public void onBackPressed() {
			boolean bCancellable = true;
			if (state != null){
				MobileTogetherActivityBase activity = state.activity;
				if (activity != null){
					MobileTogetherCoreAPI oApi = activity.GetApi();
					bCancellable = (oApi == null || oApi.isUserCancelAllowed()) && isCancellable();
				}
			}
			if (bCancellable) {
				super.onBackPressed();
			} else {
				MobileTogetherActivityBase.LogW("MobileTogether", "IGNORE onBackPressed (not allowed)");
			}
		}
	}
	
	/**
	 * An empty array reads as false. Only the value 1 counts as true.
	 */
	boolean resultAsBoolean(Long[] result) {
		return (result.length > 0) && (result[0] == 1);
	}

	/**
	 * Narrows by cast, so a value outside int range wraps. Example: 4294967297L becomes 1. An
	 * empty array gives 0.
	 */
	int firstInt(Long[] result) {
		return (result.length > 0) ? (int)(long)result[0] : 0;
	}

	long firstLong(Long[] result) {
		return (result.length > 0) ? result[0] : 0;
	}
	
	/**
	 * The builders below wrap one value in a one-element array. Booleans are stored as 1 or 0.
	 */
	Long[] boolResult(boolean b) {
		Long res[] = new Long[1];
		res[0] = b ? 1L : 0L;
		return res;
	}

	Long[] intResult(int i) {
		Long res[] = new Long[1];
		res[0] = (long)i;
		return res;
	}

	Long[] longResult(long i) {
		Long res[] = new Long[1];
		res[0] = i;
		return res;
	}

	/**
	 * Converts between boxed and primitive arrays. Null maps to null and an empty array to an
	 * empty array.
	 */
	long[] toLongArray(Long[] arr) {
		if (arr == null) return null;
		long[] res = new long[arr.length];
		for (int i = 0; i < arr.length; ++i) {
			res[i] = arr[i];
		}
		return res;
	}

	Long[] toLongObjects(long[] value) {
		if (value == null) return null;
		Long[] res = new Long[value.length];
		for (int i = 0; i < value.length; ++i) {
			res[i] = value[i];
		}
		return res;
	}
	
	String replaceUserInfo(String msg, URL url) {
		if ((url == null) && (state.url != null)) {
			try {
				url = new URL(state.url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		if ((url != null) && (url.getUserInfo() != null)) {
			return msg.replace("://" + url.getUserInfo() + "@", "://");
		} else {
			return msg;
		}
	}

	/**
	 * True only for a first-page task whose design path and server name both match the given
	 * design and server.
	 */
	public boolean isStartingDesign(ServerConfig server, DesignFile design) {
		if (design != null && server != null) {
			if (state != null && state.action == TaskAction.k_nGetFirstPage) {
				String designPath = state.designPath;
				if (designPath != null && state.serverName != null && designPath.equals(design.path)
						&& state.serverName.equals(server.name)) {
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public Long[] doInBackground(ProgressDialog... params) {
		if (state.activity == null ) {
			Log.e(TAG, "doInBackground: activity is null");
			return boolResult(false);
		}
		if (state.activity.GetApi() == null ) {
			Log.e(TAG, "doInBackground: API is null");
			return boolResult(false);
		}
		MobileTogetherCoreAPI oApi = state.activity.GetApi();
		switch (state.action) {
		case k_nGetFirstPage:
			// If the API has no workflow management yet, it is initialized here and a new workflow
			// is registered, and the activity takes the new key.
			if (!oApi.hasWorkflowManagement()) {
				oApi.initialize(state.activity,
					state.designPath,
					state.pushNotifications,
					state.designArgs,
					state.canvasMetrics);
		
				Workflow workFlow = new Workflow(state.serverName, "");
				WorkflowManager.getInstance().putWorkflow(oApi.workflowKey, workFlow);
				state.activity.m_nWorkflowKey = oApi.workflowKey;
			}
			// Returns a page count, or 0 when there is still no workflow management. onPostExecute
			// treats any count above 0 as success.
			return intResult(oApi.hasWorkflowManagement() ? oApi.getFirstPageCount(
					state.persistentXml(),
					state.persSettings(),
					state.noResetSettings(),
					state.timeoutSeconds()
				) : 0);
		case k_nGetNextPage: {
			return intResult(oApi.getNextPageCount(state.targetId));
		}
		case k_nGetNextPageViaSend:
			return intResult(oApi.getNextPageCountViaSubmit());
		case k_nHandleActions:
			return toLongObjects(oApi.handleActions());
		case k_nGetAvailableDesignFilePathAndDesc:
		case k_nGetAvailableDesignFilePathAndDesc_OnStartup: {
			ServerConfig server = MobileTogetherSettings.getInstance().findServerByName(state.serverName);
			long res = oApi.getAvailableDesignFilePathAndDescriptionCount(state.activity, server, state.canvasMetrics);
			// A non-negative count makes the task non-cancellable before FetchDesignInfo runs on
			// this worker thread. From then on, the Cancel button, the back key and onCancel all
			// refuse.
			if (res >= 0){   
				setCancellable(false);
			}
			
			if (state.activity != null) {
				state.activity.FetchDesignInfo(res);
			}
			return longResult(res);
		}
		case k_nReturnLicense: {
			ServerConfig server = MobileTogetherSettings.getInstance().findServerByName(state.serverName);
			return boolResult(oApi.returnLicense(state.activity, server, state.canvasMetrics));
		}
		case k_nChangePassword: {
			ServerConfig server = MobileTogetherSettings.getInstance().findServerByName(state.serverName);
			return boolResult(oApi.changePassword(server, state.oldPassword, state.newPassword));
		}
		case k_nGetLoginProviders: {
			ServerConfig server = MobileTogetherSettings.getInstance().findServerByName(state.serverName);
			return intResult(oApi.getLoginProviderCount(true, server));
		}
		case k_nSubmitAndExitWorkflow:
			return longResult(oApi.getSubmitAndExitWorkflow());
		case k_nSaveAndExitWorkflow:
			return longResult(oApi.getSaveAndExitWorkflow());
		case k_nGetNextSubnavigationPageInstanceData: {
			return longResult(oApi.getNextSubpageInstanceData());
		}
		case k_nSetOrientationChangeMainPage:
		case k_nSetOrientationChangeSubPage:
		case k_nUpdateChartsOrImages:
			// Orientation changes and chart updates share this call. The returned ids go to
			// OnAfterAsyncTaskUpdateChartsOrImages.
			return toLongObjects(oApi.updateChartsOrImages(state.chartIds));
		case k_nSendInfosetToEmbeddedServer:
			return boolResult(oApi.sendInfosetsToEmbeddedServer());
		case k_nCloseSubpage:
			return toLongObjects(oApi.closeSubpage());
		case k_nDownloadFile: {
			InputStream input = null;
			FileOutputStream output = null;
			HttpURLConnection connection = null;
			URL url = null;
			try {
				// A string with no scheme is read as a plain path, and a file URL by its Uri path.
				// Both are copied with a channel transfer, and try-with-resources closes the two
				// streams.
				String scheme = Uri.parse(state.url).getScheme();
				if ((scheme == null) || (scheme.startsWith("file"))) {
					// a file URL is opened by its path
					try (FileInputStream in = new FileInputStream(scheme == null ? state.url : Uri.parse(state.url).getPath());
							FileOutputStream out = new FileOutputStream(state.targetPath)) {
						//transfer bytes from the inputfile to the outputfile
						FileChannel inChannel = in.getChannel();
						FileChannel outChannel = out.getChannel();
						inChannel.transferTo(0, inChannel.size(), outChannel);
					}
				} else {
					url = new URL(state.url);
					connection = (HttpURLConnection) url.openConnection();
					// Credentials written into the URL are sent as a Basic Authorization header,
					// Base64-encoded without line breaks.
					if (url.getUserInfo() != null) {
						connection.setRequestProperty("Authorization", "Basic "
								+ Base64.encodeToString(url.getUserInfo().getBytes(), Base64.NO_WRAP));
					}
					connection.connect();
					int responseCode = connection.getResponseCode();
					// Handles 302, 301 and 303 once. The new URL is resolved relative to the old
					// one. If the second response is another redirect, it falls into the non-200
					// error branch below.
					if ((responseCode == HttpURLConnection.HTTP_MOVED_TEMP) 
							|| (responseCode == HttpURLConnection.HTTP_MOVED_PERM)
							|| (responseCode == HttpURLConnection.HTTP_SEE_OTHER)) {
						// follow the redirection once with a new connection
						String location = connection.getHeaderField("Location");
						if (location != null) {
							connection.disconnect();
							url = new URL(url, location);
							connection = (HttpURLConnection) url.openConnection();
							if (url.getUserInfo() != null) {
								connection.setRequestProperty("Authorization", "Basic "
										+ Base64.encodeToString(url.getUserInfo().getBytes(), Base64.NO_WRAP));
							}
							connection.connect();
							responseCode = connection.getResponseCode();
						}
					}
					// only HTTP 200 OK is saved as the file
					if (responseCode != HttpURLConnection.HTTP_OK) {
						// The template's {url}, {error} and {reason} placeholders are filled in
						// turn, and credentials are stripped after {url} is inserted. Example: a
						// 404 response puts "404" in place of {error}.
						state.resultMessage = state.activity.getString(R.string.mobcore_ErrorDownloadingFile);
						state.resultMessage = state.resultMessage.replace("{url}", state.url);
						state.resultMessage = replaceUserInfo(state.resultMessage, url);
						state.resultMessage = state.resultMessage.replace("{error}", String.valueOf(responseCode));
						if (connection.getResponseMessage() != null) {
							state.resultMessage = state.resultMessage.replace("{reason}", connection.getResponseMessage());
						} else {
							state.resultMessage = state.resultMessage.replace("{reason}", "Unknown connection error");
						}
						return boolResult(false);
					}
		
					// download the file
					input = connection.getInputStream();
					output = new FileOutputStream(state.targetPath);
	
					int count;
					// Cancellation is checked after every read. Returning null sends the task to
					// onCancelled instead of onPostExecute, and abortTask has already reported the
					// cancel.
					while ((count = input.read(readBuffer)) != -1) {
						// stop and remove the partial file when cancelled
						if (this.isCancelled()) {
							input.close();
							output.close();
							new File(state.targetPath).delete();
							return null;
						}
						output.write(readBuffer, 0, count);
					}
				}
			} catch (Exception ex) {
				// Any exception, such as a malformed URL or a missing source file, uses the second
				// template. The exception text, or a fixed fallback, is appended on a new line.
				state.resultMessage = state.activity.getString(R.string.error_downloading_file);
				state.resultMessage = state.resultMessage.replace("{url}", state.url);
				state.resultMessage = replaceUserInfo(state.resultMessage, url);
				if (ex.getLocalizedMessage() != null) {
					state.resultMessage += "\n" + ex.getLocalizedMessage();
				} else {
					state.resultMessage += "\nUnknown connection error";
				}
				return boolResult(false);
			} finally {
				// Runs after every return above, so both streams close and the connection is
				// dropped even on errors and on cancel.
				try {
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				} catch (IOException ignored) {
				}

				if (connection != null)
					connection.disconnect();
			}
			// Success returns true and leaves resultMessage null.
			return boolResult(true);
		}
		case k_nSendPlaybackResultsToServer: {
			return boolResult(oApi.sendPlaybackResultsToServer());
		}
		case k_nReadContacts:
			// Contacts and calendar do their work here, in place. Their callbacks come in
			// onPostExecute.
			state.contacts.readContacts(state.activity);
			break;
		case k_nReadWriteCalendar:
			state.calendar.readWriteCalendar(state.activity);
			break;
		case k_nSendPushNotificationToken: {
			return boolResult(oApi.sendPushNotificationTokenToServer());
		}
		}
		return intResult(0);
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// the published values are not displayed
		progress[0].intValue();
		progress[1].intValue();
		progress[2].intValue();
	}

	/**
	 * Skips publishing when already cancelled. Returns the cancel state so that the caller can
	 * stop its loop.
	 */
	boolean publishValues(boolean bLoading, int nProgress, int nDesignSize) {
		if(this.isCancelled()) return true;
		publishProgress(bLoading ? 1 : 0, nProgress, nDesignSize);
		return this.isCancelled();
	}
	
	public synchronized boolean isCancellable() {
		return cancellable;
	}

	/**
	 * Called from doInBackground once the design list count arrives, which makes every later
	 * cancel request refuse.
	 */
	synchronized void setCancellable(boolean cancellable) {
		this.cancellable = cancellable;
	}

	/**
	 * Passing null clears the requester but leaves requesterAttached true. After that, abortTask
	 * ignores cancels unless another condition lets them through.
	 */
	void setRequester(HttpRequester requester) {
		this.requester = requester;
		if (requester != null) {
			requesterAttached = true;
		}
	}

	/**
	 * Removes any pending delayed show, dismisses the dialog and clears both fields. Passing true
	 * keeps state.activity, while false clears it, so later callbacks find no activity.
	 */
	void dismissAndDetach(boolean assumeDetached) {
		if (m_showHandler != null) {
			m_showHandler.removeCallbacks(m_delayedShow);
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		m_showHandler = null;
		m_delayedShow = null;
		progressDialog = null;
		if (!assumeDetached) {
			state.activity = null;
		}
	}

	/**
	 * Rebinds the task to a new activity and rebuilds the dialog, showing it at once if the rules
	 * allow. An activity that is still set is logged and then replaced.
	 */
	void attach(MobileTogetherActivityBase activity) {
		if (state.activity != null) {
			MobileTogetherActivityBase.LogE(TAG, "m_Activity already set!");
		}
		state.activity = activity;
		prepareDialog(true);
	}

	/**
	 * A cancel goes ahead if any of these holds: a requester exists, none was ever attached,
	 * assumeDetached is set, the action is k_nGetFirstPage, the activity is gone, or this is the
	 * splash screen. Example: a requester was attached and later cleared on a page-load task, so
	 * the cancel is only logged.
	 */
	void abortTask(boolean assumeDetached) {
		if (state != null && isSplashScreen()) {
			MobileTogetherActivity.SetLastLoadedDesignFilePath("");
		}
		
		if ((requester != null) || !requesterAttached || assumeDetached
				|| (state != null && state.action == TaskAction.k_nGetFirstPage)
				|| ((state != null) && (state.activity == null)) || isSplashScreen()) {
			cancel(false);
			if (requester != null) {
				requester.abort();
			}
		} else {
			MobileTogetherActivityBase.LogW("MobileTogether", "ignore onCancel in AsyncTask");
			return;
		}
		if (state != null && state.activity != null) {
			// Cancelling a first page removes the workflow the constructor registered,
			// uninitializes the API and zeroes its key.
			if (state.action == TaskAction.k_nGetFirstPage) {
				MobileTogetherCoreAPI api = state.activity.GetApi();
				WorkflowManager.getInstance().removeWorkflow(api.getWorkflowKey());
				api.unInitialize();
				api.workflowKey = 0L;
			}
			// A cancelled download is reported through the same callback as a finished one, with
			// the credentials removed from the message.
			if (state.action == TaskAction.k_nDownloadFile) {
				String msg = state.activity.getString(R.string.mobcore_DownloadingFileCancelled);
				msg = msg.replace("{url}", state.url);
				msg = replaceUserInfo(msg, null);
				state.activity.OnAfterAsyncTaskFileDownloaded(msg, state.overwrite, state.targetId);
			}
			// The finished callback receives true here, marking the task as ended by cancel.
			Toast.makeText(state.activity, R.string.cancelled, Toast.LENGTH_SHORT).show();
			state.activity.OnAfterAsyncTaskFinished(this, true);
			// The indicator is hidden only when no dialog was used, which mirrors onPreExecute.
			if (!shouldShowProgressDialog()) {
				state.activity.my_setProgressBarIndeterminateVisibility(false);
			}
			// Cancelling on the splash screen starts the shutdown activity in a new, cleared task.
			if(isSplashScreen() && !assumeDetached) {
				Application app = state.activity.getApplication();
				
				// Splash screen exit means shut-down:
				Intent mainInt = MobileTogetherAppBase.GetInstance().GetIntentForShutdownActivity(app);
				if(mainInt != null) {
					mainInt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					mainInt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					app.startActivity(mainInt);
				}
			}
	        
		}
		// Page navigation and action handling keep the activity link unless assumeDetached is set.
		// All other actions drop it.
		boolean bKeepActivity = false;
		if(state != null) {
			TaskAction nAction = state.action;
			bKeepActivity = (nAction == TaskAction.k_nHandleActions || nAction == TaskAction.k_nGetNextSubnavigationPageInstanceData 
					|| nAction == TaskAction.k_nGetNextPage || nAction == TaskAction.k_nGetNextPageViaSend) && !assumeDetached;
		}
		dismissAndDetach(bKeepActivity); 
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		boolean bCancel = true;
		if (state != null) {
			MobileTogetherActivityBase activity = state.activity;
			if (activity != null) {
				MobileTogetherCoreAPI oApi = activity.GetApi();
				bCancel = (oApi == null || oApi.isUserCancelAllowed()) && isCancellable();
			}
		}
		if (bCancel){
			abortTask(false);		
		} else {
			MobileTogetherActivityBase.LogW("MobileTogether", "ignore onCancel (not allowed)");
			cancelIgnored = true;
			state.activity.my_setProgressBarIndeterminateVisibility(true);
		}
	}

	@Override
	public void onPreExecute() {
		if (!shouldShowProgressDialog()) {
            if (!isServerAccessNever()) {
                state.activity.my_setProgressBarIndeterminateVisibility(true);
            }
		}
	}

	@Override
	public void onPostExecute(Long[] result) {
		if (state.activity == null) {
			Log.e(TAG, "onPostExecute: activity is null");
			MobileTogetherActivityBase.ResetTask(this);
			return;
		}
		MobileTogetherCoreAPI oApi = state.activity.GetApi();
		if (oApi == null) {
			Log.e(TAG, "onPostExecute: oApi is null");
			MobileTogetherActivityBase.ResetTask(this);
			return;
		}
        // The indicator is also hidden after a refused cancel, because the refusal turned it on
        // while a dialog was showing.
        if (cancelIgnored || !shouldShowProgressDialog()) {
            state.activity.my_setProgressBarIndeterminateVisibility(false);
        }
        long[] updateItems = null;
		// bFinished goes to OnAfterAsyncTaskFinished and becomes false when a follow-up screen or
		// step takes over. bHasUpdateItems and bRefreshPlayback decide the playback refresh at the
		// end.
		boolean bFinished = true;
		boolean bHasUpdateItems = false;
		boolean bRefreshPlayback = false;
		switch (state.action) {
		case k_nGetAvailableDesignFilePathAndDesc_OnStartup:
		case k_nGetAvailableDesignFilePathAndDesc:
			state.activity.OnAfterAsyncTaskGetAvailableDesignFilePathAndDescription(firstInt(result));
			break;
		case k_nGetFirstPage: {
			int lastPageCount = firstInt(result);
			// On success, all sub-activities are closed and a working activity is launched,
			// carrying the page count, pending changes and workflow identity as extras.
			if(lastPageCount > 0) {
				MobileTogetherWorkingActivity.finishAllSubActivities();
				Intent intent = new Intent(state.activity, MobileTogetherWorkingActivity.class);
				
				intent.putExtra("GetNextPageCount", lastPageCount);
				intent.putExtra("ActionsToHandle", oApi.getInstanceDataChanges());
				intent.putExtra("IsStandalone", state.isStandalone());
				intent.putExtra("IsShortcutStart", isSplashScreen() || state.shortcutStart);
				intent.putExtra("WorkflowKey", state.activity.m_nWorkflowKey);
				intent.putExtra("ServerName", state.serverName);
				intent.putExtra("DesignPath", state.designPath);
				intent.putExtra("MustPushNotifications", state.pushNotifications != null);
				
				intent.putExtra("StartNotResume", true);
				// The error box is shown here. The intent is flagged for it only when a created
				// MobileTogetherActivity exists, which also stores its recreation bundle.
				boolean bShowLastError = showLastErrorIfNeeded();
				MobileTogetherActivity act = MobileTogetherActivity.GetCreatedActivity();
				if(act != null) {
					act.StoreRecreationBundle();
					if(bShowLastError) {
						intent.putExtra("ShowLastError", true);
					}
				}

				// From the splash screen, the working activity starts in a new, cleared task and
				// the splash screen finishes, along with the created main activity if there is
				// one.
				if (isSplashScreen()) {
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					state.activity.startActivity(intent);
					state.activity.finish();
				} else {
					state.activity.startActivity(intent);
				}
				if(act != null && isSplashScreen()) {
					act.finish();
				}
				bFinished = false;
			} else {
				// On the corrupt-persistent-data error, the stored persistent XML for this design
				// is cleared on the server config.
				if(oApi.getLastErrorId() == MobileTogetherActivityBase.k_nErrorCorruptPersistentData) {
					// clear the cached persistent XML
					ServerConfig server = state.findServer();
					if(server != null) {
						server.setPersistentXmlChanged(state.designPath, null);
					}
				}
				
				long[] instanceDataChanges = oApi.getInstanceDataChanges();
				state.activity.OnAfterAsyncTaskFailed(instanceDataChanges);
				if(state.activity instanceof MobileTogetherSplashScreenActivity) {
					MobileTogetherWorkingActivity.finishAllSubActivities();
				}
				// After a failed start, the API is uninitialized once the failure callback has
				// run.
				oApi.unInitialize();
			}
			break;
		}
		case k_nGetNextPage:
		case k_nGetNextPageViaSend: {
			int lastPageCount = firstInt(result);
			if (lastPageCount > 0 ) {
				// These actions assume a working activity and cast to it without a check.
				final MobileTogetherWorkingActivity activity = (MobileTogetherWorkingActivity)state.activity;
				final long[] changesForAction = activity.GetApi().getInstanceDataChanges();
				final boolean scrollMain = activity.GetApi().isCurrentPageMainPage()
						&& ((MobileTogetherWorkingActivity) state.activity).isShortcutStarted();
				bHasUpdateItems = (changesForAction != null) && (changesForAction.length > 0);
				// showNextPage is posted to the window's root view and runs from the UI message
				// queue. If there are no changes, it first clears continueActionHandling.
				activity.getWindow().getDecorView().getRootView().post(new Runnable() {
					@Override
					public void run() {
						if ((changesForAction == null) && activity.continueActionHandling) {
							activity.continueActionHandling = false;
						}
						activity.showNextPage(changesForAction, scrollMain);
					}
				});
				showLastErrorIfNeeded();
				bFinished = false;
				bRefreshPlayback = true;
			} else {
				long[] instanceDataChanges = oApi.getInstanceDataChanges();
				state.activity.OnAfterAsyncTaskFailed(instanceDataChanges);
			}
			break;
		}
		case k_nGetNextSubnavigationPageInstanceData: {
			long lastPageCount = firstLong(result);
			// Any non-zero value, negative ones included, counts as success here.
			if (lastPageCount != 0 ) {
				final MobileTogetherWorkingActivity workingActivity = (MobileTogetherWorkingActivity) state.activity;
				workingActivity.saveFocusState();
				final long[] instanceDataChanges = oApi.getInstanceDataChanges();
				boolean hasView = ((instanceDataChanges != null) && (instanceDataChanges.length > 0)); 

				MobileTogetherActivityBase.ResetTask(this);
				
				// isModal means the API did not ask for a modal dialog but the activity already
				// shows one. The sub-activity then reuses the stored sizes; otherwise the API
				// supplies portrait and landscape width and height.
				final boolean isModal = !oApi.isSubpageAsModalDialog() && workingActivity.isDialogShowing();
				if (oApi.isSubpageAsModalDialog() || isModal) {

					final int width = isModal ? workingActivity.subActivityWidth : oApi.getSubpageAsModalDialogWidthOrHeight(true, true);
					final int height = isModal ? workingActivity.subActivityHeight : oApi.getSubpageAsModalDialogWidthOrHeight(true, false);
					final int landscapeWidth = isModal ? workingActivity.subActivityLandscapeWidth : oApi.getSubpageAsModalDialogWidthOrHeight(false, true);
					final int landscapeHeight = isModal ? workingActivity.subActivityLandscapeHeight : oApi.getSubpageAsModalDialogWidthOrHeight(false, false);
					
					Intent intent = new Intent(state.activity, MobileTogetherWorkingSubActivity.class);
					
					intent.putExtra("StartSubnavigation", lastPageCount);
					intent.putExtra("ActionsToHandle", instanceDataChanges);
					intent.putExtra("WorkflowKey", state.activity.m_nWorkflowKey);
					intent.putExtra("ServerName", state.serverName);
					intent.putExtra("DesignPath", state.designPath);
					intent.putExtra("Width", width);
					intent.putExtra("Height", height);
					intent.putExtra("LandscapeWidth", landscapeWidth);
					intent.putExtra("LandscapeHeight", landscapeHeight);

					if( shouldShowLastError() ){
						intent.putExtra("ShowLastError", true);                 
					}
					
					if (workingActivity.currentDialog != null) {
						workingActivity.currentDialog.dismiss();
						workingActivity.currentDialog = null;
					}
					// keepRunning is set before the subpage activity starts with the
					// ACTIVITY_START_SUBPAGE request code.
					workingActivity.keepRunning = true;
					workingActivity.startActivityForResult(intent, MobileTogetherActivityBase.ACTIVITY_START_SUBPAGE);
				} else {
					// Without a modal presentation, the subpage is drawn inside the current
					// working activity.
					workingActivity.showSubpage(instanceDataChanges);
					showLastErrorIfNeeded();
					bRefreshPlayback = true;
				}
				bHasUpdateItems = hasView;
				bFinished = false;
			} else {
				long[] instanceDataChanges = oApi.getInstanceDataChanges();
				state.activity.OnAfterAsyncTaskFailed(instanceDataChanges);
			}
		}
			break;
		case k_nCloseSubpage: {
			// The returned ids are forwarded to OnAfterCloseSubpage after the task is reset.
			updateItems = toLongArray(result);
			bHasUpdateItems = (updateItems != null) && (updateItems.length > 0);
			MobileTogetherActivityBase.ResetTask(this);
			state.activity.OnAfterCloseSubpage(updateItems);
			bFinished = false;
			bRefreshPlayback = true;
		}
			break;
		case k_nGetLoginProviders:
			int nLoginProviders = firstInt(result);
			state.activity.OnAfterAsyncTaskGetLoginProviders(nLoginProviders);
			break;
		case k_nChangePassword:
			boolean bChangeOk = resultAsBoolean(result);
			ServerConfig server = MobileTogetherSettings.getInstance().findServerByName(state.serverName);
			state.activity.OnAfterAsyncTaskChangedPassword(bChangeOk, server, state.newPassword);
			break;
		case k_nReturnLicense:
			boolean bReturnOk = resultAsBoolean(result);
			state.activity.OnAfterAsyncTaskReturnedLicense(bReturnOk);
			break;
		case k_nHandleActions: {
			updateItems = toLongArray(result);
			boolean bContinueAfterExit = (updateItems != null) && (updateItems.length > 0);
			// When the first id is non-zero and the last error calls for the password dialog, this
			// TaskState is kept on the activity in m_TaskSettingsSafe.
			boolean bShowPasswordDialogAfterError = bContinueAfterExit && (updateItems[0] != 0);
			bShowPasswordDialogAfterError = bShowPasswordDialogAfterError && state.activity.IsLastErrorToShowPasswordDialog();
			if (bShowPasswordDialogAfterError) { 
				state.activity.m_TaskSettingsSafe = state;
			}
			// The action sequence counts as finished only when the API returned no ids.
			bFinished = (updateItems == null);
			state.activity.OnAfterAsyncTaskFinished(this, false);
			state.activity.OnAfterHandleActions(updateItems, state.handleMode, state.handleFlag);
			bHasUpdateItems = bContinueAfterExit;
			bRefreshPlayback = true;
		}
			break;
		case k_nSendPlaybackResultsToServer: {
			boolean bOkay = resultAsBoolean(result);
			state.activity.OnAfterAsyncTaskSendPlaybackResultToServer(bOkay);
			bFinished = false;
		}
			break;
		case k_nReadContacts:
			state.activity.OnAfterAsyncTaskFinished(this, false);
			state.activity.OnAfterReadContacts();
			break;
		case k_nReadWriteCalendar:
			state.activity.OnAfterAsyncTaskFinished(this, false);
			state.activity.OnAfterReadCalendar();
			break;
		case k_nSendPushNotificationToken: {
			boolean bOkay = resultAsBoolean(result);
			state.activity.OnAfterAsyncTaskSendPushNotificationToken(bOkay);
		}
			break;
		case k_nSendInfosetToEmbeddedServer: {
			boolean bOkay = resultAsBoolean(result);
			state.activity.OnAfterAsyncTaskSendInfosetToEmbeddedServer(bOkay);
		}
			break;
		case k_nSubmitAndExitWorkflow: 
		case k_nSaveAndExitWorkflow:{
			long nSubmittedWorkflowKey = firstLong(result);
			long[] instanceDataChanges = oApi.getInstanceDataChanges();
			state.activity.OnAfterSubmitAndExitWorkflow(nSubmittedWorkflowKey, instanceDataChanges);
		}
			break;
		case k_nSetOrientationChangeMainPage:
		case k_nSetOrientationChangeSubPage:
		case k_nUpdateChartsOrImages: {
			updateItems = toLongArray(result);
			bHasUpdateItems = (updateItems != null) && (updateItems.length > 0);
			state.activity.OnAfterAsyncTaskFinished(this, false);
			state.activity.OnAfterAsyncTaskUpdateChartsOrImages(updateItems, state.chartIds);
			bRefreshPlayback = true;
		}
			break;
		case k_nDownloadFile: {
			MobileTogetherActivityBase.ResetTask(this);
			state.activity.OnAfterAsyncTaskFileDownloaded(state.resultMessage, state.overwrite, state.targetId);
		}
			break;
		}
		
		// dispose old dialog
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		
		// Six actions report a finish only when bFinished is true, because some of them already
		// reported above. Every other action always reports. Example: a successful k_nGetNextPage
		// reports with false.
		if ((state.action != TaskAction.k_nHandleActions
				&& state.action != TaskAction.k_nGetNextSubnavigationPageInstanceData
				&& state.action != TaskAction.k_nCloseSubpage
				&& state.action != TaskAction.k_nSetOrientationChangeMainPage
				&& state.action != TaskAction.k_nSetOrientationChangeSubPage
				&& state.action != TaskAction.k_nUpdateChartsOrImages) || bFinished) {
			state.activity.OnAfterAsyncTaskFinished(this, bFinished);
		}
		// The options menu is refreshed after every action except action handling.
		if (state.action != TaskAction.k_nHandleActions) {
			state.activity.myInvalidateOptionsMenu();
		}

		// Any design updates the API found are passed to the activity.
		int updateCount = oApi.getAvailableDesignFileUpdateCount();
		if (updateCount > 0) {
			state.activity.OnAfterAsyncTaskGetDesignFileUpdate(updateCount);
		}
		
		// The server id is stored, and settings are saved only when setServerId reports a change.
		String serverID = oApi.GetServerID();
		if((serverID != null) && !serverID.isEmpty()) {
			MobileTogetherSettings settings = MobileTogetherSettings.getInstance();
			ServerConfig server2 = settings.findServerByName(state.serverName);
			if((server2 != null) && server2.setServerId(serverID)) {
				settings.save(false);
			}
		}
		
		// The playback display is refreshed only when the page may have changed but there are no
		// update items to process.
		if(bRefreshPlayback && !bHasUpdateItems) {
			MobileTogetherWorkingActivity active = MobileTogetherWorkingActivity.getActiveInstance();
			if((active != null) && !active.isUpdatingPage() && active.GetApi().isPlaybackDataAvailable()) {
				active.refreshDisplay();
			}
		}

		// Clears the activity link, so this task sends no further callbacks to it.
		this.onTaskEnded();
	}
	
	void onTaskEnded () {
		dismissAndDetach(false);
	}

	@Override
    protected void onCancelled() {
		// see ProgressTask#abortTask() (some cancel call goes there)
	}
	
	@Override
	protected void onCancelled(Long[] result) {
		super.onCancelled(result);
		if (state != null && state.activity != null) {
			switch (state.action) {
			case k_nHandleActions: {
				long[] nActionIds = toLongArray(result);
				if (nActionIds != null) {
					// reset the second-to-last flag of the extended result
					if ((nActionIds.length > 10)
						&& (nActionIds[nActionIds.length - 2] == 1) ) {
						nActionIds[nActionIds.length - 2] = 0;
					}
					state.activity.OnAfterAsyncTaskFinished(this, false);
					state.activity.OnAfterHandleActions(nActionIds, 0, state.handleFlag);
				}
			}
				break;
			case k_nGetNextPage:
			case k_nGetNextPageViaSend:
			case k_nGetNextSubnavigationPageInstanceData:
				// For page navigation, any recorded error other than "none and continue" runs the
				// normal result handling, so the failure reaches the activity.
				if (state.activity.GetApi().getLastErrorId() != MobileTogetherActivityBase.k_nErrorNoneAndContinue) {
					onPostExecute(result);
				}
				break;
			default:
				break;
			}
		}
	}

}
