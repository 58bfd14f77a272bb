/*
 * Shows the engine's pages as Android views and feeds user input, device results and timers back
 * to the engine. showPage clears the view registries and builds either one scroll view or a tab
 * host with a tab per main page; createViewForHandle makes and registers a view per control and
 * applyValue copies the engine's value and style into it. Clicks and device events are queued in
 * eventQueue and run by processEvents only while no task runs and no dialog shows. Engine calls
 * return result arrays that loadItems applies: it refreshes the listed controls, then starts a
 * task, a dialog or a device action. s_m_oActiveInstance points to the activity that showed a page
 * last, which the static helpers use.
 */
package com.jalnolix.mobiletogether.common;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.collection.LongSparseArray;

import com.jalnolix.mobiletogether.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the pages of a running solution and runs their actions. The engine describes each page
 * as a tree of controls; tables are laid out by OnDemandTableLayout, every other control becomes
 * a view here. Every engine call that reacts to the user returns a result array (see k_nResult_*)
 * that tells what to do next.
 */
public class MobileTogetherWorkingActivity extends MobileTogetherActivityBase
{
	// kinds of design data, as GetDesignDataKind returns them
	static final int k_nKindPage = 0;
	/**
	 * Only the kinds with a case in createViewForHandle get a view there; tables are built by
	 * addChildViews, and every other kind gets none.
	 */
	static final int k_nKindLabel = 1;
	static final int k_nKindEdit = 2;
	static final int k_nKindTable = 3;
	static final int k_nKindButton = 4;
	static final int k_nKindCombo = 5;
	static final int k_nKindMultiCombo = 6;
	static final int k_nKindCheckBox = 7;
	static final int k_nKindRadioButton = 8;
	static final int k_nKindSwitch = 9;
	static final int k_nKindDate = 10;
	static final int k_nKindTime = 11;
	static final int k_nKindSlider = 12;
	static final int k_nKindImage = 13;
	static final int k_nKindChart = 14;
	static final int k_nKindRichText = 15;
	static final int k_nKindHorizontalLine = 16;
	static final int k_nKindVerticalLine = 17;
	static final int k_nKindVideo = 18;
	/**
	 * The numbering has gaps; the numbers must equal what GetDesignDataKind returns.
	 */
	static final int k_nKindRowGroup = 22;
	static final int k_nKindScrollArea = 26;

	// style properties of GetStyleValueBool and GetHasStyleValue*
	static final int k_nStyleEnabled = 1;
	static final int k_nStyleVisible = 2;
	static final int k_nStyleBold = 3;
	static final int k_nStyleItalic = 4;
	static final int k_nStyleUnderline = 5;
	static final int k_nStyleTextColor = 6;
	static final int k_nStylePlaceholder = 7;
	static final int k_nStyleAutoFit = 9;
	static final int k_nStyleImageFullScreen = 10;
	static final int k_nStyleBackgroundColor = 17;
	static final int k_nStyleRowVisible = 34;
	static final int k_nStyleMultiline = 38;
	static final int k_nStyleMaxValue = 40;
	static final int k_nStyleSendDelay = 101;

	/**
	 * Result arrays of the engine: {action, argument, id of a changed control, ...}; null means
	 * nothing changed. k_nResultAddRows has {action, table, row count, new cell ids..., changed
	 * ids...}. Actions with an on/off or source argument take 1 for on or camera, 0 otherwise.
	 */
	static final int k_nResultRefresh = 0;
	static final int k_nResultHandleActions = 1;
	static final int k_nResultNextPage = 2;
	static final int k_nResultNextPageViaSubmit = 3;
	static final int k_nResultSubPage = 4;
	static final int k_nResultCloseSubPage = 5;
	static final int k_nResultMessageBox = 6;
	static final int k_nResultSubmitAndExit = 7;
	static final int k_nResultSaveAndExit = 8;
	static final int k_nResultEndWorkflow = 9;
	static final int k_nResultError = 10;
	static final int k_nResultReloadPage = 11;
	static final int k_nResultAddRows = 12;
	static final int k_nResultLeave = 13;
	/**
	 * This and the following actions have no case of their own in loadItems and reach
	 * runDeviceAction through its default branch.
	 */
	static final int k_nResultRecordAudio = 20;
	static final int k_nResultTextToSpeech = 21;
	static final int k_nResultRecordVideo = 22;
	static final int k_nResultFullScreenImage = 23;
	static final int k_nResultNfc = 24;
	static final int k_nResultNfcPush = 25;
	static final int k_nResultReadContacts = 26;
	static final int k_nResultReadWriteCalendar = 27;
	static final int k_nResultOpenOrSaveFile = 28;
	static final int k_nResultChooseImage = 29;
	static final int k_nResultScanBarcode = 30;
	static final int k_nResultPhoneCall = 31;
	static final int k_nResultSendSms = 32;
	static final int k_nResultSendEmail = 33;
	static final int k_nResultShare = 34;
	static final int k_nResultOpenInBrowser = 35;
	static final int k_nResultGeolocation = 36;
	static final int k_nResultDownloadFile = 37;
	static final int k_nResultPickDate = 38;
	static final int k_nResultPickTime = 39;
	static final int k_nResultUpdateCharts = 40;

	/** entry of the text style table: a text size in sp with its colour, flags and typeface style */
	static class TextStyleEntry
	{
		int color;
		int flags;
		float size;
		int style;

		TextStyleEntry(float size)
		{
			this.size = size;
		}
	}

	/** one entry per whole sp size from 0 to 100; TextStyle.styleIndex points into it */
	static TextStyleEntry[] textStyleTable;
	static
	{
		// Entry i holds size i sp, so findTextSizeIndex maps a size to its entry by rounding, e.g.
		// 15.6 sp to entry 16; entry 0 exists but is never chosen.
		textStyleTable = new TextStyleEntry[101];
		for (int i = 0; i < textStyleTable.length; ++i)
			textStyleTable[i] = new TextStyleEntry(i);
	}

	/**
	 * The state of a page kept on the workflow's page stack: the scroll position, the active tab
	 * and the focused text with its selection.
	 */
	static class PageInfo
	{
		private final int scrollY;
		private final int activeTab;
		private final String text;
		private final int selStart;
		private final int selEnd;

		PageInfo(int scrollY, int activeTab, String text, int selStart, int selEnd)
		{
			this.scrollY = scrollY;
			this.activeTab = activeTab;
			this.text = text;
			this.selStart = selStart;
			this.selEnd = selEnd;
		}

		int getScrollY()
		{
			return scrollY;
		}

		int getActiveTab()
		{
			return activeTab;
		}

		String getSelText()
		{
			return text;
		}

		int getSelStart()
		{
			return selStart;
		}

		int getSelEnd()
		{
			return selEnd;
		}
	}

	/**
	 * A scroll position to restore for the container of parentKey: ScrollX/ScrollY, or the offset
	 * of the first on-demand row when isFirstRowOffset is TRUE.
	 */
	static class ViewState
	{
		final int position;
		final Boolean isFirstRowOffset;
		final long parentKey;

		ViewState(int position, Boolean isFirstRowOffset, long parentKey)
		{
			this.position = position;
			this.isFirstRowOffset = isFirstRowOffset;
			this.parentKey = parentKey;
		}
	}

	/**
	 * Sends the item a user picks in a combo box to the engine. Selections made by code set
	 * selectedText or selectedItem first, so they are not sent.
	 */
	static class ItemSelectedListener implements AdapterView.OnItemSelectedListener
	{
		String selectedText = null;
		String selectedItem = null;

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			// Only a ListSpinner can be handled, since the activity and the entry id come from the
			// spinner.
			if (!(parent instanceof ListSpinner))
				return;
			ListSpinner spinner = (ListSpinner)parent;
			String item = String.valueOf(parent.getItemAtPosition(position));
			// A position equal to what code set last (applyValue sets selectedText before
			// setSelection) is not sent back to the engine.
			if (item.equals(selectedText) || item.equals(selectedItem))
				return;
			// Both fields remember the user's pick, so a repeated callback for the same item is
			// dropped.
			selectedText = item;
			selectedItem = item;
			MobileTogetherWorkingActivity activity = spinner.getActivity();
			long entryId = activity.viewIds.getEntryId(spinner);
			// Nothing is sent while applyValue runs, for a spinner without an entry id, or when
			// the engine already holds that text; otherwise the engine's result goes through
			// loadItems.
			if (entryId != 0 && !activity.inUpdateValue && !item.equals(activity.GetApi().getValueText(entryId)))
				activity.loadItems(activity.GetApi().setValueText(entryId, item, true));
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	}

	// process-wide state
	private static MobileTogetherWorkingActivity s_m_oActiveInstance = null;
	/**
	 * Activities whose isSubActivity returns true join in onCreate and leave in onDestroy.
	 */
	private static final ArrayList<MobileTogetherWorkingActivity> s_m_arrSubActivities = new ArrayList<MobileTogetherWorkingActivity>();
	static boolean preventScroll = false;
	static float mediumTextSize = 18f;
	/**
	 * The scratch arrays are static out-parameters of engine getters, shared by every caller, so
	 * each value must be read before the next call fills the same array.
	 */
	static final long[] longScratch = new long[1];
	static boolean editApplyPosted = false;
	/**
	 * addChildViews passes defaultPaddings as the out-array for a control's margins.
	 */
	static final int[] defaultMargins = new int[4];
	static final int[] defaultPaddings = new int[4];
	static boolean allowWhileBusy = false;
	static final int[] colorScratch = new int[3];
	static final boolean[] boolScratch = new boolean[1];
	static final int[] rgbScratch = new int[3];
	/**
	 * Static, so releaseMediaRecorder can stop the recording from any instance.
	 */
	private static AudioRecorder s_m_oAudioRecorder = null;

	// registries of the page's views
	final LongSparseArray<View> viewsById = new LongSparseArray<View>();
	/**
	 * Ids of the pages whose views addChildViews has built; refreshControls uses it to skip
	 * controls on tabs not built yet.
	 */
	private final java.util.HashSet<Long> builtPages = new java.util.HashSet<Long>();
	/**
	 * Maps views back to control ids; registerView and unregisterView keep it in step with
	 * viewsById, and clearPage empties both.
	 */
	final ViewIdHelper viewIds = new ViewIdHelper();
	final HashMap<View, ViewState> viewStates = new HashMap<View, ViewState>();
	final ArrayList<WrappedView> nestedLayouts = new ArrayList<WrappedView>();
	/**
	 * Control id to scroll direction for restoreScrollPositions: true scrolls to the bottom, false
	 * to the top; emptied after each pass.
	 */
	final LongSparseArray<Boolean> scrollToBottomFlags = new LongSparseArray<Boolean>();
	/**
	 * Holds the user's and the device's events until processEvents finds the activity idle.
	 */
	final ActionEventQueue eventQueue = new ActionEventQueue();

	// shared measuring and drawing helpers of the tables
	TextView measuringTextView;
	final Rect clipRect = new Rect();
	final Paint paint = new Paint();

	// state of the page and its editing
	boolean activityWasPaused = false;
	boolean isBackgroundTask = false;
	/**
	 * True while applyValue writes into views, so listeners that fire from those writes do not
	 * send the value back to the engine.
	 */
	boolean inUpdateValue = false;
	boolean editorOpen = false;
	int hintTextColor = Color.GRAY;
	/**
	 * The field whose refreshes refreshControls holds back while it has focus.
	 */
	EditTextField editedField = null;
	View focusHolder = null;
	View focusedView = null;
	View actionView = null;
	boolean actionInProgress = false;
	/**
	 * Set when actions are to continue but a task runs or a dialog shows;
	 * checkTimersAndActionsToContinue starts the held-back handling later.
	 */
	boolean continueActionHandling = false;
	boolean keepRunning = false;
	Dialog currentDialog = null;
	/**
	 * The control layoutWhenReady focuses and scrolls to; reset to 0 after one use.
	 */
	long activeViewId = 0;
	int activeTabIndex = 0;
	int subActivityWidth = 0;
	int subActivityHeight = 0;
	int subActivityLandscapeWidth = 0;
	int subActivityLandscapeHeight = 0;
	Runnable highlightTask = null;
	Handler handler = null;

	private String m_sServerName;
	private String m_sDesignPath;
	private boolean m_bIsShortcutStart;
	/**
	 * True only while showPage builds the page.
	 */
	private boolean m_bUpdatingPage = false;
	/**
	 * The page on screen; 0 until the first showPage, which keeps the page menu items, the reload
	 * on reshow and the reload timer off.
	 */
	private long m_nPageId = 0;
	private LinearLayout m_oRoot;
	private ScrollView m_oContentView = null;
	private MyTabHost m_oTabHost = null;
	private long m_nMessageBoxItem = 0;
	/**
	 * The control that the date or time dialog writes to; 0 means a free pick, which goes to
	 * setChosenDate or setChosenTime and resumes the actions.
	 */
	private long m_nDateTimeItem = 0;
	private long m_nDownloadTarget = 0;
	private String m_sDownloadPath = null;
	/**
	 * Non-null only while a reload is scheduled; the timer's own run clears it first to learn
	 * whether a new one was scheduled meanwhile.
	 */
	private Handler m_oTimerHandler = null;
	private Runnable m_oTimerRunnable = null;
	private TextToSpeechHelper m_oTextToSpeech = null;
	private boolean m_bNfcStarted = false;
	private boolean m_bGeolocationStarted = false;
	/**
	 * One player per audio control id; play replaces the control's player, stop removes it,
	 * onDestroy releases them all.
	 */
	private final HashMap<Integer, android.media.MediaPlayer> m_arrAudioPlayers = new HashMap<Integer, android.media.MediaPlayer>();

	//////////////////////////////////////////////////////////////////////////////////////////////
	// static access

	static MobileTogetherWorkingActivity getActiveInstance()
	{
		return s_m_oActiveInstance;
	}

	static MobileTogetherWorkingActivity getRunningActivity()
	{
		// Returns the same instance as getActiveInstance.
		return s_m_oActiveInstance;
	}

	/**
	 * Closes every open sub page activity.
	 */
	static void finishAllSubActivities()
	{
		// Walks a copy, so the list may change while the sub pages finish; the list is emptied
		// afterwards.
		for (MobileTogetherWorkingActivity sub : new ArrayList<MobileTogetherWorkingActivity>(s_m_arrSubActivities))
			sub.finish();
		s_m_arrSubActivities.clear();
	}

	static void releaseMediaRecorder()
	{
		if (s_m_oAudioRecorder != null)
		{
			// Stop, release and clear the reference in this order, so the next recording starts
			// from a fresh recorder.
			s_m_oAudioRecorder.stop();
			s_m_oAudioRecorder.release();
			s_m_oAudioRecorder = null;
		}
	}

	/** the largest bitmap side drawn in one piece */
	static float getMaxTextureSize()
	{
		return 4096f;
	}

	/**
	 * Decodes an image that is too large for one bitmap into tiles of at most the maximum texture
	 * size, layered at their positions.
	 */
	static Drawable decodeTiledImage(Context context, byte[] imageData)
	{
		try
		{
			BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(imageData, 0, imageData.length, false);
			int tile = (int)getMaxTextureSize();
			int width = decoder.getWidth();
			int height = decoder.getHeight();
			ArrayList<Drawable> tiles = new ArrayList<Drawable>();
			ArrayList<Rect> bounds = new ArrayList<Rect>();
			// Tiles are cut row by row and cut to the image at its edges; e.g. a 5000×3000 image
			// gives two tiles, 4096 and 904 wide, each 3000 high.
			for (int y = 0; y < height; y += tile)
				for (int x = 0; x < width; x += tile)
				{
					Rect rect = new Rect(x, y, Math.min(width, x + tile), Math.min(height, y + tile));
					tiles.add(new BitmapDrawable(context.getResources(), decoder.decodeRegion(rect, null)));
					bounds.add(rect);
				}
			LayerDrawable layers = new LayerDrawable(tiles.toArray(new Drawable[0]));
			for (int i = 0; i < bounds.size(); ++i)
			{
				Rect rect = bounds.get(i);
				// Insets place each tile inside a drawable of the whole image's size: left and top
				// are the tile's origin, right and bottom the space left to the image's edges.
				layers.setLayerInset(i, rect.left, rect.top, width - rect.right, height - rect.bottom);
			}
			return layers;
		}
		catch (IOException e)
		{
			// An image the region decoder cannot read gives null, and applyImage then sets
			// nothing.
			return null;
		}
	}

	/**
	 * Reports the name of a control and the width of its view in pixels, 0 when it has none.
	 */
	static void GetControlWidth(long eid, String[] objectName, int[] parentControlId)
	{
		// Both out-arrays are filled only when they have a first slot; the first slot of
		// parentControlId gets the view's width, and without an active activity the name is empty
		// and the width 0.
		MobileTogetherWorkingActivity activity = getActiveInstance();
		View view = activity != null ? activity.viewsById.get(eid) : null;
		if (objectName != null && objectName.length > 0)
			objectName[0] = activity != null ? activity.GetApi().getName(eid) : "";
		if (parentControlId != null && parentControlId.length > 0)
			parentControlId[0] = view != null ? view.getWidth() : 0;
	}

	static int GetPixelsForTextSize(int size)
	{
		MobileTogetherWorkingActivity activity = getActiveInstance();
		if (activity != null)
			return Math.round(activity.getSpToPx(size));
		// Without an activity the application's display metrics convert sp to pixels, e.g. 16 sp
		// at a scaled density of 2 gives 32.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, s_m_oApplicationContext.getResources().getDisplayMetrics()));
	}

	/** the table a view lies in, or null */
	static OnDemandTableLayout findSectionParent(ViewParent parent)
	{
		// Climbs the parents until a table or the top is reached; null when no table encloses the
		// view.
		while (parent != null && !(parent instanceof OnDemandTableLayout))
			parent = parent.getParent();
		return (OnDemandTableLayout)parent;
	}

	/** the table that lays out the given view, or null */
	static OnDemandTableLayout findTableOf(View child)
	{
		return child == null ? null : findSectionParent(child.getParent());
	}

	/** a maximum line count of 0 or less means no limit */
	static void applyLineLimit(TextView view, int maxLines, boolean ellipsize)
	{
		// Integer.MAX_VALUE lifts the limit; ellipsize ends the last shown line with an ellipsis.
		view.setMaxLines(maxLines > 0 ? maxLines : Integer.MAX_VALUE);
		view.setEllipsize(ellipsize ? android.text.TextUtils.TruncateAt.END : null);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// life cycle

	@Override
	protected boolean isNeedsDelegate()
	{
		return true;
	}

	boolean isSubActivity()
	{
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The extras are read before super.onCreate, so m_nWorkflowKey already holds the
		// workflow's key while the base class sets up.
		Intent intent = getIntent();
		m_nWorkflowKey = intent.getLongExtra("WorkflowKey", s_m_k_nInvalidWorkflowKey);
		m_sServerName = intent.getStringExtra("ServerName");
		m_sDesignPath = intent.getStringExtra("DesignPath");
		m_bIsShortcutStart = intent.getBooleanExtra("IsShortcutStart", false);
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			RestoreInstanceState(savedInstanceState);
		// Becomes the active instance as soon as it is created, before the page is built.
		s_m_oActiveInstance = this;
		if (isSubActivity())
			s_m_arrSubActivities.add(this);

		measuringTextView = new TextView(this);
		m_oRoot = new LinearLayout(this);
		m_oRoot.setOrientation(LinearLayout.VERTICAL);
		setContentView(m_oRoot);

		Workflow workflow = WorkflowManager.getInstance().getWorkflow(m_nWorkflowKey);
		// An unknown key gets a new workflow for the server; a known one restores the tab of its
		// top page only after a turn or when StartNotResume is false.
		if (workflow == null)
			WorkflowManager.getInstance().putWorkflow(m_nWorkflowKey, new Workflow(m_sServerName, ""));
		else if (savedInstanceState != null || !intent.getBooleanExtra("StartNotResume", true))
			activeTabIndex = workflow.getTopPage().getActiveTab(); // the tab shown when the screen turned or the solution was left

		if (MobileTogetherAppBase.GetInstance() != null)
			setTitle(MobileTogetherAppBase.GetInstance().GetResourceId_AppName());

		// Actions passed by the starter apply only on a first start; after a turn the page is
		// rebuilt without them.
		showPage(savedInstanceState == null ? intent.getLongArrayExtra("ActionsToHandle") : null);

		if (savedInstanceState != null)
		{
			// a turned screen: the engine lays out the page for the new canvas
			CanvasMetrics metrics = getDisplayMetrics();
			GetApi().setChangedCanvas(metrics.isPortrait, metrics.portraitWidth, metrics.portraitHeight, metrics.getScreenWidth(), metrics.getScreenHeight(),
					metrics.getXCanvas(false, true), metrics.getYCanvas(false, true), metrics.getXCanvas(true, true), metrics.getYCanvas(true, true),
					metrics.getXCanvas(false, false), metrics.getYCanvas(false, false));
			// The task gets whether this is not a sub page activity and the ids of the page's
			// images and charts.
			onExecuteAsyncTask(new ProgressTask(this, !isSubActivity(), getChartIds()));
		}
		else
		{
			if (intent.getBooleanExtra("ShowLastError", false))
				showLastErrorMessageBox();
			@SuppressWarnings("unchecked")
			HashMap<String, String> push = (HashMap<String, String>)intent.getSerializableExtra("PushPayload");
			// A push payload handed over at start is queued like one received later.
			if (push != null)
				onDataMapReceived(push);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Takes the static reference back, since another activity may have taken it while this one
		// was hidden.
		s_m_oActiveInstance = this;
		activityWasPaused = false;
		keepRunning = false;
		// A page that asks for a reload on reshow gets the engine's reload result applied.
		if (m_nPageId != 0 && GetApi().isReloadPageOnReshow())
			loadItems(GetApi().reloadPageOnReshow());
		startReloadTimer();
		if (m_bNfcStarted)
			enableNfcDispatch(true);
	}

	@Override
	protected void onPause()
	{
		// activityWasPaused keeps the timer from starting again while hidden; NFC listening stops
		// and the workflow state is saved before the base class pauses.
		activityWasPaused = true;
		stopReloadTimer();
		if (m_bNfcStarted)
			enableNfcDispatch(false);
		saveWorkflowState();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		stopReloadTimer();
		s_m_arrSubActivities.remove(this);
		if (m_oTextToSpeech != null)
			m_oTextToSpeech.shutdown();
		for (android.media.MediaPlayer player : m_arrAudioPlayers.values())
			player.release();
		m_arrAudioPlayers.clear();
		// Cleared only if it still points here, since a newer activity may already hold it.
		if (s_m_oActiveInstance == this)
			s_m_oActiveInstance = null;
		super.onDestroy();
	}

	/**
	 * The page stack and the state of the running solution go to the engine, so a later start can
	 * resume the solution.
	 */
	private void saveWorkflowState()
	{
		Workflow workflow = WorkflowManager.getInstance().getWorkflow(m_nWorkflowKey);
		// Only scroll position and tab are kept for the top page; the text and selection stay
		// empty.
		if (workflow != null && m_nWorkflowKey != s_m_k_nInvalidWorkflowKey)
		{
			workflow.setTopPage(new PageInfo(m_oContentView != null ? m_oContentView.getScrollY() : 0, activeTabIndex, null, 0, 0));
			// The workflow's XML goes to the engine as the state of the running solution.
			GetApi().setRunningSolutionStateInfo(workflow.toXml());
		}
	}

	@Override
	boolean OnPauseSavedRunningSolutionState()
	{
		// Without a workflow nothing is saved and true is returned; otherwise the state is saved
		// and false returned.
		if (m_nWorkflowKey == s_m_k_nInvalidWorkflowKey)
			return true;
		saveWorkflowState();
		return false;
	}

	@Override
	public void onBackPressed()
	{
		// A running task takes the back press as a cancel; otherwise the press is queued for the
		// engine.
		if (m_Task != null)
		{
			m_Task.onCancel(null);
			return;
		}
		eventQueue.addBackPressed(false);
		processEvents();
	}

	private static final int MENU_REFRESH = Menu.FIRST;
	private static final int MENU_SUBMIT = Menu.FIRST + 1;
	private static final int MENU_ABOUT = Menu.FIRST + 2;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// while a task runs, the menu holds only the progress spinner
		if (super.onCreateOptionsMenu(menu))
			return true;
		// Refresh and submit appear only once a page is shown and while the activity is not
		// finishing; the engine decides each, and whether submit is enabled.
		if (m_nPageId != 0 && !isFinishing())
		{
			if (GetApi().isShowPageRefreshButton())
				menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, R.string.menu_refresh);
			if (GetApi().isShowSubmitButton())
				menu.add(Menu.NONE, MENU_SUBMIT, Menu.NONE, R.string.menu_submit).setEnabled(GetApi().isSubmitButtonEnabled());
		}
		menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, R.string.menu_about);
		// intermediate builds offer the engine's statistics and the app's folder, which the base class handles
		if (GetApiWithoutWorkflow().IsIntermediateBuild())
			for (int item : new int[] { R.string.dump_statistics, R.string.clear_statistics, R.string.show_home_directory })
				menu.add(Menu.NONE, item, Menu.NONE, item);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case MENU_REFRESH:
				eventQueue.addRefreshPressed();
				processEvents();
				return true;
			case MENU_SUBMIT:
				eventQueue.addSubmitPressed();
				processEvents();
				return true;
			case MENU_ABOUT:
				showDialog(ABOUT_DIALOG_ID);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// dialogs of the page

	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle)
	{
		switch (id)
		{
			case MESSAGEBOXACTION_DIALOG_ID:
				return createEngineMessageBox();
			case DATE_DIALOG_ID:
			{
				long[] date = new long[3];
				java.util.Calendar now = java.util.Calendar.getInstance();
				// Without a control, without an engine date or with year 0, today is offered; the
				// array holds year, month 1 to 12, and day.
				if (m_nDateTimeItem == 0 || GetApi().getValueDate(m_nDateTimeItem, date) == null || date[0] == 0)
				{
					date[0] = now.get(java.util.Calendar.YEAR);
					date[1] = now.get(java.util.Calendar.MONTH) + 1;
					date[2] = now.get(java.util.Calendar.DAY_OF_MONTH);
				}
				// Captured when the dialog is built, so a later change of m_nDateTimeItem does not
				// redirect this dialog.
				final long item = m_nDateTimeItem;
				DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
				{
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day)
					{
						// DatePicker months count from 0, so 1 is added for the engine and
						// subtracted when the picker is filled; e.g. engine month 3 shows as
						// picker month 2.
						long[] value = new long[] { year, month + 1, day };
						if (item != 0)
							loadItems(GetApi().setValueDate(item, value));
						else
						{
							GetApi().setChosenDate(value);
							startHandleActions();
						}
					}
				}, (int)date[0], (int)date[1] - 1, (int)date[2]);
				// RemoveDialogListener drops the managed dialog when it closes, so the next
				// showDialog builds it again with fresh values.
				dialog.setOnDismissListener(new RemoveDialogListener(id));
				currentDialog = dialog;
				return dialog;
			}
			case TIME_DIALOG_ID:
			{
				int[] time = new int[3];
				if (m_nDateTimeItem == 0 || GetApi().getValueTime(m_nDateTimeItem, time) == null)
				{
					java.util.Calendar now = java.util.Calendar.getInstance();
					time[0] = now.get(java.util.Calendar.HOUR_OF_DAY);
					time[1] = now.get(java.util.Calendar.MINUTE);
				}
				final long item = m_nDateTimeItem;
				TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener()
				{
					@Override
					public void onTimeSet(TimePicker view, int hour, int minute)
					{
						// The picker has no seconds, so the engine gets 0; it runs in 24-hour
						// mode.
						int[] value = new int[] { hour, minute, 0 };
						if (item != 0)
							loadItems(GetApi().setValueTime(item, value));
						else
						{
							GetApi().setChosenTime(value);
							startHandleActions();
						}
					}
				}, time[0], time[1], true);
				dialog.setOnDismissListener(new RemoveDialogListener(id));
				currentDialog = dialog;
				return dialog;
			}
			case NFC_DISABLED_DIALOG_ID:
			case NFC_DISABLED_PUSH_DIALOG_ID:
				// Both NFC ids show the same dialog, which leads to the system's NFC settings.
				return createSettingsDialog(id, R.string.nfc_disabled, android.provider.Settings.ACTION_NFC_SETTINGS);
			case LOCATION_SERVICE_DISABLED_DIALOG_ID:
			case LOCATION_SERVICE_GPS_DISABLED_DIALOG_ID:
			case LOCATION_SERVICE_NEEDED_GPS_DISABLED_DIALOG_ID:
			case GEOMAP_LOCATION_SERVICE_DISABLED_DIALOG_ID:
				return createSettingsDialog(id, R.string.location_disabled, android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		}
		return super.onCreateDialog(id, bundle);
	}

	/** a managed dialog whose content changes is built anew each time it is shown */
	class RemoveDialogListener implements DialogInterface.OnDismissListener
	{
		final int id;

		RemoveDialogListener(int id)
		{
			this.id = id;
		}

		@Override
		public void onDismiss(DialogInterface dialog)
		{
			// Removing the managed dialog makes the next showDialog with this id call
			// onCreateDialog again.
			removeDialog(id);
			if (currentDialog == dialog)
				currentDialog = null;
			if (m_Task == null)
				checkTimersAndActionsToContinue(); // the actions held back while the dialog showed
		}
	}

	/**
	 * The message box an action asks for, with the engine's buttons: the first button is the
	 * positive one, the second the negative and the third the neutral one. The chosen index goes
	 * back to the engine, which then continues its actions.
	 */
	private Dialog createEngineMessageBox()
	{
		final MobileTogetherCoreAPI api = GetApi();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String title = api.getLastMessageBoxMessageTitle();
		builder.setTitle(title != null && !title.isEmpty() ? title : getString(MobileTogetherAppBase.GetInstance().GetResourceId_AppName()));
		builder.setMessage(api.getLastMessageBoxMessage());
		if (api.getLastMessageBoxMessageKind() == 1)
			builder.setIcon(android.R.drawable.ic_dialog_alert);
		// One to three buttons: a count of 0 gives a single OK button, and more than 3 are cut,
		// e.g. a count of 5 shows buttons 0, 1 and 2.
		int count = Math.max(1, Math.min(3, api.getLastMessageBoxButtonCount()));
		for (int i = 0; i < count; ++i)
		{
			// Copied for the listener, which reports the button's index in the engine's order, not
			// Android's which value.
			final int button = i;
			String text = api.getLastMessageBoxButtonCount() > 0 ? api.getLastMessageBoxButtonText(i) : getString(android.R.string.ok);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					onMessageBoxResult(button);
				}
			};
			if (i == 0)
				builder.setPositiveButton(text, listener);
			else if (i == 1)
				builder.setNegativeButton(text, listener);
			else
				builder.setNeutralButton(text, listener);
		}
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Cancelling, e.g. with the back button, sends the index the engine gives for the
				// back button.
				onMessageBoxResult(GetApi().getLastMessageBoxBackButton());
			}
		});
		AlertDialog dialog = builder.create();
		// A touch outside does not close the box, so only a button or back gives the engine its
		// answer.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnDismissListener(new RemoveDialogListener(MESSAGEBOXACTION_DIALOG_ID));
		currentDialog = dialog;
		return dialog;
	}

	private void onMessageBoxResult(int button)
	{
		GetApi().setMessageBoxResult(button);
		startHandleActions();
	}

	private Dialog createSettingsDialog(final int id, int messageId, final String settingsAction)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(MobileTogetherAppBase.GetInstance().GetResourceId_AppName());
		builder.setMessage(messageId);
		builder.setPositiveButton(R.string.menu_settings, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				startActivityOrTell(new Intent(settingsAction));
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		Dialog dialog = builder.create();
		dialog.setOnDismissListener(new RemoveDialogListener(id));
		return dialog;
	}

	boolean isDialogShowing()
	{
		return IsShowingDialog() || (currentDialog != null && currentDialog.isShowing());
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// building the page

	/**
	 * Builds the engine's current page anew; actions are the engine's result for the new page.
	 */
	void showPage(long[] actions)
	{
		// the activity that shows a page is the one in front
		s_m_oActiveInstance = this;
		// The reload timer is stopped while the page is rebuilt and started again at the end
		// unless the activity is paused.
		m_bUpdatingPage = true;
		stopReloadTimer();
		clearPage();
		MobileTogetherCoreAPI api = GetApi();
		int mainPages = api.getCurrentMainPageCount();
		// With more than one main page each becomes a tab whose content a TabFactory for its index
		// provides; the engine's focused page is switched to each in turn to read its title.
		if (mainPages > 1)
		{
			m_oTabHost = new MyTabHost(this, null);
			LinearLayout tabLayout = new LinearLayout(this);
			tabLayout.setOrientation(LinearLayout.VERTICAL);
			TabWidget tabs = new TabWidget(this);
			tabs.setId(android.R.id.tabs);
			FrameLayout content = new FrameLayout(this);
			content.setId(android.R.id.tabcontent);
			tabLayout.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			tabLayout.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
			m_oTabHost.addView(tabLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			m_oTabHost.setup();
			// The remembered tab is clamped to the tabs that exist, e.g. index 4 with 3 main pages
			// gives tab 2.
			int activeTab = Math.max(0, Math.min(activeTabIndex, mainPages - 1));
			for (int i = 0; i < mainPages; ++i)
			{
				api.setFocusedPage(i);
				String title = api.getName(api.getCurrentPageInstanceData());
				m_oTabHost.addTab(m_oTabHost.newTabSpec("tab" + i).setIndicator(title).setContent(new TabFactory(i, null)));
			}
						m_oTabHost.setCurrentTab(activeTab);
			// Focus ends on the tab shown, so getCurrentPageInstanceData below returns its page.
			api.setFocusedPage(activeTab);
			// A tab switch moves the engine's focused page and the page id with it.
			m_oTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
			{
				@Override
				public void onTabChanged(String tabId)
				{
					activeTabIndex = m_oTabHost.getCurrentTab();
					GetApi().setFocusedPage(activeTabIndex);
					m_nPageId = GetApi().getCurrentPageInstanceData();
					setTitle(GetApi().getName(m_nPageId));
				}
			});
			m_oRoot.addView(m_oTabHost, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		else
		{
			// A single page gets one scroll view, which m_oContentView keeps for scroll positions.
			m_oContentView = (ScrollView)buildPageView(api.getCurrentPageInstanceData());
			m_oRoot.addView(m_oContentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		m_nPageId = api.getCurrentPageInstanceData();
		String pageTitle = api.getName(m_nPageId);
		if (pageTitle != null && !pageTitle.isEmpty())
			setTitle(pageTitle);
		m_bUpdatingPage = false;
		// The menu is rebuilt because its items depend on the new page.
		myInvalidateOptionsMenu();
		if (!activityWasPaused)
			startReloadTimer();
		// Actions are applied only after the views exist, so refreshControls finds them.
		if (actions != null)
			loadItems(actions);
	}

	private void clearPage()
	{
		// Empties every registry tied to the old views, so no id maps to a removed view.
		if (m_oRoot != null)
			m_oRoot.removeAllViews();
		viewsById.clear();
		builtPages.clear();
		viewIds.clear();
		viewStates.clear();
		nestedLayouts.clear();
		m_oTabHost = null;
		m_oContentView = null;
		focusedView = null;
		editedField = null;
	}

	/** a scroll view with the controls of the page */
	ViewGroup buildPageView(long pageViewId)
	{
		ScrollView scroll = new ScrollView(this);
		// fillViewport stretches the content to the screen's height when it is shorter.
		scroll.setFillViewport(true);
		LinearLayout container = new LinearLayout(this);
		container.setOrientation(LinearLayout.VERTICAL);
		int padding = getDpToPx(8);
		container.setPadding(padding, padding, padding, padding);
		scroll.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addChildViews(pageViewId, container, null);
		return scroll;
	}

	/**
	 * Fills the container with the controls of the page: tables are laid out by their own
	 * OnDemandTableLayout, every other control gets its view.
	 */
	void addChildViews(long pageViewId, LinearLayout container, Object reserved)
	{
		// Old views are removed first, so the container can be filled again.
		container.removeAllViews();
		builtPages.add(pageViewId);
		MobileTogetherCoreAPI api = GetApi();
		long[] children = api.getChildren(pageViewId);
		if (children == null)
			return;
		for (long child : children)
		{
			View view;
			if (api.getDesignDataKind(child) == k_nKindTable)
			{
				OnDemandTableLayout table = new OnDemandTableLayout(this);
				registerView(table, child);
				container.addView(table);
				// measureTable may return a wrapper instead of the table; the table keeps its
				// registration under the control's id.
				view = table.measureTable(child, true);
				if (view != table)
				{
					// the table came back wrapped: the wrapper takes its place
					ViewGroup.LayoutParams params = view.getLayoutParams();
					// Only a table still in this container is swapped, and the wrapper is added
					// only when it has no parent yet.
					if (table.getParent() == container)
					{
						container.removeView(table);
						if (view.getParent() == null)
							container.addView(view, params);
					}
				}
				continue;
			}
			view = createViewForHandle(child, null);
			if (view == null)
				continue;
			// Vertical lines are 1 dp wide; horizontal dividers are as high as their line width in
			// dp, at least 1 px; all other views take the full width.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					view instanceof VerticalLineView ? getDpToPx(1) : ViewGroup.LayoutParams.MATCH_PARENT,
					view instanceof DividerView ? Math.max(1, getDpToPx(((DividerView)view).shape.lineWidth)) : ViewGroup.LayoutParams.WRAP_CONTENT);
			int[] margins = defaultPaddings;
			// The engine's margins are used when it has them; otherwise 4 dp above and below.
			if (api.getTopLevelControlMargin(child, margins))
				params.setMargins(margins[0], margins[1], margins[2], margins[3]);
			else
				params.setMargins(0, getDpToPx(4), 0, getDpToPx(4));
			container.addView(view, params);
		}
	}

	void registerView(View view, long id)
	{
		viewsById.put(id, view);
		viewIds.put(view, id);
	}

	void unregisterView(View view, Long id)
	{
		// The id is removed only while it still maps to this view, so a newer view under the same
		// id stays registered.
		if (id != null && viewsById.get(id) == view)
			viewsById.remove(id);
		viewIds.remove(view);
		if (view instanceof EditTextField)
			((EditTextField)view).detach();
	}

	/**
	 * Creates the view of a control. A label inside a table is drawn by the table and gets no
	 * view, and neither do row groups and scroll areas; null is returned for them.
	 */
	View createViewForHandle(long handle, OnDemandTableLayout parent)
	{
		final MobileTogetherCoreAPI api = GetApi();
		final long id = handle;
		int kind = api.getDesignDataKind(handle);
		View view;
		switch (kind)
		{
			case k_nKindLabel:
			{
				String text = api.getValueText(handle);
				// A table label without links becomes a cell that the table draws; its style,
				// colours and a 4 dp padding are copied into the cell.
				if (parent != null && api.getLabelLinkCount(handle, text, false) == 0)
				{
					ControlDesignData cell = parent.setCellText(handle, text != null ? text : "");
					cell.bold = api.getStyleValueBool(handle, k_nStyleBold);
					cell.italic = api.getStyleValueBool(handle, k_nStyleItalic);
					cell.underline = api.getStyleValueBool(handle, k_nStyleUnderline);
					cell.multiline = api.getStyleValueBool(handle, k_nStyleMultiline);
					// The cell is enabled only when the engine reports no discarded entries.
					cell.enabled = !api.hasDiscardedEntries(handle);
					cell.styleIndex = findTextSizeIndex(getTextSizeOf(handle));
					// Colours are set only when the engine has them; otherwise the cell keeps its
					// own.
					if (api.getHasStyleValueColor(handle, k_nStyleTextColor, colorScratch))
						cell.textColor = GetColorFromRGB(colorScratch);
					if (api.getHasStyleValueColor(handle, k_nStyleBackgroundColor, colorScratch))
						cell.backgroundColor = GetColorFromRGB(colorScratch);
					cell.visible = api.getStyleValueBool(handle, k_nStyleVisible);
					cell.paddingRect.set(getDpToPx(4), getDpToPx(4), getDpToPx(4), getDpToPx(4));
					return null;
				}
				LabelView label = new LabelView(this);
				applyLabel(label, handle, text);
				view = label;
				break;
			}
			case k_nKindEdit:
			{
				EditTextField edit = new EditTextField(this, handle, false, 0);
				edit.bind(handle);
				view = edit;
				break;
			}
			case k_nKindButton:
			{
				IconButton button = new IconButton(this);
				button.setAllCaps(false);
				button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onButtonPressed(id);
					}
				});
				view = button;
				break;
			}
			case k_nKindCombo:
			case k_nKindMultiCombo:
			{
				ListSpinner spinner = new ListSpinner(this, false, false, 0, kind == k_nKindMultiCombo, handle);
				registerView(spinner, handle);
				view = spinner;
				break;
			}
			case k_nKindCheckBox:
			case k_nKindRadioButton:
			{
				final ChoiceItemView choice = new ChoiceItemView(this, kind == k_nKindCheckBox);
				final boolean isCheckBox = kind == k_nKindCheckBox;
				choice.setMinHeight(getButtonMinHeight());
				choice.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The engine learns the control first; the view changes at once, and the
						// engine hears of the click when the queue runs.
						queueItemEvent(id);
						if (isCheckBox)
						{
							choice.toggle();
							eventQueue.addCheckBoxClick();
						}
						else
						{
							choice.setChecked(true);
							eventQueue.addRadioButtonClick();
						}
						processEvents();
					}
				});
				view = choice;
				break;
			}
			case k_nKindSwitch:
			{
				Switch toggle = new Switch(this);
				toggle.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						queueItemEvent(id);
						eventQueue.addSwitchClick();
						processEvents();
					}
				});
				view = toggle;
				break;
			}
			case k_nKindDate:
			case k_nKindTime:
			{
				final boolean isDate = kind == k_nKindDate;
				TextView field = new TextView(this);
				// The field borrows a plain TextView's default background.
				field.setBackground(new TextView(this).getBackground());
				field.setMinHeight(getButtonMinHeight());
				field.setGravity(Gravity.CENTER_VERTICAL);
				field.setClickable(true);
				field.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						queueItemEvent(id);
						if (isDate)
							eventQueue.addDateClick();
						else
							eventQueue.addTimeClick();
						processEvents();
					}
				});
				view = field;
				break;
			}
			case k_nKindSlider:
			{
				SeekBar slider = new SeekBar(this);
				slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
						// Only the end of a drag is sent, with the final progress.
						queueItemEvent(id);
						eventQueue.addSeekBarProgress(seekBar.getProgress());
						processEvents();
					}
				});
				view = slider;
				break;
			}
			case k_nKindImage:
			case k_nKindChart:
			{
				final SizedImageView image = new SizedImageView(this);
				image.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
				image.setAdjustViewBounds(true);
				image.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						queueItemEvent(id);
						eventQueue.addControlClick(false);
						processEvents();
					}
				});
				view = image;
				break;
			}
			case k_nKindRichText:
			{
				MyRichTextView richText = new MyRichTextView(this);
				view = richText;
				break;
			}
			case k_nKindHorizontalLine:
			{
				DividerView line = new DividerView(this);
				// Widths below 1 become 1.
				line.shape.lineWidth = Math.max(1, api.getLineStyle(handle));
				view = line;
				break;
			}
			case k_nKindVerticalLine:
			{
				VerticalLineView line = new VerticalLineView(this);
				// The engine's line style goes into borderType here, at least 1.
				line.shape.borderType = Math.max(1, api.getLineStyle(handle));
				view = line;
				break;
			}
			case k_nKindVideo:
			{
				view = new VideoPlayerView(this, handle);
				break;
			}
			default:
				// Pages, tables, row groups, scroll areas and every other kind without a case get
				// no view.
				return null;
		}
		// Each view made here is registered and shows its first value.
		registerView(view, handle);
		applyValue(view, handle);
		return view;
	}

	/** the text size of a control in sp, the base size when it has none */
	private float getTextSizeOf(long id)
	{
		// A size of 0 or less means none was set and gives the 16 sp base size.
		int size = GetApi().getTextSize(id);
		return size > 0 ? size : getBaseTextSize();
	}

	private void applyLabel(TextView label, long id, String text)
	{
		MobileTogetherCoreAPI api = GetApi();
		if (text == null)
			text = "";
		int links = api.getLabelLinkCount(id, text, false);
		if (links > 0)
		{
			SpannableString spannable = new SpannableString(text);
			for (int i = 0; i < links; ++i)
			{
				// Link bounds are clamped to the text, and empty or reversed ranges get no span;
				// e.g. begin -2 and end 50 on a 10-character text span 0 to 10.
				int begin = Math.max(0, api.getLabelLinkBeginOrEnd(i, false));
				int end = Math.min(text.length(), api.getLabelLinkBeginOrEnd(i, true));
				if (begin < end)
					spannable.setSpan(new URLSpan(api.getLabelLinkUrl(i)), begin, end, 0);
			}
			label.setText(spannable);
			// LinkMovementMethod makes the spans react to taps.
			label.setMovementMethod(LinkMovementMethod.getInstance());
		}
		else
			label.setText(text);
		label.setTextSize(getTextSizeOf(id));
		label.setTypeface(Typeface.DEFAULT, (api.getStyleValueBool(id, k_nStyleBold) ? Typeface.BOLD : 0) | (api.getStyleValueBool(id, k_nStyleItalic) ? Typeface.ITALIC : 0));
		// Multiline labels have no line limit; other labels keep one line ending in an ellipsis.
		applyLineLimit(label, api.getStyleValueBool(id, k_nStyleMultiline) ? 0 : 1, !api.getStyleValueBool(id, k_nStyleMultiline));
		label.setTextColor(api.getHasStyleValueColor(id, k_nStyleTextColor, colorScratch) ? GetColorFromRGB(colorScratch) : s_m_LabelTextColor);
	}

	/**
	 * Shows the engine's value and style of a control in its view.
	 */
	void applyValue(View view, long id)
	{
		MobileTogetherCoreAPI api = GetApi();
		// The previous flag comes back in finally, so nested calls keep it set until the outermost
		// call ends.
		boolean wasUpdating = inUpdateValue;
		inUpdateValue = true;
		try
		{
			String placeholder = api.getHasStyleValueText(id, k_nStylePlaceholder);
			if (view instanceof EditTextField)
			{
				EditTextField edit = (EditTextField)view;
				String value = api.getValueText(id);
				// Text is set only when it differs, so an unchanged field keeps its cursor and
				// selection.
				if (!edit.getText().toString().equals(value))
					edit.setText(value);
				edit.setHint(placeholder != null ? placeholder : "");
				edit.setTextSize(getTextSizeOf(id));
			}
			else if (view instanceof ListSpinner)
			{
				ListSpinner spinner = (ListSpinner)view;
				// In dialog mode the selected items, joined with ", ", show as the placeholder;
				// with none the style's placeholder shows.
				if (spinner.dialogMode)
				{
					ArrayList<CharSequence> selected = api.getValueMultiSelectComboList(id);
					String text = selected == null || selected.isEmpty() ? (placeholder != null ? placeholder : "") : android.text.TextUtils.join(", ", selected);
					spinner.setPlaceholder(text);
					spinner.refreshAdapter();
				}
				else
				{
					spinner.refreshList(id);
					String value = api.getValueText(id);
					ArrayList<CharSequence> items = api.getVisibleComboBoxEntryValueList(id);
					int position = items == null ? -1 : items.indexOf(value);
					if (position >= 0)
					{
						// selectedText is set before setSelection, so the listener sees its own
						// value and does not send it back.
						if (spinner.getOnItemSelectedListener() instanceof ItemSelectedListener)
							((ItemSelectedListener)spinner.getOnItemSelectedListener()).selectedText = value;
						spinner.setSelection(position);
					}
				}
			}
			else if (view instanceof IconButton)
			{
				IconButton button = (IconButton)view;
				button.setText(api.getValueText(id));
				button.setTextSize(getTextSizeOf(id));
				int image = api.getButtonImage(id);
				// Image 3 shows an arrow at the right; 1 and 2 show the engine's image as icon, 2
				// passing true to setIconBitmap.
				if (image == 3)
					button.setCompoundDrawables(null, null, new ButtonArrowDrawable(button), null);
				else if ((image == 1 || image == 2) && api.hasChartOrImage(id))
				{
					byte[] data = api.getChartOrImage(id);
					Bitmap bitmap = data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
					if (bitmap != null)
						button.setIconBitmap(bitmap, image == 2);
				}
				button.applyStyle(id, false);
			}
			else if (view instanceof ChoiceItemView)
			{
				ChoiceItemView choice = (ChoiceItemView)view;
				choice.setText(api.getName(id));
				choice.setChecked(api.getValueBool(id));
			}
			else if (view instanceof Switch)
			{
				Switch toggle = (Switch)view;
				toggle.setText(api.getName(id));
				toggle.setChecked(api.getValueBool(id));
			}
			else if (view instanceof SeekBar)
			{
				SeekBar slider = (SeekBar)view;
				// The maximum comes from the style, 100 when it has none.
				slider.setMax(api.getHasStyleValueLong(id, k_nStyleMaxValue, longScratch) ? (int)longScratch[0] : 100);
				slider.setProgress((int)api.getValueLong(id));
			}
			else if (view instanceof SizedImageView)
			{
				SizedImageView image = (SizedImageView)view;
				// The image is fitted to the screen's width.
				Pair result = decodeImage(image, findSectionParent(image.getParent()), id, true, getResources().getDisplayMetrics().widthPixels);
				Pair bitmap = (Pair)result.second;
				applyImage(image, (Bitmap)bitmap.first, (Drawable)bitmap.second, id);
				image.needsImage = false;
			}
			else if (view instanceof MyRichTextView)
			{
				MyRichTextView richText = (MyRichTextView)view;
				richText.setContent(api.getValueRichTextHtml(id));
				richText.setHint(placeholder != null ? placeholder : "");
			}
			else if (view instanceof LabelView)
				applyLabel((LabelView)view, id, api.getValueText(id));
			else if (view instanceof TextView && !(view instanceof LoadingTextView))
			{
				// date and time fields
				TextView field = (TextView)view;
				// The plain TextViews left are date and time fields; they show the engine's text,
				// or the placeholder when it is empty.
				String value = api.getDesignDataKind(id) == k_nKindDate ? api.getValueDate(id, new long[3]) : api.getValueTime(id, new int[3]);
				field.setText(value != null && !value.isEmpty() ? value : (placeholder != null ? placeholder : ""));
			}
			// Buttons keep their own background.
			if (api.getHasStyleValueColor(id, k_nStyleBackgroundColor, colorScratch) && !(view instanceof IconButton))
				view.setBackgroundColor(GetColorFromRGB(colorScratch));
			// Enabled unless the engine has an enabled style and it is false.
			view.setEnabled(!api.getHasStyleValueBool(id, k_nStyleEnabled, boolScratch) || boolScratch[0]);
			view.setVisibility(api.getStyleValueBool(id, k_nStyleVisible) ? View.VISIBLE : View.GONE);
		}
		finally
		{
			inUpdateValue = wasUpdating;
		}
	}

	/**
	 * Reads the image of a control: the result's second part holds the bitmap, or a tiled
	 * drawable for an image too large for one bitmap. With fitWidth the bitmap is scaled down to
	 * the given width.
	 */
	Pair decodeImage(View view, OnDemandTableLayout table, long cellKey, boolean fitWidth, int width)
	{
		Bitmap bitmap = null;
		Drawable drawable = null;
		byte[] data = GetApi().hasChartOrImage(cellKey) ? GetApi().getChartOrImage(cellKey) : null;
		if (data != null && data.length > 0)
		{
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			// A first pass reads only the size; an image wider or higher than 4096 is tiled
			// instead of decoded whole.
			BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
			if (bounds.outWidth > getMaxTextureSize() || bounds.outHeight > getMaxTextureSize())
				drawable = decodeTiledImage(this, data);
			else
			{
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				// Scaling keeps the aspect ratio, e.g. 2000×1000 at width 800 gives 800×400; the
				// height is at least 1.
				if (bitmap != null && fitWidth && width > 0 && bitmap.getWidth() > width)
					bitmap = Bitmap.createScaledBitmap(bitmap, width, Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()), true);
			}
		}
		// The first part is the view passed in, the second a pair of bitmap and drawable of which
		// at most one is non-null.
		return Pair.create(view, Pair.create(bitmap, drawable));
	}

	void applyImage(SizedImageView view, Bitmap bitmap, Drawable drawable, long cellKey)
	{
		// The size hints follow the image shown; with neither a bitmap nor a drawable the view
		// keeps what it had.
		if (bitmap != null)
		{
			view.setImageBitmap(bitmap);
			view.widthHint = bitmap.getWidth();
			view.heightHint = bitmap.getHeight();
		}
		else if (drawable != null)
		{
			view.setImageDrawable(drawable);
			view.widthHint = drawable.getIntrinsicWidth();
			view.heightHint = drawable.getIntrinsicHeight();
		}
		view.setContentDescription(GetApi().getName(cellKey));
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// what the tables ask of the activity

	View.OnTouchListener getTouchListener()
	{
		// Records the touch point on tables, so a following click or long click can find the cell
		// under it; returning false lets normal click handling go on.
		return new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (v instanceof OnDemandTableLayout)
				{
					((OnDemandTableLayout)v).touchX = (int)event.getX();
					((OnDemandTableLayout)v).touchY = (int)event.getY();
				}
				return false;
			}
		};
	}

	View.OnClickListener getClickListener()
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((OnDemandTableLayout)v).performClickAt(true);
			}
		};
	}

	View.OnLongClickListener getLongClickListener()
	{
		return new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				// The long click counts as handled only when the table says so.
				return ((OnDemandTableLayout)v).performClickAt(false);
			}
		};
	}

	/**
	 * Margins and background of a table's frame.
	 */
	void applyFrameStyle(ViewGroup target, long tableId, int[] margins)
	{
		// margins is filled by the engine, or else with 0 left and right and 4 dp top and bottom.
		if (!GetApi().getTopLevelControlMargin(tableId, margins))
		{
			margins[0] = margins[2] = 0;
			margins[1] = margins[3] = getDpToPx(4);
		}
		if (GetApi().getHasStyleValueColor(tableId, k_nStyleBackgroundColor, colorScratch))
			target.setBackgroundColor(GetColorFromRGB(colorScratch));
	}

	/**
	 * The table's size follows its content: inside another table it gets its content size, in a
	 * page it takes the whole width. Without a layout (ref null) it takes no room.
	 */
	void applyLayoutParams(OnDemandTableLayout table, long id, OnDemandTableLayout ref)
	{
		// Inside an absolute layout the table takes its content's size, a negative size becoming
		// 0.
		ViewGroup.LayoutParams params = table.getLayoutParams();
		if (params instanceof android.widget.AbsoluteLayout.LayoutParams)
		{
			params.width = Math.max(0, table.contentWidth);
			params.height = Math.max(0, table.contentHeight);
			table.setLayoutParams(params);
		}
		else if (ref == null)
			table.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		else
			table.requestLayout();
	}

	/**
	 * Style change 11 sets the control's own text size again, before an auto-fit shrinks it.
	 */
	void applyStyleChanger(View view, OnDemandTableLayout table, long id, int kind)
	{
		// A null view in a table means a drawn cell, whose size entry in the table is set instead.
		if (kind != 11)
			return;
		float size = getTextSizeOf(id);
		if (view instanceof TextView)
			((TextView)view).setTextSize(size);
		else if (view instanceof ListSpinner)
		{
			MultiSelectAdapter adapter = (MultiSelectAdapter)((ListSpinner)view).getAdapter();
			if (adapter != null)
				adapter.setTextSize(size);
		}
		else if (view == null && table != null)
			table.setTextSizeIndex(id, findTextSizeIndex(size));
	}

	/** moves the views of a table that lie below shiftY down by amount */
	void shiftViewsBelow(OnDemandTableLayout table, int shiftY, float amount)
	{
		// Only children placed by AbsoluteLayout params move; amount is cut to an int, e.g. 12.7
		// moves by 12.
		for (int i = 0; i < table.getChildCount(); ++i)
		{
			View child = table.getChildAt(i);
			if (child.getLayoutParams() instanceof android.widget.AbsoluteLayout.LayoutParams)
			{
				android.widget.AbsoluteLayout.LayoutParams params = (android.widget.AbsoluteLayout.LayoutParams)child.getLayoutParams();
				if (params.y >= shiftY)
				{
					params.y += (int)amount;
					child.setLayoutParams(params);
				}
			}
		}
	}

	/**
	 * Called by the engine while it lays out a table: measures the control rowData[0] at the
	 * width rowData[1] and returns its width and height in rowData[2] and rowData[3].
	 */
	boolean GetSizeForConstrainedWidth(long[] rowData)
	{
		// The array needs four slots; with fewer nothing is measured.
		if (rowData == null || rowData.length < 4)
			return false;
		View view = viewsById.get(rowData[0]);
		if (view != null)
		{
			// The width is fixed exactly and the height left open, so the measured height is what
			// the control needs at that width.
			view.measure(View.MeasureSpec.makeMeasureSpec((int)rowData[1], View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			rowData[2] = view.getMeasuredWidth();
			rowData[3] = view.getMeasuredHeight();
			return true;
		}
		// A control without a view may be a cell of the table being laid out, which measures it
		// itself.
		if (m_CurrentCalculatingAbsoluteLayout != null && m_CurrentCalculatingAbsoluteLayout.getCell(rowData[0]) != null)
		{
			m_CurrentCalculatingAbsoluteLayout.measureCellBounds(rowData[0], rowData[1], rowData);
			return true;
		}
		return false;
	}

	/** the scroll container of a table with rows loaded on demand */
	FixedHeightScrollView findVideoContainer(long tableId)
	{
		View table = viewsById.get(tableId);
		return table instanceof OnDemandTableLayout ? ((OnDemandTableLayout)table).getScrollContainer() : null;
	}

	ScrollView currentContentView()
	{
		// With tabs, the content of the current tab when it is a scroll view.
		if (m_oTabHost != null)
			return m_oTabHost.getCurrentView() instanceof ScrollView ? (ScrollView)m_oTabHost.getCurrentView() : null;
		return m_oContentView;
	}

	/** the page, which is no table, so tables are never treated as the page's root */
	long getRootHandle()
	{
		return m_nPageId;
	}

	float getBaseTextSize()
	{
		return 16f;
	}

	int getButtonMinHeight()
	{
		return getDpToPx(48);
	}

	int getDefaultTextSizeIndex()
	{
		return findTextSizeIndex(getBaseTextSize());
	}

	int findTextSizeIndex(float sizeSp)
	{
		// Rounds and clamps to 1 to 100, e.g. 0.3 sp gives 1 and 150 sp gives 100.
		return Math.max(1, Math.min(textStyleTable.length - 1, Math.round(sizeSp)));
	}

	/** scrolls to the control the engine activates once the page is laid out */
	void layoutWhenReady()
	{
		// Posted, so it runs after the views are laid out and the rectangle is known.
		m_oRoot.post(new Runnable()
		{
			@Override
			public void run()
			{
				View view = viewsById.get(activeViewId);
				if (view != null)
				{
					view.requestFocus();
					Rect rect = new Rect();
					view.getDrawingRect(rect);
					view.requestRectangleOnScreen(rect);
				}
				activeViewId = 0;
			}
		});
	}

	/** scrolls the listed scroll containers to their bottom or top */
	void restoreScrollPositions()
	{
		m_oRoot.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Scroll views and fixed-height scroll views under the flagged ids scroll fully;
				// other views are skipped.
				for (int i = 0; i < scrollToBottomFlags.size(); ++i)
				{
					View view = viewsById.get(scrollToBottomFlags.keyAt(i));
					if (view instanceof ScrollView)
						((ScrollView)view).fullScroll(scrollToBottomFlags.valueAt(i) ? View.FOCUS_DOWN : View.FOCUS_UP);
					else if (view instanceof FixedHeightScrollView)
						((FixedHeightScrollView)view).fullScroll(scrollToBottomFlags.valueAt(i) ? View.FOCUS_DOWN : View.FOCUS_UP);
				}
				scrollToBottomFlags.clear();
			}
		});
	}

	void hideSoftInputOnLayout()
	{
		m_oRoot.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Posted, so the keyboard hides after the layout pass.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null)
					imm.hideSoftInputFromWindow(m_oRoot.getWindowToken(), 0);
			}
		});
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// results of the engine

	/**
	 * Applies a result array of the engine: refreshes the changed controls and does the action it
	 * names.
	 */
	void loadItems(long[] result)
	{
		// Nothing happens for null or empty results or while finishing.
		if (result == null || result.length == 0 || isFinishing())
			return;
		int action = (int)result[0];
		long argument = result.length > 1 ? result[1] : 0;
		// Changed ids start at index 2 unless rows were added.
		int firstChanged = 2;
		if (action == k_nResultAddRows)
		{
			// For added rows index 2 holds the count and the new cell ids follow from index 3;
			// e.g. {12, table, 2, a, b, c} adds a and b, then refreshes c.
			int count = result.length > 2 ? (int)result[2] : 0;
			View table = viewsById.get(argument);
			if (table instanceof OnDemandTableLayout && count > 0)
			{
				OnDemandTableLayout layout = (OnDemandTableLayout)table;
				layout.addChildren(this, result[3], result, 3, 3 + count);
				layout.remeasure();
			}
			firstChanged = 3 + count;
		}
		// Controls are refreshed before the action runs.
		refreshControls(result, firstChanged);
		switch (action)
		{
			case k_nResultHandleActions:
				startHandleActions();
				break;
			case k_nResultNextPage:
				// Scroll and tab of the current page are pushed, so a later back can restore them.
				pushPageState();
				onExecuteAsyncTask(new ProgressTask(this, ProgressTask.TaskAction.k_nGetNextPage, true, GetApi().getLoadingToppageMessage(), argument));
				break;
			case k_nResultNextPageViaSubmit:
				pushPageState();
				onExecuteAsyncTask(new ProgressTask(this, ProgressTask.TaskAction.k_nGetNextPageViaSend, true, GetApi().getLoadingToppageMessage()));
				break;
			case k_nResultSubPage:
				onExecuteAsyncTask(new ProgressTask(this, ProgressTask.TaskAction.k_nGetNextSubnavigationPageInstanceData, true, GetApi().getLoadingSubpageMessage(), argument));
				break;
			case k_nResultCloseSubPage:
				onExecuteAsyncTask(new ProgressTask(this, ProgressTask.TaskAction.k_nCloseSubpage, true, GetApi().getClosingSubpageMessage()));
				break;
			case k_nResultMessageBox:
				showDialog(MESSAGEBOXACTION_DIALOG_ID);
				break;
			case k_nResultSubmitAndExit:
				onExecuteAsyncTask(new ProgressTask(this, ProgressTask.TaskAction.k_nSubmitAndExitWorkflow, true, getString(R.string.mobcore_SendInfosetToEmbeddedServerDlgMsg)));
				break;
			case k_nResultSaveAndExit:
				onExecuteAsyncTask(new ProgressTask(this, ProgressTask.TaskAction.k_nSaveAndExitWorkflow, true, getString(R.string.mobcore_SendInfosetToEmbeddedServerDlgMsg)));
				break;
			case k_nResultEndWorkflow:
				// The workflow ends before every sub page and this activity close.
				EndWorkflow();
				finishAllSubActivities();
				finish();
				break;
			case k_nResultLeave:
				finishAllSubActivities();
				finish();
				break;
			case k_nResultError:
				showLastErrorMessageBox();
				break;
			case k_nResultReloadPage:
				showPage(null);
				break;
			default:
				// Every other action, refresh included, goes to runDeviceAction with the argument
				// and the third entry as target; actions without a case there do nothing more.
				runDeviceAction(action, argument, result.length > 2 ? result[2] : 0);
				break;
		}
	}

	void handleActionResult(long[] result)
	{
		loadItems(result);
	}

	/** lets the engine go on with its actions in a task */
	private void startHandleActions()
	{
		// A busy activity only remembers the request.
		if (m_Task != null || isDialogShowing())
		{
			continueActionHandling = true;
			return;
		}
		onExecuteAsyncTask(new ProgressTask(this, ProgressTask.TaskAction.k_nHandleActions));
	}

	private final ArrayList<Long> m_arrDeferredRefresh = new ArrayList<Long>();

	/**
	 * Shows the new values of the listed controls. A changed table or a control that is not on
	 * the page means the page has a new structure, and it is built anew. The field being edited
	 * keeps its text until the edit ends.
	 */
	private void refreshControls(long[] result, int first)
	{
		for (int i = first; i < result.length; ++i)
		{
			long id = result[i];
			View view = viewsById.get(id);
			if (view == null)
			{
				// No view: the id may be a drawn table cell, which is updated in place.
				OnDemandTableLayout table = findTableOfCell(id);
				if (table != null)
				{
					refreshCell(table, id);
					continue;
				}
				// With tabs, a control on a tab not yet built is skipped; any other unknown
				// control rebuilds the whole page and ends the loop.
				if (m_oTabHost != null && !builtPages.contains(pageOf(id)))
					continue; // on a tab not shown yet: it reads its values when it is built
				showPage(null);
				return;
			}
			// A changed table rebuilds the whole page.
			if (view instanceof OnDemandTableLayout)
			{
				showPage(null);
				return;
			}
			// The focused field the user is editing is put aside for refreshIfNeeded.
			if (view instanceof EditTextField && view.hasFocus() && view == editedField)
			{
				m_arrDeferredRefresh.add(id);
				continue;
			}
			// Loading texts only follow the visible style.
			if (view instanceof LoadingTextView)
			{
				view.setVisibility(GetApi().getStyleValueBool(id, k_nStyleVisible) ? View.VISIBLE : View.GONE);
				continue;
			}
			applyValue(view, id);
			// A view that is hidden or lies directly in a table may change the table's size, so
			// the table is measured again.
			if (view.getVisibility() == View.GONE || view.getParent() instanceof OnDemandTableLayout)
			{
				OnDemandTableLayout table = findSectionParent(view.getParent());
				if (table != null)
					table.remeasure();
			}
		}
	}

	private long pageOf(long id)
	{
		// Climbs the engine's parents until one has parent 0; that topmost id is the page.
		for (long parent = GetApi().getParent(id); parent != 0; parent = GetApi().getParent(id))
			id = parent;
		return id;
	}

	private OnDemandTableLayout findTableOfCell(long id)
	{
		// The nearest ancestor table holding a cell for the id owns it.
		long parent = GetApi().getParent(id);
		while (parent != 0)
		{
			View view = viewsById.get(parent);
			if (view instanceof OnDemandTableLayout && ((OnDemandTableLayout)view).getCell(id) != null)
				return (OnDemandTableLayout)view;
			parent = GetApi().getParent(parent);
		}
		return null;
	}

	private void refreshCell(OnDemandTableLayout table, long id)
	{
		// Only text and visibility of a cell are refreshed.
		ControlDesignData cell = table.getCell(id);
		String text = GetApi().getValueText(id);
		cell.text = text != null ? text : "";
		cell.visible = GetApi().getStyleValueBool(id, k_nStyleVisible);
		table.remeasure();
		table.invalidate();
	}

	/** refreshes what was held back while the user edited a field */
	void refreshIfNeeded()
	{
		// Waits while the edited field still has focus.
		if (m_arrDeferredRefresh.isEmpty() || (editedField != null && editedField.hasFocus()))
			return;
		// Ids start at index 2, the shape of a result array, so refreshControls reads them like
		// one.
		long[] ids = new long[m_arrDeferredRefresh.size() + 2];
		for (int i = 0; i < m_arrDeferredRefresh.size(); ++i)
			ids[i + 2] = m_arrDeferredRefresh.get(i);
		m_arrDeferredRefresh.clear();
		refreshControls(ids, 2);
	}

	/** shows the values of all controls of the page again */
	void refreshDisplay()
	{
		// Tables, loading texts, plus/minus buttons and scroll containers are skipped.
		for (int i = 0; i < viewsById.size(); ++i)
		{
			View view = viewsById.valueAt(i);
			if (!(view instanceof OnDemandTableLayout) && !(view instanceof LoadingTextView) && !(view instanceof PlusMinusButton)
					&& !(view instanceof FixedHeightScrollView))
				applyValue(view, viewsById.keyAt(i));
		}
	}

	void refreshDesignControls()
	{
		// an audio recording has reached its size or time limit
		m_bRecordingAudio = false;
		eventQueue.addAudioRecordingCompleted();
		processEvents();
	}

	boolean isUpdatingPage()
	{
		return m_bUpdatingPage;
	}

	boolean isBusy()
	{
		return m_Task != null;
	}

	private boolean m_bResultPending = false;

	/** another activity is to deliver a result that the engine waits for */
	boolean hasPendingResult()
	{
		return m_bResultPending;
	}

	boolean isLockedForPending()
	{
		// True while a task runs or another activity's result is awaited.
		return m_Task != null || m_bResultPending;
	}

	/** the reload timer waits while a control's action runs */
	void cancelPendingRequests()
	{
		stopReloadTimer();
	}

	/** a focused field gives up its focus, so its value is sent before the action runs */
	void resetFocusHolder(View holder)
	{
		// Without a holder, the focused view of the window loses its focus.
		View focus = holder != null ? holder : getCurrentFocus();
		if (focus != null)
			focus.clearFocus();
		focusHolder = null;
	}

	void saveFocusState()
	{
		focusedView = getCurrentFocus();
	}

	private boolean m_bMoveToNext = false;

	void saveFocusState(boolean noKeyboardCtrl, EditTextField field, boolean moveToNext)
	{
		focusedView = field;
		focusHolder = field;
		m_bMoveToNext = moveToNext;
		// The keyboard hides only when the caller allows it and focus does not move on.
		if (!noKeyboardCtrl && !moveToNext)
		{
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// events of the controls

	/** the engine learns which control an event is for before the event is processed */
	private void queueItemEvent(long id)
	{
		// The first argument is 1 here; video events pass a time stamp instead.
		GetApi().saveInstanceDataInfo(1, id);
	}

	/**
	 * Runs on the main looper, so posted polls and delays run where the views live.
	 */
	private final Handler m_oEventHandler = new Handler(Looper.getMainLooper());
	private final Runnable m_oEventPoller = new Runnable()
	{
		@Override
		public void run()
		{
			processEvents();
		}
	};

	/**
	 * Processes the queued events; while a task runs, they wait and are looked at again after
	 * the queue's poll delay.
	 */
	void processEvents()
	{
		// A waiting poll is removed first, so at most one waits.
		m_oEventHandler.removeCallbacks(m_oEventPoller);
		while (!eventQueue.isEmpty() && !isFinishing())
		{
			// While busy the loop stops and retries after the queue's delay; each processed event
			// may start a task, which the next round sees.
			if (m_Task != null || isDialogShowing())
			{
				m_oEventHandler.postDelayed(m_oEventPoller, eventQueue.pollDelayMs);
				return;
			}
			eventQueue.processNext(this);
		}
	}

	void onButtonPressed(long id)
	{
		// Ignored while a task runs or a result is awaited.
		if (isLockedForPending())
			return;
		resetFocusHolder(getCurrentFocus());
		cancelPendingRequests();
		loadItems(GetApi().onDesignControlButtonPressed(id, true));
	}

	/** the "+" or "-" button of a repeating row */
	void onRepeatingRowButton(long key, boolean append)
	{
		// A key of 0 names no row and is ignored.
		if (isLockedForPending() || key == 0)
			return;
		resetFocusHolder(getCurrentFocus());
		if (append)
			loadItems(GetApi().appendRepeatingElement(key, new long[1]));
		else
			loadItems(GetApi().deleteRepeatingElement(key));
	}

	void onCheckBoxClicked(long itemId, View view)
	{
		if (view instanceof android.widget.Checkable)
			loadItems(GetApi().setValueBool(itemId, ((android.widget.Checkable)view).isChecked()));
	}

	void onRadioButtonClicked(long itemId, View view)
	{
		loadItems(GetApi().setValueBool(itemId, true));
	}

	void onToggleClicked(long itemId, View view)
	{
		if (view instanceof android.widget.Checkable)
			loadItems(GetApi().setValueBool(itemId, ((android.widget.Checkable)view).isChecked()));
	}

	void onDateClicked(View view)
	{
		// A view without a registered id opens the dialog for a free pick.
		Long id = view != null ? viewIds.getViewId(view) : null;
		m_nDateTimeItem = id != null ? id : 0;
		showDialog(DATE_DIALOG_ID);
	}

	void onTimeClicked(View view)
	{
		Long id = view != null ? viewIds.getViewId(view) : null;
		m_nDateTimeItem = id != null ? id : 0;
		showDialog(TIME_DIALOG_ID);
	}

	/** a slider was moved to progress */
	void onSliderMoved(long itemId, View view, int progress)
	{
		loadItems(GetApi().setValueLong(itemId, progress));
	}

	void onControlClicked(long itemId, boolean wasHandled)
	{
		// A click already handled elsewhere is not sent again.
		if (wasHandled)
			return;
		// the engine answers a tap on a full-screen image with the image to show
		if (GetApi().getHasAnyControlAction(itemId, true)
				|| GetApi().getDesignDataKind(itemId) == k_nKindImage && GetApi().getStyleValueBool(itemId, k_nStyleImageFullScreen))
			loadItems(GetApi().onDesignControlButtonPressed(itemId, true));
	}

	/** the refresh button of the page */
	void onRefreshButton()
	{
		loadItems(GetApi().onPageRefreshButtonPressed());
	}

	/** the submit button of the page */
	void onSubmitButton()
	{
		loadItems(GetApi().onSubmitButtonPressed());
	}

	/** the back button */
	void onBackButton(boolean isBlocking)
	{
		// A reload after back means the engine went back a page, so the stored tab and scroll are
		// popped before the page is rebuilt.
		long[] result = GetApi().onBackButtonPressed(isBlocking);
		if (result != null && result.length > 0 && result[0] == k_nResultReloadPage)
			popPageState();
		loadItems(result);
	}

	ListSpinner.SelectionListener getResultListener()
	{
		return new ListSpinner.SelectionListener()
		{
			@Override
			public void onSelected(ListSpinner spinner, String[] selection)
			{
				long entryId = viewIds.getEntryId(spinner);
				if (entryId != 0)
					loadItems(GetApi().setValueMultiSelectCombo(entryId, selection != null ? selection : new String[0]));
			}

			@Override
			public void onCancelled()
			{
			}
		};
	}

	AdapterView.OnItemSelectedListener newItemSelectedListener()
	{
		return new ItemSelectedListener();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// navigation

	private void pushPageState()
	{
		Workflow workflow = WorkflowManager.getInstance().getWorkflow(m_nWorkflowKey);
		if (workflow != null)
			workflow.pushPage(new PageInfo(m_oContentView != null ? m_oContentView.getScrollY() : 0, activeTabIndex, null, 0, 0));
	}

	private void popPageState()
	{
		Workflow workflow = WorkflowManager.getInstance().getWorkflow(m_nWorkflowKey);
		// An empty stack gives the first tab and no scroll.
		PageInfo info = workflow != null ? workflow.popPage() : null;
		activeTabIndex = info != null ? info.getActiveTab() : 0;
		m_nRestoreScrollY = info != null ? info.getScrollY() : 0;
	}

	private int m_nRestoreScrollY = 0;

	boolean isShortcutStarted()
	{
		return m_bIsShortcutStart;
	}

	/** the engine has moved to the next page */
	void showNextPage(long[] changes, boolean scrollMain)
	{
		// A new page starts on its first tab.
		activeTabIndex = 0;
		showPage(changes);
		if (scrollMain && m_oContentView != null)
			m_oContentView.scrollTo(0, 0);
	}

	/** a sub page shown in this activity */
	void showSubpage(long[] changes)
	{
		pushPageState();
		activeTabIndex = 0;
		showPage(changes);
	}

	@Override
	void OnAfterCloseSubpage(long[] nArrParams)
	{
		// The stored scroll is applied in a post, after the rebuilt page is laid out; 0 leaves the
		// page at its top.
		popPageState();
		showPage(nArrParams);
		if (m_nRestoreScrollY > 0 && m_oContentView != null)
		{
			final int scrollY = m_nRestoreScrollY;
			m_oContentView.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (m_oContentView != null)
						m_oContentView.scrollTo(0, scrollY);
				}
			});
		}
	}

	@Override
	void OnAfterHandleActions(long[] nArrParams, int a_nErrorCodeOfPendingTask, boolean a_bPlaybackOrDebugger)
	{
		loadItems(nArrParams);
	}

	@Override
	void checkTimersAndActionsToContinue()
	{
		// Restarts the timer unless paused, resumes held-back actions, then runs waiting events.
		if (!activityWasPaused)
			startReloadTimer();
		if (continueActionHandling)
		{
			continueActionHandling = false;
			startHandleActions();
		}
		processEvents();
	}

	@Override
	void OnAfterSubmitAndExitWorkflow(long nDisplayedWorkflowKey, long[] arrOpenedTabpages)
	{
		storePersistentData();
		OnAfterSubmitAndExitWorkflow(nDisplayedWorkflowKey == m_nWorkflowKey);
	}

	/** the data the solution keeps between its runs goes to the settings */
	private void storePersistentData()
	{
		MobileTogetherSettings settings = getSettings();
		MobileTogetherSettings.ServerConfig server = settings != null ? settings.findServerByName(m_sServerName) : null;
		String xml = GetApi().getPersistentXML();
		// The settings are saved only when the stored data for this design changed.
		if (server != null && m_sDesignPath != null && xml != null && server.setPersistentXmlChanged(m_sDesignPath, xml))
			settings.save(true);
	}

	/** the workflow is over: its data is kept and the engine lets it go */
	@Override
	void EndWorkflow()
	{
		// Runs once: the key then becomes invalid, so a second call returns at once.
		if (m_nWorkflowKey == s_m_k_nInvalidWorkflowKey)
			return;
		storePersistentData();
		GetApi().unInitialize();
		WorkflowManager.getInstance().removeWorkflow(m_nWorkflowKey);
		m_nWorkflowKey = s_m_k_nInvalidWorkflowKey;
	}

	private void startReloadTimer()
	{
		// Any scheduled reload is stopped first, so at most one is pending.
		stopReloadTimer();
		if (m_nPageId == 0 || m_nWorkflowKey == s_m_k_nInvalidWorkflowKey)
			return;
		// The engine's interval in seconds; 0 or less means no timer.
		int seconds = GetApi().isReloadPageOnTimer();
		if (seconds <= 0)
			return;
		m_oTimerHandler = new Handler(Looper.getMainLooper());
		m_oTimerRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				// Cleared before the reload, so the check below sees whether loadItems already
				// scheduled a new timer; a running task or open dialog skips this reload, but the
				// timer goes on.
				m_oTimerHandler = null;
				if (m_Task == null && !isDialogShowing())
					loadItems(GetApi().reloadPageOnTimer());
				if (m_oTimerHandler == null && !activityWasPaused)
					startReloadTimer();
			}
		};
		// Multiplied as long, e.g. 30 s gives 30000 ms.
		m_oTimerHandler.postDelayed(m_oTimerRunnable, seconds * 1000L);
	}

	private void stopReloadTimer()
	{
		if (m_oTimerHandler != null)
			m_oTimerHandler.removeCallbacks(m_oTimerRunnable);
		m_oTimerHandler = null;
		m_oTimerRunnable = null;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// actions that use the device

	private int m_nPendingPermissionAction = 0;
	private long m_nPendingPermissionArgument = 0;
	private long m_nPendingPermissionTarget = 0;
	private boolean m_bRecordingAudio = false;
	private boolean m_bSpeaking = false;
	private Uri m_oCaptureUri = null;
	private long m_nImageTarget = 0;
	private MobileTogetherNfcMessage m_oNfcPushMessage = null;
	private android.location.LocationListener m_oLocationListener = null;

	/**
	 * The device part of an action. Actions that need a permission the user has not granted yet
	 * ask for it first and run once it is granted.
	 */
	private void runDeviceAction(int action, long argument, long target)
	{
		MobileTogetherCoreAPI api = GetApi();
		String permission = null;
		switch (action)
		{
			case k_nResultRecordAudio:
				// Only starting a recording or a location needs a permission; stopping does not.
				permission = argument == 1 ? android.Manifest.permission.RECORD_AUDIO : null;
				break;
			case k_nResultReadContacts:
				permission = android.Manifest.permission.READ_CONTACTS;
				break;
			case k_nResultReadWriteCalendar:
				permission = android.Manifest.permission.WRITE_CALENDAR;
				break;
			case k_nResultGeolocation:
				permission = argument == 1 ? android.Manifest.permission.ACCESS_FINE_LOCATION : null;
				break;
		}
		// A missing permission stores the action with its arguments and asks for it; the request
		// code is the action, and onRequestPermissionsResult runs the action again.
		if (permission != null && checkSelfPermission(permission) != android.content.pm.PackageManager.PERMISSION_GRANTED)
		{
			m_nPendingPermissionAction = action;
			m_nPendingPermissionArgument = argument;
			m_nPendingPermissionTarget = target;
			// Calendar asks for write and read together; the other actions list their one
			// permission twice.
			requestPermissions(new String[] { permission, action == k_nResultReadWriteCalendar ? android.Manifest.permission.READ_CALENDAR : permission }, action);
			return;
		}
		switch (action)
		{
			case k_nResultRecordAudio:
				if (argument == 1)
				{
					// Any earlier recorder is released before a new one starts.
					releaseMediaRecorder();
					m_bRecordingAudio = true;
					s_m_oAudioRecorder = new AudioRecorder();
					s_m_oAudioRecorder.startRecording();
				}
				else if (m_bRecordingAudio)
				{
					// Stopping queues the completion event only when a recording runs.
					m_bRecordingAudio = false;
					releaseMediaRecorder();
					eventQueue.addAudioRecordingCompleted();
					processEvents();
				}
				break;
			case k_nResultTextToSpeech:
				if (argument == 1)
				{
					if (m_oTextToSpeech == null)
						m_oTextToSpeech = new TextToSpeechHelper(this);
					m_bSpeaking = true;
					// Speech starts once the helper is ready.
					speakWhenReady(0);
				}
				else if (m_oTextToSpeech != null)
					m_oTextToSpeech.stopSpeaking();
				break;
			case k_nResultRecordVideo:
				startForResult(new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE), ACTIVITY_RECORD_VIDEO);
				break;
			case k_nResultFullScreenImage:
			{
				Intent intent = new Intent(this, MobileTogetherFullScreenImageActivity.class);
				intent.putExtra("WorkflowKey", m_nWorkflowKey);
				intent.putExtra("FitToScreenSize", argument == 1);
				startActivity(intent);
				break;
			}
			case k_nResultNfc:
			{
				// The on/off state is kept in the workflow as well.
				m_bNfcStarted = argument == 1;
				Workflow workflow = WorkflowManager.getInstance().getWorkflow(m_nWorkflowKey);
				if (workflow != null)
					workflow.setNfc(m_bNfcStarted, m_bNfcStarted);
				enableNfcDispatch(m_bNfcStarted);
				break;
			}
			case k_nResultNfcPush:
				// the message is written to the next tag that comes near
				m_oNfcPushMessage = new MobileTogetherNfcMessage();
				// When dispatch cannot be turned on, the push variant of the NFC dialog is shown.
				if (!enableNfcDispatch(true))
					showDialog(NFC_DISABLED_PUSH_DIALOG_ID);
				break;
			case k_nResultReadContacts:
				onExecuteAsyncTask(new ProgressTask(this, new MobileTogetherContacts()));
				break;
			case k_nResultReadWriteCalendar:
				onExecuteAsyncTask(new ProgressTask(this, new MobileTogetherCalendar()));
				break;
			case k_nResultOpenOrSaveFile:
			{
				Intent intent = new Intent(this, MobileTogetherOpenOrSaveFileActivity.class);
				intent.putExtra("OpenMode", argument == 1);
				intent.putExtra("CurrentDirectory", MobileTogetherActivity.getDeviceDirectory(0));
				String[] filter = api.getLastFileFilter();
				// Filters are joined with ";" and lowercased, the shape the file activity expects.
				intent.putExtra("FileExtensionsLowerCase", filter != null ? android.text.TextUtils.join(";", filter).toLowerCase() : "");
				String name = api.getLastDefaultFileName();
				intent.putExtra("SaveFileName", name != null ? name : "");
				startForResult(intent, ACTIVITY_FILE_UI);
				break;
			}
			case k_nResultChooseImage:
				m_nImageTarget = target;
				if (argument == 1)
				{
					// The camera writes into a fixed temporary file reached through the
					// FileProvider and gets write access to it.
					File file = new File(GetMobileTogetherTempFileDirectory(), "camera.jpg");
					m_oCaptureUri = androidx.core.content.FileProvider.getUriForFile(this, MobileTogetherAppBase.GetInstance().GetFileProviderAuthority(), file);
					Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, m_oCaptureUri);
					intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					startForResult(intent, ACTIVITY_CHOOSE_IMAGE_CAMERA);
				}
				else
				{
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startForResult(intent, ACTIVITY_CHOOSE_IMAGE_GALLERY);
				}
				break;
			case k_nResultScanBarcode:
			{
				Intent intent = new Intent("com.google.zxing.client.android.SCAN");
				long[] formats = api.getLastBarcodeToScanFilter();
				if (formats != null && formats.length > 0)
				{
					StringBuilder names = new StringBuilder();
					// Format numbers outside the table are clamped to its ends, e.g. 20 gives the
					// last name and -1 the first.
					for (long format : formats)
						names.append(names.length() > 0 ? "," : "").append(BARCODE_FORMATS[(int)Math.max(0, Math.min(BARCODE_FORMATS.length - 1, format))]);
					intent.putExtra("SCAN_FORMATS", names.toString());
				}
				startForResult(intent, ACTIVITY_SCAN_BARCODE);
				break;
			}
			case k_nResultPhoneCall:
				startActivityOrTell(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(api.getLastTelephoneNumber()))));
				// The other app's outcome is not awaited.
				continueAfterIntent();
				break;
			case k_nResultSendSms:
			{
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(api.getLastSMSNumbers())));
				intent.putExtra("sms_body", api.getLastSMSText());
				startActivityOrTell(intent);
				continueAfterIntent();
				break;
			}
			case k_nResultSendEmail:
				startActivityOrTell(buildEmailIntent(api));
				continueAfterIntent();
				break;
			case k_nResultShare:
			{
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType(api.isLastShareAsHtml() ? "text/html" : "text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, api.isLastShareAsHtml() ? android.text.Html.fromHtml(api.getLastShareText()) : api.getLastShareText());
				startActivityOrTell(Intent.createChooser(intent, api.getLastShareTitle()));
				continueAfterIntent();
				break;
			}
			case k_nResultOpenInBrowser:
				startActivityOrTell(new Intent(Intent.ACTION_VIEW, Uri.parse(api.getLastOpenInBrowserURL())));
				continueAfterIntent();
				break;
			case k_nResultGeolocation:
				startGeolocation(argument == 1);
				break;
			case k_nResultDownloadFile:
			{
				String url = api.getLastFileToOpen();
				String name = api.getLastDefaultFileName();
				// Without a default name the URL's last path segment names the file, and
				// "download" when it has none.
				if (name == null || name.isEmpty())
					name = Uri.parse(url).getLastPathSegment();
				m_sDownloadPath = new File(MobileTogetherActivity.getDeviceDirectory(0), name != null ? name : "download").getAbsolutePath();
				m_nDownloadTarget = target;
				onExecuteAsyncTask(new ProgressTask(this, url, m_sDownloadPath, true, target));
				break;
			}
			case k_nResultPickDate:
				// A picked date goes to the engine without a control.
				m_nDateTimeItem = 0;
				showDialog(DATE_DIALOG_ID);
				break;
			case k_nResultPickTime:
				m_nDateTimeItem = 0;
				showDialog(TIME_DIALOG_ID);
				break;
			case k_nResultUpdateCharts:
				onExecuteAsyncTask(new ProgressTask(this, getChartIds()));
				break;
		}
	}

	/** text to speech starts up in the background: the text is spoken once it is ready, or fails after 5 s */
	private void speakWhenReady(final int tries)
	{
		// Retries every 100 ms and gives up with an error after 50 tries; a cancelled speech stops
		// the retries.
		if (m_oTextToSpeech == null || !m_bSpeaking)
			return;
		if (m_oTextToSpeech.ready)
			m_oTextToSpeech.speakText();
		else if (tries >= 50)
			showErrorMessage(getString(R.string.error_ontexttospeech) + getString(R.string.texttospeech_error_notinstalledyet));
		else
			m_oEventHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					speakWhenReady(tries + 1);
				}
			}, 100);
	}

	/** barcode formats by the numbers of GetLastBarcodeToScanFilter */
	static final String[] BARCODE_FORMATS = { "QR_CODE", "EAN_13", "EAN_8", "UPC_A", "UPC_E", "CODE_39", "CODE_128", "ITF", "PDF_417", "DATA_MATRIX", "AZTEC", "CODABAR", "CODE_93" };

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the request runDeviceAction made counts; it is reset before running, so a second
		// result is ignored.
		if (requestCode != m_nPendingPermissionAction)
			return;
		int action = m_nPendingPermissionAction;
		m_nPendingPermissionAction = 0;
		// Only the first permission decides; when it is denied the action is dropped.
		if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
			runDeviceAction(action, m_nPendingPermissionArgument, m_nPendingPermissionTarget);
	}

	private void startForResult(Intent intent, int requestCode)
	{
		// The pending flag is set only when some app can take the intent.
		m_bResultPending = intent.resolveActivity(getPackageManager()) != null;
		startActivityForResult(intent, requestCode);
	}

	/** starts an activity of another app, or tells the user that no app can do it */
	private void startActivityOrTell(Intent intent)
	{
		try
		{
			startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			showMessageBox(R.string.Error, R.string.no_app_found_to_start_activity);
		}
	}

	/** an action handed to another app goes on at once; the app's result is not awaited */
	private void continueAfterIntent()
	{
		startHandleActions();
	}

	private Intent buildEmailIntent(MobileTogetherCoreAPI api)
	{
		// Attachments are saved and shared through the FileProvider; two or more use
		// ACTION_SEND_MULTIPLE with a list of streams.
		String[] attachments = api.saveLastAttachmentsGetUris(GetMobileTogetherTempAttachmentDirectory());
		ArrayList<Uri> uris = new ArrayList<Uri>();
		if (attachments != null)
			for (String path : attachments)
				uris.add(androidx.core.content.FileProvider.getUriForFile(this, MobileTogetherAppBase.GetInstance().GetFileProviderAuthority(), new File(path)));
		Intent intent = new Intent(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
		// HTML mail goes as text/html, plain mail as message/rfc822.
		intent.setType(api.isLastEmailAsHtml() ? "text/html" : "message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, api.getLastSendEmailTo());
		intent.putExtra(Intent.EXTRA_CC, api.getLastSendEmailCc());
		intent.putExtra(Intent.EXTRA_BCC, api.getLastSendEmailBcc());
		intent.putExtra(Intent.EXTRA_SUBJECT, api.getLastEmailSubject());
		intent.putExtra(Intent.EXTRA_TEXT, api.isLastEmailAsHtml() ? android.text.Html.fromHtml(api.getLastEmailBody()) : api.getLastEmailBody());
		if (uris.size() == 1)
			intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		else if (uris.size() > 1)
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		if (!uris.isEmpty())
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any result ends the pending state, whatever its request.
		m_bResultPending = false;
		MobileTogetherCoreAPI api = GetApi();
		boolean ok = resultCode == RESULT_OK;
		switch (requestCode)
		{
			case ACTIVITY_START_SUBPAGE:
				// the sub page is closed: the page shows what it changed
				showPage(data != null ? data.getLongArrayExtra("ActionsToHandle") : null);
				return;
			case ACTIVITY_CUSTOM_APP_CHANGE_AUTH:
				if (ok)
				{
					MobileTogetherSettings.ServerConfig server = getSettings().getCurrentServer();
					// A changed login hands the current server's credentials to the engine.
					api.setWorkflowCredentials(server.username, server.password);
				}
				return;
			case ACTIVITY_FILE_UI:
			{
				String path = ok && data != null ? data.getStringExtra("FilePath") : null;
				// A cancelled choice passes an empty path with true.
				api.setChosenFilePath(path != null ? path : "", path == null);
				break;
			}
			case ACTIVITY_CHOOSE_IMAGE_CAMERA:
			case ACTIVITY_CHOOSE_IMAGE_GALLERY:
			{
				// The camera's image is read from the capture file, the gallery's from the
				// returned URI.
				Uri uri = requestCode == ACTIVITY_CHOOSE_IMAGE_CAMERA ? m_oCaptureUri : (data != null ? data.getData() : null);
				byte[] image = ok && uri != null ? readAll(uri) : null;
				// With a target control the image becomes its value and that result is applied
				// instead of resuming the actions; otherwise the engine gets it as chosen image,
				// null when nothing came back.
				if (m_nImageTarget != 0 && image != null)
				{
					long target = m_nImageTarget;
					m_nImageTarget = 0;
					loadItems(api.setImageValue(image, target));
					return;
				}
				api.setChosenImage(image, false);
				break;
			}
			case ACTIVITY_SCAN_BARCODE:
			{
				String text = ok && data != null ? data.getStringExtra("SCAN_RESULT") : null;
				String format = data != null ? data.getStringExtra("SCAN_RESULT_FORMAT") : null;
				// An unknown or missing format gives -1.
				int type = java.util.Arrays.asList(BARCODE_FORMATS).indexOf(format);
				// The text is passed again as third argument when it contains "://", else empty;
				// no text marks a cancel.
				api.setScannedBarcode(text != null ? text : "", type, text != null && text.contains("://") ? text : "", text == null);
				break;
			}
			case ACTIVITY_RECORD_VIDEO:
			{
				String path = null;
				if (ok && data != null && data.getData() != null)
				{
					byte[] video = readAll(data.getData());
					if (video != null)
					{
						// The video is copied into the device folder under a name with the current
						// milliseconds.
						File file = new File(MobileTogetherActivity.getDeviceDirectory(0), "video_" + System.currentTimeMillis() + ".mp4");
						try (java.io.FileOutputStream out = new java.io.FileOutputStream(file))
						{
							out.write(video);
							path = file.getAbsolutePath();
						}
						catch (IOException e)
						{
							path = null;
						}
					}
				}
				api.setRecordedVideo(path != null ? path : "", path == null);
				break;
			}
			// Other request codes do not resume the actions.
			default:
				return;
		}
		// Resumes the engine's actions after a file, image, barcode or video result.
		startHandleActions();
	}

	private byte[] readAll(Uri uri)
	{
		// Reads the whole stream into memory; a URI that cannot be opened or read gives null.
		try (InputStream in = getContentResolver().openInputStream(uri))
		{
			if (in == null)
				return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = getByteReadBuffer();
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
			return out.toByteArray();
		}
		catch (IOException | SecurityException e)
		{
			return null;
		}
	}

	@Override
	void OnAfterReadContacts()
	{
		startHandleActions();
	}

	@Override
	void OnAfterReadCalendar()
	{
		startHandleActions();
	}

	@Override
	void OnAfterAsyncTaskFileDownloaded(String sMessage, boolean bOverwrite, long nTarget)
	{
		// On error the engine gets an empty path and the message shows; continueActionHandling is
		// set, so the next checkTimersAndActionsToContinue resumes the actions.
		if (sMessage != null)
		{
			GetApi().setChosenFilePath("", true);
			showMessageBox(R.string.Error, sMessage);
			continueActionHandling = true;
			return;
		}
		GetApi().setChosenFilePath(m_sDownloadPath, false);
		startHandleActions();
	}

	/** the ids of the page's images and charts */
	long[] getChartIds()
	{
		// Images and charts are the SizedImageView views of the page.
		ArrayList<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < viewsById.size(); ++i)
			if (viewsById.valueAt(i) instanceof SizedImageView)
				ids.add(viewsById.keyAt(i));
		long[] result = new long[ids.size()];
		for (int i = 0; i < result.length; ++i)
			result[i] = ids.get(i);
		return result;
	}

	@Override
	void OnAfterAsyncTaskUpdateChartsOrImages(long[] nTabPages, long[] nCharts)
	{
		// Images in tables are marked and their table measured again; other images load their new
		// picture at once.
		if (nCharts != null)
			for (long id : nCharts)
			{
				View view = viewsById.get(id);
				if (view instanceof SizedImageView)
				{
					OnDemandTableLayout table = findSectionParent(view.getParent());
					((SizedImageView)view).needsImage = true;
					if (table != null)
						table.remeasure();
					else
						applyValue(view, id);
				}
			}
		// The task's result array is applied after the images.
		loadItems(nTabPages);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// NFC

	/** listens for tags while NFC is started; false when the device has NFC switched off */
	private boolean enableNfcDispatch(boolean enable)
	{
		// A device without NFC returns false.
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
		if (adapter == null)
			return false;
		if (!enable)
		{
			adapter.disableForegroundDispatch(this);
			return true;
		}
		if (!adapter.isEnabled())
		{
			showDialog(NFC_DISABLED_DIALOG_ID);
			return false;
		}
		// SINGLE_TOP delivers tags to onNewIntent of this activity, and the mutable PendingIntent
		// lets the system add the tag.
		Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		android.app.PendingIntent pending = android.app.PendingIntent.getActivity(this, 0, intent, android.app.PendingIntent.FLAG_MUTABLE);
		adapter.enableForegroundDispatch(this, pending, null, null);
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (tag == null)
			return;
		// A waiting push message takes the tag first; reading happens only while NFC is started
		// and the tag reads.
		if (m_oNfcPushMessage != null)
		{
			writeNfcPush(tag);
			return;
		}
		if (m_bNfcStarted)
		{
			MobileTogetherNfcMessage message = new MobileTogetherNfcMessage();
			if (message.readTag(tag))
			{
				eventQueue.addNfcMessageReceived(message);
				processEvents();
			}
		}
	}

	/** writes the engine's NFC message to the tag */
	private void writeNfcPush(Tag tag)
	{
		// Cleared first, so each push writes one tag.
		m_oNfcPushMessage = null;
		MobileTogetherCoreAPI api = GetApi();
		int count = api.getNFCMessageRecordCount();
		ArrayList<android.nfc.NdefRecord> records = new ArrayList<android.nfc.NdefRecord>();
		for (int i = 0; i < count; ++i)
		{
			// Records the engine cannot build are left out.
			android.nfc.NdefRecord record = MobileTogetherNfcMessage.createNdefRecord(api, i, -1);
			if (record != null)
				records.add(record);
		}
		android.nfc.tech.Ndef ndef = android.nfc.tech.Ndef.get(tag);
		try
		{
			ndef.connect();
			ndef.writeNdefMessage(new android.nfc.NdefMessage(records.toArray(new android.nfc.NdefRecord[0])));
			ndef.close();
		}
		catch (Exception e)
		{
			// A failure is shown, and the completion event is queued as well.
			showErrorMessage(e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString());
		}
		eventQueue.addNfcPushCompleted();
		processEvents();
	}

	boolean isNfcStarted()
	{
		return m_bNfcStarted;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// geolocation

	private void startGeolocation(boolean start)
	{
		android.location.LocationManager manager = (android.location.LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// A running listener is removed first, so a start replaces it and a stop ends it.
		if (m_oLocationListener != null)
		{
			manager.removeUpdates(m_oLocationListener);
			m_oLocationListener = null;
		}
		m_bGeolocationStarted = false;
		if (!start)
			return;
		// GPS is preferred over network; the workflow records 1 for GPS and 2 for network.
		String provider = manager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) ? android.location.LocationManager.GPS_PROVIDER
				: manager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER) ? android.location.LocationManager.NETWORK_PROVIDER : null;
		if (provider == null)
		{
			showDialog(LOCATION_SERVICE_DISABLED_DIALOG_ID);
			return;
		}
		Workflow workflow = WorkflowManager.getInstance().getWorkflow(m_nWorkflowKey);
		if (workflow != null)
			workflow.setProvider(provider.equals(android.location.LocationManager.GPS_PROVIDER) ? 1 : 2);
		m_oLocationListener = new android.location.LocationListener()
		{
			@Override
			public void onLocationChanged(android.location.Location location)
			{
				setClientLocation(location);
			}
		};
		try
		{
			// Updates come at most every second or every metre, on the main looper; the last known
			// fix, if any, is sent at once.
			manager.requestLocationUpdates(provider, 1000L, 1f, m_oLocationListener, Looper.getMainLooper());
			m_bGeolocationStarted = true;
			android.location.Location last = manager.getLastKnownLocation(provider);
			if (last != null)
				setClientLocation(last);
		}
		catch (SecurityException e)
		{
			// Without the permission the listener is dropped and geolocation stays off.
			m_oLocationListener = null;
		}
	}

	/**
	 * Hands a location to the engine: latitude, longitude, altitude and accuracy, with the speed
	 * in m/s and the time of the fix, and shows the page's values again.
	 */
	private void setClientLocation(android.location.Location location)
	{
		// Speed is rounded to whole m/s, e.g. 2.6 gives 3; the first array passed is empty.
		Object[] gpsData = { location.getLatitude(), location.getLongitude(), location.getAltitude(), (double)location.getAccuracy() };
		int[] speed = { Math.round(location.getSpeed()) };
		Object[] position = { location.getProvider(), location.getTime() };
		GetApi().setClientLocation(new int[0], gpsData, speed, position);
		refreshDisplay();
	}

	boolean isGeolocationStarted()
	{
		return m_bGeolocationStarted;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// audio, speech and video

	/**
	 * The engine's audio commands: 0 asks whether the player plays ("1" or "0"), 1 starts the
	 * audio the engine names, 2 pauses, 3 asks the position in ms, 4 resumes, 5 stops and 6 seeks.
	 * The answer is {error or null, value}.
	 */
	Object MakeAudioCallback(final int eid, final int statusCommand)
	{
		// The answer is filled on the main thread, and runOnMainThread waits for it, so it is
		// complete on return.
		final Object[] result = new Object[2];
		Runnable command = new Runnable()
		{
			@Override
			public void run()
			{
				android.media.MediaPlayer player = m_arrAudioPlayers.get(eid);
				MobileTogetherCoreAPI api = GetApi();
				try
				{
					switch (statusCommand)
					{
						case 0:
							result[1] = player != null && player.isPlaying() ? "1" : "0";
							break;
						case 1:
						{
							// Play replaces any player of the control; an empty URL falls back to
							// the cached one.
							if (player != null)
								player.release();
							player = new android.media.MediaPlayer();
							m_arrAudioPlayers.put(eid, player);
							String url = api.getLastAudioUrl();
							if (url == null || url.isEmpty())
								url = api.getLastAudioCacheUrl();
							player.setDataSource(url);
							final int playFrom = api.getLastAudioPlayFrom();
							final int playTo = api.getLastAudioPlayTo();
							player.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener()
							{
								@Override
								public void onPrepared(android.media.MediaPlayer mp)
								{
									// Playback seeks to playFrom ms when above 0, and when playTo
									// is above 0 stops after playTo minus playFrom ms, e.g. 2000
									// to 5000 plays 3 s, unless the player was replaced or already
									// stopped.
									if (playFrom > 0)
										mp.seekTo(playFrom);
									mp.start();
									if (playTo > 0)
										m_oEventHandler.postDelayed(new Runnable()
										{
											@Override
											public void run()
											{
												if (m_arrAudioPlayers.get(eid) == mp && mp.isPlaying())
												{
													mp.stop();
													eventQueue.addAudioCompleted(eid);
													processEvents();
												}
											}
										}, playTo - Math.max(0, playFrom));
									eventQueue.addAudioStarted(eid);
									processEvents();
								}
							});
							player.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener()
							{
								@Override
								public void onCompletion(android.media.MediaPlayer mp)
								{
									eventQueue.addAudioCompleted(eid);
									processEvents();
								}
							});
							player.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener()
							{
								@Override
								public boolean onError(android.media.MediaPlayer mp, int what, int extra)
								{
									eventQueue.addAudioError(eid, "Audio error " + what);
									processEvents();
									return true;
								}
							});
							player.prepareAsync();
							// "1" means preparing has started, not that audio already plays.
							result[1] = "1";
							break;
						}
						case 2:
							if (player == null)
								throw new IllegalStateException(getString(R.string.mobcore_ErrorAudioPlayerNotStarted));
							player.pause();
							result[1] = "1";
							break;
						case 3:
							result[1] = String.valueOf(player != null ? player.getCurrentPosition() : 0);
							break;
						case 4:
							if (player == null)
								throw new IllegalStateException(getString(R.string.mobcore_ErrorAudioPlayerNotStarted));
							player.start();
							result[1] = "1";
							break;
						case 5:
							if (player != null)
							{
								player.stop();
								player.release();
								m_arrAudioPlayers.remove(eid);
							}
							result[1] = "1";
							break;
						case 6:
							if (player == null)
								throw new IllegalStateException(getString(R.string.mobcore_ErrorAudioPlayerNotStarted));
							player.seekTo(api.getLastAudioSeekTo());
							result[1] = "1";
							break;
						default:
							result[0] = getString(R.string.mobcore_ErrorAudioPlayerNotStarted);
					}
				}
				catch (IOException | RuntimeException e)
				{
					// Failures go into the error slot, as text.
					result[0] = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
				}
			}
		};
		runOnMainThread(command);
		return result;
	}

	/**
	 * The engine's video commands for the video control eid: 0 asks whether it plays, 1 plays the
	 * video the engine names, 2 pauses, 3 asks the position in ms, 4 resumes, 5 stops and 6 seeks.
	 */
	Object MakeVideoCallback(final long eid, final int statusCommand)
	{
		final Object[] result = new Object[2];
		runOnMainThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Without a video view a play-state query answers "0", and every other command
				// reports the not-started error.
				View view = viewsById.get(eid);
				if (!(view instanceof VideoPlayerView))
				{
					if (statusCommand == 0)
						result[1] = "0";
					else
						result[0] = getString(R.string.mobcore_ErrorVideoPlayerNotStarted);
					return;
				}
				VideoPlayerView video = (VideoPlayerView)view;
				switch (statusCommand)
				{
					case 0:
						result[1] = video.isVideoPlaying() ? "1" : "0";
						return;
					case 1:
						video.setPaused(false);
						break;
					case 2:
						video.pause();
						break;
					case 3:
						result[1] = String.valueOf(video.getCurrentPosition());
						return;
					case 4:
						video.start();
						break;
					case 5:
						video.resetPlayback();
						break;
					case 6:
						video.seekToPosition(GetApi().getLastVideoSeekTo());
						break;
				}
				result[1] = "1";
			}
		});
		return result;
	}

	/** runs the command on the main thread and waits for it */
	private void runOnMainThread(final Runnable command)
	{
		// On the main thread the command runs at once, since waiting there for a posted command
		// would never end.
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			command.run();
			return;
		}
		final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		m_oEventHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					command.run();
				}
				finally
				{
					done.countDown();
				}
			}
		});
		try
		{
			done.await();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	private long m_nVideoEventTime = 0;

	/** video events carry a time stamp that the engine maps to their control */
	private long videoEventTimestamp(long itemId)
	{
		// Strictly rising: two events in the same millisecond get t and t + 1.
		long timestamp = Math.max(System.currentTimeMillis(), m_nVideoEventTime + 1);
		m_nVideoEventTime = timestamp;
		GetApi().saveInstanceDataInfo(timestamp, itemId);
		return timestamp;
	}

	void onVideoStarted(long itemId)
	{
		eventQueue.addVideoStarted(videoEventTimestamp(itemId));
		processEvents();
	}

	void onVideoFinished(long itemId)
	{
		eventQueue.addVideoCompleted(videoEventTimestamp(itemId));
		processEvents();
	}

	void onVideoError(long itemId, String message)
	{
		eventQueue.addVideoError(videoEventTimestamp(itemId), message);
		processEvents();
	}

	/** text to speech has started */
	void onSpeechStarted()
	{
		eventQueue.addTextToSpeechStarted();
		processEvents();
	}

	/** text to speech has finished */
	void onSpeechCompleted()
	{
		// Speaking ends here, so later errors are not taken for speech errors.
		m_bSpeaking = false;
		eventQueue.addTextToSpeechCompleted();
		processEvents();
	}

	/** whether text to speech is speaking */
	boolean isTextToSpeechSpeaking()
	{
		return m_oTextToSpeech != null && m_oTextToSpeech.isSpeaking();
	}

	/** whether text to speech can speak the language */
	boolean isTextToSpeechLanguageAvailable(String language)
	{
		// The helper is created on the first question.
		if (m_oTextToSpeech == null)
			m_oTextToSpeech = new TextToSpeechHelper(this);
		return m_oTextToSpeech.isLanguageSupported(language);
	}

	/**
	 * Shows an error of audio recording or text to speech, and tells the engine of it.
	 */
	void showErrorMessage(final String message)
	{
		// Runs on the UI thread; the error goes to the engine as speech error while speaking, else
		// as recording error while recording, and is then shown.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (m_bSpeaking)
				{
					m_bSpeaking = false;
					eventQueue.addTextToSpeechError(message);
				}
				else if (m_bRecordingAudio)
				{
					m_bRecordingAudio = false;
					eventQueue.addAudioRecordingError(message);
				}
				showMessageBox(R.string.Error, message);
			}
		});
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// push notifications

	/** the server of the workflow */
	String getWorkflowName()
	{
		return m_sServerName;
	}

	/** the solution of the workflow */
	String getWorkflowTitle()
	{
		return m_sDesignPath;
	}

	/** a push message for the workflow on screen */
	void onDataMapReceived(HashMap<String, String> data)
	{
		eventQueue.addPushNotification(data);
		processEvents();
	}

	void sendPushNotificationTokenIfNeeded()
	{
		MobileTogetherSettings.ServerConfig server = getSettings().findServerByName(m_sServerName);
		// The token is sent only when the server's settings mark it as due.
		if (server != null && server.mustSendPush)
			onExecuteAsyncTask(new ProgressTask(this, ProgressTask.TaskAction.k_nSendPushNotificationToken));
	}

	@Override
	void OnAfterAsyncTaskSendPushNotificationToken(boolean bSuccess)
	{
		MobileTogetherSettings.ServerConfig server = getSettings().findServerByName(m_sServerName);
		if (bSuccess && server != null)
		{
			// A successful send clears the mark and saves the settings.
			server.mustSendPush = false;
			getSettings().save(false);
		}
	}

	/** the value of a control for a snapshot of the page */
	String GetAttributeForPlaybackSnapshot(long eid, String entireNode)
	{
		// A missing value gives an empty string.
		String value = GetApi().getValueText(eid);
		return value != null ? value : "";
	}
}
