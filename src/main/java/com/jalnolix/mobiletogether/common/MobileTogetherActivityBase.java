package com.jalnolix.mobiletogether.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import com.jalnolix.mobiletogether.R;
import com.jalnolix.mobiletogether.common.MobileTogetherSettings.DesignFile;
import com.jalnolix.mobiletogether.common.MobileTogetherSettings.ServerConfig;
import com.jalnolix.mobiletogether.common.ProgressTask.TaskState;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Subclasses build on the empty hook methods near the end (EndWorkflow,
 * checkTimersAndActionsToContinue and the OnAfter callbacks), which do nothing here. The shared
 * base logic calls them at fixed points, so a subclass only supplies behaviour and never reorders
 * the flow.
 */
public class MobileTogetherActivityBase extends DelegatingActivity
{
  /**
   * The workflow key 0 stands for "no workflow". m_nWorkflowKey starts with this value, so GetApi
   * called before a key is known returns an API bound to 0, and isLightTheme checks against this
   * value before it asks the API for the workflow theme.
   */
  static final long s_m_k_nInvalidWorkflowKey = 0; // invalid workflow key

  // specialized variables: core API without initialized workflow
  private static final MobileTogetherCoreAPI s_m_k_oApiWithoutWorkflow = new MobileTogetherCoreAPI(s_m_k_nInvalidWorkflowKey);

  /**
   * Set to true even when loading reported an error. A failed load is therefore tried only once
   * per process, and the warning toast appears at most once.
   */
  private static boolean s_m_bNdkLibraryLoaded = false;
  /**
   * Both GetApi and GetApiWithoutWorkflow call this before they hand out an API object, so native
   * calls never run before the library load was tried. loadNativeLibrary returns null on success
   * or an error text. The text is shown only when the application context is already set, which
   * onCreate does first. Without a context the error is dropped, but the flag is still set.
   */
  private static void EnsureNdkLibraryLoaded(MobileTogetherCoreAPI oApi)
  {
    if (!s_m_bNdkLibraryLoaded)
    {
      String sError = oApi.loadNativeLibrary();
      // if loading library had an error, show a warning
      if (sError != null && s_m_oApplicationContext != null)
      {
        Toast.makeText(s_m_oApplicationContext, sError, Toast.LENGTH_LONG).show();
      }
      s_m_bNdkLibraryLoaded = true;
    }
  }

  // Name of the directory for saving running solution state information
  private static String s_m_sSaveRunningSolutionDirectory = null;
  /**
   * Filled on the first call of GetDeviceDirectorySolutionFiles. Unlike the temp directories, this
   * path has no trailing separator, so callers must add one before appending a file name.
   */
  private static String s_m_sSolutionFilesDirectory = null;

  /**
   * Creates the directory and its missing parents, then returns the argument unchanged, so the
   * call can sit inside an assignment. The result of mkdirs is ignored: if the directory cannot be
   * created, the path is still returned and the failure only shows up when a file is written
   * there.
   */
  static String EnsureDirExists(String sDirPath)
  {
    File dir = new File(sDirPath);
    if (!dir.exists())
    {
      dir.mkdirs();
    }
    return sDirPath;
  }

  private static String s_m_sTemporaryDirectory = null;
  /**
   * The directory is worked out and created once, then cached for the life of the process. If the
   * application context was still null at that point, the base is an empty string and the relative
   * path "Temp/" is what gets cached.
   */
  static String GetMobileTogetherTempFileDirectory()
  {
    if (s_m_sTemporaryDirectory == null)
    {
      // Temporary directory
      s_m_sTemporaryDirectory = EnsureDirExists(GetDeviceDirectoryBase() + "Temp" + File.separator);
    }
    return s_m_sTemporaryDirectory;
  }

  private static String s_m_sTemporaryAttachmentDirectory = null;
  /**
   * Built on top of the temp directory, so the first call also creates Temp. The result looks like
   * "<files dir>/Temp/Attachments/" and ends with a separator, so a file name can be appended
   * directly.
   */
  static String GetMobileTogetherTempAttachmentDirectory()
  {
    if (s_m_sTemporaryAttachmentDirectory == null)
    {
      // Temporary attachment directory
      s_m_sTemporaryAttachmentDirectory = EnsureDirExists(GetMobileTogetherTempFileDirectory() + "Attachments" + File.separator);
    }
    return s_m_sTemporaryAttachmentDirectory;
  }

  /**
   * Static start request for a design file, shared by all activities. -1 in the server field means
   * no server index was given. The input parameters are handed to the ProgressTask that
   * startOrRestoreRunningSolutionState creates when the solution is not already running.
   */
  protected static String s_m_sDesignFilePathToStart = null;
  protected static int s_m_nServerNameOfDesignFilePathToStart = -1;
  protected static String[] s_m_sInputParametersToStart = null;
  /**
   * Five flags filled once by initDeviceInfos, in this order: telephony, SMS, camera, geolocation,
   * NFC. The IsXxxAvailable methods read them by these fixed indexes, so the order must stay in
   * step with both places.
   */
  static boolean[] s_m_arrDeviceCapabilities = null;
  /**
   * 21 values, forming seven RGB triples in this order: form background, button text, button
   * background, edit text, edit background, label text, label background. A component value of
   * 1000 marks a transparent color, which GetColorFromRGB turns back into a fully transparent
   * color.
   */
  static int[] s_m_arrRGBValuesOfControls = null;
  /**
   * The label text color as a packed int. initRGBValuesOfControls sets it, either measured from
   * the theme or rebuilt from cached triple 15 to 17.
   */
  static int s_m_LabelTextColor = 0;
  /**
   * The Theme object the color table was measured for. When the current activity's theme is a
   * different object, initRGBValuesOfControls measures the table again, but only on the main
   * thread.
   */
  static Resources.Theme s_m_ThemeOfRGBValuesOfControls = null;
  /**
   * The versionName of the installed package, loaded once by initDeviceInfos. It is used in the
   * crash report and substituted into the About text, and stays null if the package lookup fails.
   */
  static String s_m_sClientVersion = null;
  public static int s_m_nLightThemeColorFilter = Color.argb(220, 0, 0, 0); // 220 = 255 - 0.14 * 255 -> 14% transparency

  static MobileTogetherWorkingActivity m_CurrentCalculatingActivity = null;
  static OnDemandTableLayout m_CurrentCalculatingAbsoluteLayout = null;

  /**
   * Each of these two-slot arrays is indexed by getOrientationIndex: 0 for portrait, 1 for
   * landscape. -1 means unknown. The Saved values are persisted in SharedPreferences across
   * launches, while the Measured values come only from setTabHeight calls in this process.
   */
  private static final int [] m_TabHeight_Saved = new int[]{-1, -1}; // portrait, landscape
  private static final int [] m_TabHeight_Measured = new int[]{-1, -1}; // portrait, landscape
  /**
   * The action bar height is resolved from the theme the first time measureActionBarHeight needs
   * it for an orientation, then reused.
   */
  private static final int [] m_ActionBarHeight_Measured = new int[]{-1, -1}; // portrait, landscape

  /**
   * Set through CanvasMetrics.setTopMarginAndPadding. While it is -1, getTopMarginAndPadding falls
   * back to 25 dp.
   */
  protected static int m_TopMarginAndPadding_Measured = -1;
  /**
   * updateMeasuredCanvasSizes computes nothing while this is still -1, so the Y caches stay empty
   * and the getters keep using their fallback formulas.
   */
  private static int m_LeftRightMarginAndPadding_Measured = -1;

  /**
   * Cached canvas sizes per orientation. -1 means getXCanvas or getYCanvas computes a fallback
   * from the display size. The plain Y value subtracts the action bar and the top offset. WithTabs
   * also subtracts the tab height. The NoTitleBar variants add the action bar height back.
   */
  private static final int [] m_XCanvas_Measured = new int[]{-1, -1};
  private static final int [] m_YCanvas_Measured = new int[]{-1, -1};
  private static final int [] m_XCanvasWithTabs_Measured = new int[]{-1, -1};
  private static final int [] m_YCanvasWithTabs_Measured = new int[]{-1, -1};
  private static final int [] m_YCanvasNoTitleBar_Measured = new int[]{-1, -1};
  private static final int [] m_YCanvasWithTabsNoTitleBar_Measured = new int[]{-1, -1};

  /**
   * Theme codes reported by the core API's getTheme. isLightTheme compares them only against
   * k_nTheme_Light.
   */
  protected static final int k_nTheme_Default = 0;
  protected static final int k_nTheme_Light = 1;
  protected static final int k_nTheme_Dark = 2;

  protected static final boolean IS_HOME_DIRECTORY_VISIBLE = false;
  protected static final boolean IS_DUMP_STATISTICS_ENABLED = false;
  protected static final boolean IS_LOGGING_ENABLED = false;
  static final boolean IS_METHOD_TRACING_ENABLED = false;

  // activity requests
  protected static final int ACTIVITY_SERVERSETTING_LIST = 1;
  /**
   * Request codes passed to startActivityForResult. They must stay distinct so onActivityResult
   * handlers can tell the results apart. The dialogs in this class use ACTIVITY_SERVERSETTING and
   * ACTIVITY_CUSTOM_APP_CHANGE_AUTH.
   */
  protected static final int ACTIVITY_SERVERSETTING = 2;
  static final int ACTIVITY_CHOOSE_IMAGE_CAMERA = 4;
  static final int ACTIVITY_CHOOSE_IMAGE_GALLERY = 5;
  protected static final int ACTIVITY_CUSTOM_APP_CHANGE_AUTH = 6;
  protected static final int ACTIVITY_FILE_UI = 7;
  protected static final int ACTIVITY_SCAN_BARCODE = 8;
  protected static final int ACTIVITY_GOOGLE_PLAY_SERVICES = 9;
  static final int ACTIVITY_RECORD_VIDEO = 11;
  protected static final int ACTIVITY_START_SUBPAGE = 10;

  // dialog ids
  protected static final int ADD_SERVER_DIALOG_ID = 1;
  /**
   * Managed dialog ids. Each id is the key under which the platform creates one dialog and reuses
   * it. Ids without a case in onCreateDialog fall through to the superclass, so a subclass can add
   * its own ids as long as the numbers stay unique.
   */
  protected static final int REFRESH_DESIGNFILES_DIALOG_ID = 2;
  protected static final int REFRESH_DESIGNFILES_AFTER_UPGRADE_DIALOG_ID = 3;
  static final int AUTHENTICATE_DIALOG_ID = 4;
  static final int REAUTHENTICATE_DIALOG_ID = 5;
  static final int AUTHENTICATE_WRONG_USERNAME_PASSWORD_DIALOG_ID = 6;
  protected static final int SELECT_SERVER_TO_DEL_DIALOG_ID = 7;
  protected static final int DEL_SERVER_DIALOG_ID = 8;
  protected static final int ASK_RETURN_LICENSE_DIALOG_ID = 9;
  static final int RETURN_LICENSE_FAILED_ASK_DELETE_SERVER_DIALOG_ID = 10;
  protected static final int ASK_REMOVE_DESIGNFILE_DIALOG_ID = 11;
  static final int MESSAGEBOX_DIALOG_ID = 12;
  protected static final int ABOUT_DIALOG_ID = 13;
  static final int BAD_CERTIFICATE_DIALOG_ID = 14;
  protected static final int ADD_USERNAME_PASSWORD_DIALOG_ID = 15; // display if username and/or password is missing
  protected static final int CHANGE_USERNAME_PASSWORD_DIALOG_ID = 16; // display if username and/or password is missing
  protected static final int SHORTCUT_NAME_DIALOG_ID = 17;
  static final int DATE_DIALOG_ID = 18;
  static final int TIME_DIALOG_ID = 19;
  static final int MESSAGEBOXACTION_DIALOG_ID = 20;
  static final int MUST_CHANGE_PASSWORD_DIALOG_ID = 21;
  protected static final int WANT_CHANGE_PASSWORD_DIALOG_ID = 22;
  protected static final int ASK_RESET_SOLUTIONS_DIALOG_ID = 23;
  static final int ASK_RESTART_SOLUTION_DIALOG_ID = 24;
  static final int LOCATION_SERVICE_DISABLED_DIALOG_ID = 25;
  static final int LOCATION_SERVICE_GPS_DISABLED_DIALOG_ID = 26;
  static final int LOCATION_SERVICE_NEEDED_GPS_DISABLED_DIALOG_ID = 27;
  protected static final int ASK_CHANGE_SERVERNAME_DIALOG_ID = 28;
  protected static final int CONFIRM_CHANGE_SETTINGS_VIA_URL_DIALOG_ID = 29;
  protected static final int MESSAGEBOX_WITH_FINISH_DIALOG_ID = 30;
  static final int RESET_AND_FINISH_WORKFLOW_DIALOG_ID = 31;
  protected static final int CHANGE_AUTHENTICATION_AND_FINISH_WORKFLOW_DIALOG_ID = 32;
  protected static final int MESSAGEBOX_WITH_INTENT_DIALOG_ID = 33;
  protected static final int MESSAGEBOX_TERMINATE_RUNNING_SOLUTIONS_DIALOG_ID = 34;
  protected static final int MESSAGEBOX_DELETE_SERVER_WITH_RUNNING_SOLUTIONS_DIALOG_ID = 35;
  protected static final int MESSAGEBOX_IS_TESTRUN_VALID = 36;
  protected static final int MESSAGEBOX_QUERY_ABORT_TESTRUN = 37;
  protected static final int MESSAGEBOX_QUERY_START_TESTRUN_BATCH = 38;
  protected static final int MESSAGEBOX_QUERY_START_TESTRUN = 39;
  protected static final int MESSAGEBOX_NEXT_TESTRUN_STEP = 40;
  protected static final int NFC_DISABLED_DIALOG_ID = 41;
  protected static final int NFC_DISABLED_PUSH_DIALOG_ID = 42;
  protected static final int WAIT_CURSOR_DIALOG_ID = 43;
  protected static final int CANNOT_SUSPEND_SOLUTION_IN_MODALDIALOG_DIALOG_ID = 44;
  protected static final int SELECT_MULTIPLE_COMBO_VALUES_DIALOG_ID = 45;
  protected static final int GEOMAP_LOCATION_SERVICE_DISABLED_DIALOG_ID = 46;
  protected static final int MESSAGEBOX_OVERWRITE_FILE = 47;

  // error codes of the core API
  static final int k_nErrorNoneAndContinue = 0;
  /**
   * Core API status codes. Values below k_nFirstError (0 and 1) are not errors. k_nFirstError is
   * equal to k_nErrorMustAuthenticate, so a ">= k_nFirstError" test treats 2 and every higher code
   * as an error, as showLastErrorMessageBoxInternal and OnAfterSubmitAndExitWorkflow do.
   */
  static final int k_nWorkflowEndsHere = 1;
  static final int k_nFirstError = 2;
  static final int k_nErrorMustAuthenticate = 2;
  static final int k_nErrorUnauthorized = 3;
  static final int k_nErrorBadCertificate = 4;
  static final int k_nErrorMustChangePassword = 5;
  static final int k_nErrorClientExecutionNotPossible_ServerSessionExpired = 6;
  static final int k_nErrorLoadingDesignFile_DoesNotExist = 7;
  static final int k_nErrorInsufficientRights = 8;
  static final int k_nErrorCorruptPersistentData = 9;
  static final int k_nErrorNetwork = 11;
  static final int k_nErrorConnectToMTServer = 12;

  // shortcuts
  public static final String SHORTCUT_SERVER = "ShortcutServer";
  /**
   * Intent extra keys that carry the server and design path of a launcher shortcut.
   */
  public static final String SHORTCUT_PATH = "ShortcutPath";

  /**
   * Size of the per-activity buffer handed out by getByteReadBuffer: 8192 bytes.
   */
  static final int READ_BUFFER_SIZE = 8192;

  public static final boolean IS_RESIZEABLE_ACTIVITY = true;

  // class for handling screen metrics
  protected CanvasMetrics getDisplayMetrics()
  {
    // A new CanvasMetrics is made on every call, so it reflects the current rotation. The measured
    // values it reads and writes are static and shared by all instances.
    return new CanvasMetrics(this);
  }
  /**
   * Inner class, because it needs the enclosing activity's window, resources and theme. It takes a
   * snapshot of the display when constructed. portraitWidth and portraitHeight always hold
   * portrait-oriented sizes, whatever the current rotation, and isPortrait records which one is
   * really in effect.
   */
  public class CanvasMetrics
  {
    int portraitWidth = 0;
    int portraitHeight = 0;
    float xDpi = 0;
    float yDpi = 0;
    float density = 1.0f;
    float scaledDensity = 1.0f;
    boolean isPortrait = true;
    Context context = null;

    /**
     * Must run on an activity that already has a window, because the rotation is read from the
     * window's display.
     */
    CanvasMetrics(Context contextIn)
    {
      context = contextIn;
      int rotation = getWindow().getWindowManager().getDefaultDisplay().getRotation();
      DisplayMetrics dm = getResources().getDisplayMetrics();
      density = dm.density;
      scaledDensity = dm.scaledDensity;
      // Rotation 0 or 180 is treated as portrait. For 90 or 270 the values are swapped so the
      // portrait fields stay portrait. For example, a landscape display of 2400x1080 gives
      // portraitWidth 1080, portraitHeight 2400, xDpi taken from ydpi, and isPortrait false.
      if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
      {
        portraitWidth = dm.widthPixels;
        portraitHeight = dm.heightPixels;
        xDpi = dm.xdpi;
        yDpi = dm.ydpi;
      }
      else
      {
        portraitWidth = dm.heightPixels;
        portraitHeight = dm.widthPixels;
        xDpi = dm.ydpi;
        yDpi = dm.xdpi;
        isPortrait = false;
      }
      // The persisted tab heights are read on the first construction in the process. If nothing
      // was ever saved, both slots stay -1 and the read repeats on every construction until
      // setTabHeight stores a value.
      if (m_TabHeight_Saved[0] == -1) // load saved heights
      {
        loadTabHeights();
      }
    }

    /**
     * Always 0. getXCanvas subtracts it in its fallback path.
     */
    private int getZeroOffset()
    {
      return 0;
    }

    /**
     * Resolves the theme's actionBarSize once per orientation slot. If the attribute cannot be
     * resolved, the slot stays -1 and that -1 is returned, and asked for again on the next call.
     */
    private int measureActionBarHeight(int a_nOrientationIndex)
    {
      if (m_ActionBarHeight_Measured[a_nOrientationIndex] == -1) // find the action bar size
      {
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
          // Converts the attribute's dimension to pixels. For example, 56 dp at density 2.75 gives
          // 154 px.
          m_ActionBarHeight_Measured[a_nOrientationIndex] = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
      }
      return m_ActionBarHeight_Measured[a_nOrientationIndex];
    }

    /**
     * Reads both orientations from the private "MobileTogetherSettingsTabHeight" preferences. A
     * missing key gives -1, which the rest of the class treats as unknown.
     */
    private void loadTabHeights()
    {
      SharedPreferences oPrefs = context.getSharedPreferences("MobileTogetherSettingsTabHeight", Context.MODE_PRIVATE);
      m_TabHeight_Saved[0] = oPrefs.getInt("TabHeight_Portrait", -1);
      m_TabHeight_Saved[1] = oPrefs.getInt("TabHeight_Landscape", -1);
    }

    /**
     * Writes both slots synchronously with commit. setTabHeight calls this only when a value
     * actually changed.
     */
    private void saveTabHeights()
    {
      SharedPreferences.Editor editor = context.getSharedPreferences("MobileTogetherSettingsTabHeight", Context.MODE_PRIVATE).edit();
      editor.putInt("TabHeight_Portrait", m_TabHeight_Saved[0]);
      editor.putInt("TabHeight_Landscape", m_TabHeight_Saved[1]);
      editor.commit();
    }

    /**
     * Fills the four Y caches for one orientation, but only once the action bar height, the
     * left/right margin and the tab height are all known. The other orientation is updated when
     * its own measurement arrives.
     */
    private void updateMeasuredCanvasSizes(int a_nOrientationIndex)
    {
      // Do not calculate canvas sizes before all of other sizes are measured
      if (m_ActionBarHeight_Measured[a_nOrientationIndex] != -1 && m_LeftRightMarginAndPadding_Measured != -1 && m_TabHeight_Measured[a_nOrientationIndex] != -1)
      {
        // This is the current height: the portrait width in landscape, the portrait height
        // otherwise. Example with height 2400, action bar 154, top offset 72 and tab 132: YCanvas
        // 2174, WithTabs 2042, NoTitleBar 2328, WithTabsNoTitleBar 2196.
        final int nCurrentHeight = !isPortrait ? portraitWidth : portraitHeight;
        final int nActionBarHeight = measureActionBarHeight(a_nOrientationIndex);
        m_YCanvas_Measured[a_nOrientationIndex] = nCurrentHeight - nActionBarHeight - getTopMarginAndPadding();
        m_YCanvasWithTabs_Measured[a_nOrientationIndex] = m_YCanvas_Measured[a_nOrientationIndex] - getTabHeightFor(a_nOrientationIndex);
        m_YCanvasNoTitleBar_Measured[a_nOrientationIndex] = m_YCanvas_Measured[a_nOrientationIndex] + nActionBarHeight;
        m_YCanvasWithTabsNoTitleBar_Measured[a_nOrientationIndex] = m_YCanvasWithTabs_Measured[a_nOrientationIndex] + nActionBarHeight;
      }
    }

    /**
     * Returns the cached width for the current orientation when there is one. Otherwise it returns
     * the current width minus getZeroOffset, that is the plain current width.
     */
    int getXCanvas(boolean a_bIncludeTabsHeight, boolean a_bIgnorePageScrollerHeight)
    {
      final int nOrientationIndex = getOrientationIndex();
      if (a_bIncludeTabsHeight)
      {
        return m_XCanvasWithTabs_Measured[nOrientationIndex] != -1 ? m_XCanvasWithTabs_Measured[nOrientationIndex] : (isPortrait ? portraitWidth : portraitHeight) - getZeroOffset();
      }
      else
      {
        return m_XCanvas_Measured[nOrientationIndex] != -1 ? m_XCanvas_Measured[nOrientationIndex] : (isPortrait ? portraitWidth : portraitHeight) - getZeroOffset();
      }
    }

    // returns height in pixels
    int getYCanvas(boolean a_bIncludeTabsHeight, boolean a_bIncludeActionBarHeight)
    {
      // The first flag subtracts the tab height and the second subtracts the action bar. A cached
      // value is used when present. Otherwise the value is computed from the current height with
      // the same formula updateMeasuredCanvasSizes uses, so both paths agree.
      final int nOrientationIndex = getOrientationIndex();
      if (a_bIncludeTabsHeight)
      {
        if (a_bIncludeActionBarHeight)
        {
          return m_YCanvasWithTabs_Measured[nOrientationIndex] != -1 ? m_YCanvasWithTabs_Measured[nOrientationIndex] : (!isPortrait ? portraitWidth : portraitHeight) - measureActionBarHeight(nOrientationIndex) - getTopMarginAndPadding() - getTabHeightFor(nOrientationIndex);
        }
        else
        {
          return m_YCanvasWithTabsNoTitleBar_Measured[nOrientationIndex] != -1 ? m_YCanvasWithTabsNoTitleBar_Measured[nOrientationIndex] : (!isPortrait ? portraitWidth : portraitHeight) - getTopMarginAndPadding() - getTabHeightFor(nOrientationIndex);
        }
      }
      else
      {
        if (a_bIncludeActionBarHeight)
        {
          return m_YCanvas_Measured[nOrientationIndex] != -1 ? m_YCanvas_Measured[nOrientationIndex] : (!isPortrait ? portraitWidth : portraitHeight) - measureActionBarHeight(nOrientationIndex) - getTopMarginAndPadding();
        }
        else
        {
          return m_YCanvasNoTitleBar_Measured[nOrientationIndex] != -1 ? m_YCanvasNoTitleBar_Measured[nOrientationIndex] : (!isPortrait ? portraitWidth : portraitHeight) - getTopMarginAndPadding();
        }
      }
    }

    /**
     * Uses the orientation captured when this CanvasMetrics was built, not a fresh one.
     */
    int getTabHeight()
    {
      return getTabHeightFor(getOrientationIndex());
    }

    /**
     * Reads fresh display metrics, so the result is the current width in the current rotation.
     * portraitWidth, by contrast, is fixed to portrait.
     */
    int getScreenWidth()
    {
      DisplayMetrics metrics = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(metrics);
      return metrics.widthPixels;
    }

    /**
     * Like getScreenWidth, the height is read fresh for the current rotation.
     */
    int getScreenHeight()
    {
      DisplayMetrics metrics = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(metrics);
      return metrics.heightPixels;
    }

    /**
     * 0 for portrait and 1 for landscape. This is the index into every two-slot static array
     * above.
     */
    int getOrientationIndex()
    {
      return !isPortrait ? 1 : 0;
    }

    /**
     * Rebuilds the current width from the portrait snapshot. In landscape it is the portrait
     * height.
     */
    int getCurrentWidth()
    {
      return isPortrait ? portraitWidth : portraitHeight;
    }

    /**
     * Rebuilds the current height from the portrait snapshot. In landscape it is the portrait
     * width.
     */
    int getCurrentHeight()
    {
      return isPortrait ? portraitHeight : portraitWidth;
    }

    /**
     * True only after setTabHeight ran for the current orientation in this process. A value read
     * back from preferences does not count.
     */
    boolean hasTabHeightMeasured()
    {
      return m_TabHeight_Measured[getOrientationIndex()] != -1;
    }

    int getActionBarHeight()
    {
      return measureActionBarHeight(getOrientationIndex());
    }

    // measured top offset of the container, 25 dp as default
    private int getTopMarginAndPadding()
    {
      // Uses the measured offset when it is known, otherwise 25 dp rounded to pixels. For example,
      // at density 3 the fallback is 75 px.
      return m_TopMarginAndPadding_Measured != -1 ? m_TopMarginAndPadding_Measured : getDpToPx(25f);
    }

    /**
     * Looks up the tab height in this order: measured for this orientation, saved for this
     * orientation, measured for the other orientation, then a fixed 96 px. For example, in
     * landscape with nothing measured or saved and portrait measured at 140, it returns 140. A
     * value saved for the other orientation is not consulted.
     */
    int getTabHeightFor(int a_nOrientationIndex)
    {
      if (m_TabHeight_Measured[a_nOrientationIndex] != -1)
        return m_TabHeight_Measured[a_nOrientationIndex];
      if (m_TabHeight_Saved[a_nOrientationIndex] != -1)
        return m_TabHeight_Saved[a_nOrientationIndex];
      // fall back to the height measured in the other orientation
      int nOtherOrientationIndex = a_nOrientationIndex == 0 ? 1 : 0;
      if (m_TabHeight_Measured[nOtherOrientationIndex] != -1)
        return m_TabHeight_Measured[nOtherOrientationIndex];
      return 96;
    }

    /**
     * The value is static and shared by all activities. Only the canvas caches of the current
     * orientation are recomputed. The other orientation picks up the new offset on its next
     * update.
     */
    public void setTopMarginAndPadding(int a_nTopMarginAndPadding)
    {
      m_TopMarginAndPadding_Measured = a_nTopMarginAndPadding;
      updateMeasuredCanvasSizes(getOrientationIndex());
    }

    /**
     * Records the measured height and refreshes the canvas caches. It writes to preferences only
     * when the value differs from the saved one, so repeated layouts with the same height cause no
     * disk write.
     */
    public void setTabHeight(int a_nHeight)
    {
      final int nOrientationIndex = getOrientationIndex();
      m_TabHeight_Measured[nOrientationIndex] = a_nHeight;
      updateMeasuredCanvasSizes(nOrientationIndex);

      if (m_TabHeight_Saved[nOrientationIndex] != a_nHeight)
      {
        m_TabHeight_Saved[nOrientationIndex] = a_nHeight;
        saveTabHeights();
      }
    }
  }

  /**
   * Each capability check calls GetDeviceCapabilities, which fills the flags first, so these
   * methods can be called before any explicit initialization.
   */
  boolean IsTelephonyAvailable()
  {
    return GetDeviceCapabilities()[0];
  }

  /**
   * initDeviceInfos copies the telephony feature into this slot, so SMS is reported as available
   * exactly when telephony is.
   */
  boolean IsSMSAvailable()
  {
    return GetDeviceCapabilities()[1];
  }

  boolean IsCameraAvailable()
  {
    return GetDeviceCapabilities()[2];
  }

  boolean IsGeolocationAvailable()
  {
    return GetDeviceCapabilities()[3];
  }

  boolean IsNFCAvailable()
  {
    return GetDeviceCapabilities()[4];
  }

  /**
   * Shows the message as a long toast through the application context. That context is set by the
   * first onCreate, so this must not be called before then.
   */
  public static void MobileTogetherAssertFailed(String a_sMsg)
  {
    Toast.makeText(s_m_oApplicationContext, a_sMsg, Toast.LENGTH_LONG).show();
  }

  // static variables
  static Thread.UncaughtExceptionHandler s_m_DefaultUEH = null;
  /**
   * s_m_DefaultUEH keeps the handler that was installed before ours, so ours can pass the crash
   * on.
   */
  static Thread.UncaughtExceptionHandler s_m_UEH = null;

  // intermediate builds offer to send a crash report by e-mail
  static synchronized void EnsureUncaughtExceptionHandler()
  {
    // Installs the handler once per process, and only for intermediate builds. The method is
    // synchronized, so two activities created at the same time cannot install it twice. Calling
    // GetApiWithoutWorkflow here also loads the native library.
    if (s_m_UEH == null && GetApiWithoutWorkflow().IsIntermediateBuild())
    {
      // The report collects OS version, device name, build date, client version, the stack, the
      // cause with its stack, and the last logcat lines. It is offered through an ACTION_SEND
      // email intent. NEW_TASK is required because the intent is started from the application
      // context, not from an activity.
      s_m_UEH = new Thread.UncaughtExceptionHandler()
      {
        @Override
        public void uncaughtException(Thread thread, Throwable e)
        {
          if (s_m_oApplicationContext != null)
          {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String sCause = "";
            String sCauseStack;
            if (e.getCause() != null)
            {
              StringWriter swCause = new StringWriter();
              PrintWriter pwCause = new PrintWriter(swCause);
              e.getCause().printStackTrace(pwCause);
              sCause = e.getCause().toString();
              sCauseStack = swCause.toString();
            }
            else
            {
              sCauseStack = "";
            }
            String sReport = "OS version: " + MobileTogetherSettings.getOsVersion() + "\nManufacturer: " + MobileTogetherSettings.getDeviceName() + "\nBuildDate: " + MobileTogetherSettings.getBuildDate()
                + "\nVersion: " + s_m_sClientVersion + "\n\n\nStack:\n"
                + sw.toString() + "\n\n\nCause: " + sCause + "\nCauseStack:\n" + sCauseStack + "\n\n\nLogcat:\n"
                + getLogCat();
            String[] arrRecipients = {"crash-reports@mail.example"};
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Intent.EXTRA_EMAIL, arrRecipients);
            intent.putExtra(Intent.EXTRA_SUBJECT, "MobileTogether crash");
            intent.putExtra(Intent.EXTRA_TEXT, sReport);
            try
            {
              s_m_oApplicationContext.startActivity(intent);
            }
            catch (Exception e2)
            {
              e2.printStackTrace();
            }
          }
          else
          {
            Log.e("MTActivityBase", "No application context set");
          }
          // After offering the report, the crash is passed on to the previous default handler, so
          // the platform's usual crash handling still runs.
          if (s_m_DefaultUEH != null)
          {
            s_m_DefaultUEH.uncaughtException(thread, e);
          }
        }
      };
      // The current default is read before ours replaces it. Otherwise the chained call would
      // invoke our own handler again.
      s_m_DefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
      Thread.setDefaultUncaughtExceptionHandler(s_m_UEH);
    }
  }

  /**
   * Returns the app's internal files directory with a trailing separator. With no application
   * context it returns an empty string, so directories built from it become relative paths.
   */
  static String GetDeviceDirectoryBase()
  {
    String sBaseDirectory;
    if (s_m_oApplicationContext == null)
    {
      LogE("MobileTogetherActivityBase", "GetDeviceDirectoryDefault: Application context is null");
      sBaseDirectory = "";
    }
    else
    {
      // always use internal storage
      sBaseDirectory = s_m_oApplicationContext.getFilesDir().getAbsolutePath() + File.separator;
    }
    return sBaseDirectory;
  }

  /**
   * One process-wide API object bound to the invalid workflow key. It serves calls that do not
   * belong to a workflow, such as error texts from the ...WithoutWorkflow message boxes and the
   * build checks.
   */
  protected static MobileTogetherCoreAPI GetApiWithoutWorkflow()
  {
    EnsureNdkLibraryLoaded(s_m_k_oApiWithoutWorkflow);
    return s_m_k_oApiWithoutWorkflow;
  }

  // a red component of 1000 marks a transparent color
  static int GetColorFromRGB(int[] arrRGB)
  {
    // Example: {1000, 5, 9} gives a fully transparent color, because green and blue are ignored
    // once red is 1000. {12, 34, 56} gives the opaque color with those components.
    return arrRGB[0] == 1000 ? Color.argb(0, 0, 0, 0) : Color.rgb(arrRGB[0], arrRGB[1], arrRGB[2]);
  }

  public static int GetLabelTextColor()
  {
    return s_m_LabelTextColor;
  }

  /**
   * Cached after the first call. The directory is created if missing, and the result of mkdirs is
   * ignored.
   */
  static String GetDeviceDirectorySolutionFiles()
  {
    if (s_m_sSolutionFilesDirectory == null)
    {
      s_m_sSolutionFilesDirectory = GetDeviceDirectoryBase() + "SolutionFiles";
      File oFile = new File(s_m_sSolutionFilesDirectory);
      if (!oFile.exists())
      {
        oFile.mkdirs();
      }
    }
    return s_m_sSolutionFilesDirectory;
  }

  /**
   * Uses this activity's getFilesDir but caches the result in a static field. The path computed by
   * the first caller is therefore kept for the whole process.
   */
  protected String getSaveRunningSolutionDirectory()
  {
    if (s_m_sSaveRunningSolutionDirectory == null)
    {
      // use private application directory for saving running solution state information (internal storage)
      s_m_sSaveRunningSolutionDirectory = getFilesDir().getAbsolutePath() + File.separator + "RunningSolutions";
      File oFile = new File(s_m_sSaveRunningSolutionDirectory);
      if (!oFile.exists())
      {
        oFile.mkdirs();
      }
    }
    return s_m_sSaveRunningSolutionDirectory;
  }

  /**
   * Clears everything below the temp directory but keeps the directory itself, so its cached path
   * stays valid.
   */
  static void DeleteMobileTogetherTempDirectoryContent()
  {
    String sTempDir = GetMobileTogetherTempFileDirectory();
    if (sTempDir != null)
    {
      // keep the temp directory itself
      deleteRecursive(new File(sTempDir), true);
    }
  }

  /**
   * Works depth-first. The flag applies only to the top level: every child directory is removed
   * entirely. If listFiles returns null, for example on an I/O error, no children are visited.
   * Failed deletes are ignored. Example: Temp/Attachments/a.png with the flag set deletes a.png
   * and Attachments but keeps Temp.
   */
  static void deleteRecursive(File fileOrDirectory, boolean a_bLeaveDirectory)
  {
    if (fileOrDirectory.isDirectory())
    {
      File [] children = fileOrDirectory.listFiles();
      if (children != null)
      {
        final int nCount = children.length;
        for (int nIdx = 0; nIdx < nCount; ++nIdx)
        {
          deleteRecursive(children[nIdx]);
        }
      }
    }
    if (!a_bLeaveDirectory)
    {
      fileOrDirectory.delete();
    }
  }
  static void deleteRecursive(File fileOrDirectory)
  {
    deleteRecursive(fileOrDirectory, false);
  }

  /**
   * Builds "language-country" from the default locale, for example "de-AT". A locale without a
   * country gives a trailing dash, for example "en-".
   */
  static String getLanguage()
  {
    Locale locale = Locale.getDefault();
    return locale.getLanguage() + "-" + locale.getCountry();
  }

  /**
   * Runs logcat in dump mode (-d), limited to the last 300 lines (-t 300), and joins the lines
   * with CRLF. Any IOException gives an empty string, so the crash report is still built.
   */
  static String getLogCat()
  {
    try
    {
      Process process = Runtime.getRuntime().exec("logcat -d -t 300");
      BufferedReader reader = process != null ? new BufferedReader(new InputStreamReader(process.getInputStream())) : null;
      if (reader != null)
      {
        StringBuilder builder = new StringBuilder();
        String sLine;
        while ((sLine = reader.readLine()) != null)
        {
          builder.append(sLine + "\r\n");
        }
        reader.close();
        return builder.toString();
      }
    }
    catch (IOException e)
    {
    }
    return "";
  }

  /**
   * Returns "" when the application context or its resources are missing, so callers get empty
   * text instead of a NullPointerException. An unknown id still throws Resources.NotFoundException
   * from getString.
   */
  public static String getResourceString(int nResourceId)
  {
    if (s_m_oApplicationContext == null)
    {
      LogE("MobileTogetherActivityBase", "getResourceString: Application context is null");
      return "";
    }
    Resources resources = s_m_oApplicationContext.getResources();
    if (resources == null)
    {
      LogE("MobileTogetherActivityBase", "getResourceString: Resource is null");
      return "";
    }
    return resources.getString(nResourceId);
  }

  /**
   * Looks a string up in another language without touching the app's own resources. It builds a
   * separate Resources object over the same assets with a copied Configuration whose locale is
   * sLanguage, for example "fr". Normal resource fallback applies. A missing id prints the trace
   * and returns "".
   */
  public static String getResourceStringForLang(int nResourceId, String sLanguage)
  {
    String sResult = "";
    if (s_m_oApplicationContext == null)
    {
      LogE("MobileTogetherActivityBase", "getResourceStringForLang: Application context is null");
      return "";
    }
    Resources resources = s_m_oApplicationContext.getResources();
    if (resources == null)
    {
      LogE("MobileTogetherActivityBase", "getResourceStringForLang: Resource is null");
      return "";
    }
    // The configuration is copied so the locale change never reaches the Configuration object of
    // the shared resources.
    Configuration configuration = new Configuration(resources.getConfiguration());
    Locale oldLocale = configuration.locale;
    configuration.locale = new Locale(sLanguage);
    Resources langResources = new Resources(resources.getAssets(), resources.getDisplayMetrics(), configuration);
    try
    {
      sResult = langResources.getString(nResourceId);
    }
    catch (Resources.NotFoundException e)
    {
      e.printStackTrace();
    }
    // restore the previous locale
    configuration.locale = oldLocale;
    new Resources(resources.getAssets(), resources.getDisplayMetrics(), configuration);
    return sResult;
  }

  /**
   * Volatile because it is written on the UI thread and read by the uncaught-exception handler,
   * which may run on any thread. Only the first onCreate sets it.
   */
  protected static volatile Context s_m_oApplicationContext;
  /**
   * Static, so there is one task across all activities, and it survives activity recreation. null
   * means no task is running. dispatchTouchEvent, onExecuteAsyncTask and the credential dialogs
   * all check it.
   */
  protected static ProgressTask m_Task;
  /**
   * True while the indeterminate spinner is shown in the action bar. onCreateOptionsMenu reads it,
   * and it is saved with the instance state.
   */
  protected boolean m_bIsSupportProgressBarIndeterminateVisibility = false;
  /**
   * Clears the slot only when the finishing task is the current one, so a late callback from an
   * older task cannot free the slot of a newer one. Static and synchronized like the other
   * accessors of the shared slot.
   */
  static synchronized void ResetTask(ProgressTask task)
  {
    if (m_Task != null && task == m_Task)
      m_Task = null;
  }
  private MobileTogetherCoreAPI m_oApiWithWorkflow = null;
  /**
   * Creates the workflow API lazily and loads the native library first. On later calls it only
   * copies the current m_nWorkflowKey into the existing object, so every caller shares one
   * instance, and that instance follows key changes made by RestoreInstanceState or SetApi.
   */
  public MobileTogetherCoreAPI GetApi()
  {
    if (m_oApiWithWorkflow == null)
    {
      m_oApiWithWorkflow = new MobileTogetherCoreAPI(m_nWorkflowKey);
      EnsureNdkLibraryLoaded(m_oApiWithWorkflow);
    }
    else
    {
      // if workflow key has changed, simply update the internally stored workflow key
      m_oApiWithWorkflow.workflowKey = m_nWorkflowKey;
    }
    return m_oApiWithWorkflow;
  }

  /**
   * Adopts the given API and takes over its workflow key, so the next GetApi returns this object
   * without changing its key. The argument must not be null.
   */
  void SetApi(MobileTogetherCoreAPI apiWithWorkflowIn)
  {
    m_oApiWithWorkflow = apiWithWorkflowIn;
    m_nWorkflowKey = m_oApiWithWorkflow.workflowKey;
  }

  /**
   * The pending server name and the server to change are cleared before the outcome is handled. On
   * success, the new password is stored on the ServerConfig and marked as set. This method does
   * not save the settings.
   */
  protected void OnAfterAsyncTaskChangedPassword(boolean bSuccess, ServerConfig a_oServerToChangePassword, String a_sNewPassword)
  {
    m_sServerNameToHandle = null;
    m_ServerToChangePassword = null;

    if (bSuccess)
    {
      a_oServerToChangePassword.passwordFlag = true;
      a_oServerToChangePassword.password = a_sNewPassword;

      showMessageBox(R.string.mobcore_password_changed);
    }
    else // cannot proceed
    {
      showLastErrorMessageBoxWithoutWorkflow();
    }
  }

  /**
   * A failed license check shows the last error of the API without a workflow and finishes the
   * activity once the box is closed.
   */
  void OnAfterAsyncTaskCheckLicense(boolean a_bSuccess)
  {
    if (!a_bSuccess)
    {
      showLastErrorMessageBoxWithoutWorkflow(true);
    }
  }

  /**
   * On success the working activity's pending timers and actions continue. On failure the error
   * box does this itself when it closes.
   */
  void OnAfterAsyncTaskSendInfosetToEmbeddedServer(boolean a_bSuccess)
  {
    if (!a_bSuccess)
    {
      showLastErrorMessageBox();
    }
    else
    {
      checkTimersAndActionsToContinue();
    }
  }

  void OnAfterAsyncTaskFailed(long [] a_arrServerParametersToChange)
  {
    // Credential errors are handled first, by opening their own dialogs. Otherwise the design-file
    // error asks whether to remove the design, except on the splash screen, where the plain error
    // is shown and the splash finishes after the box.
    if (!IsShowUsernamePasswordDialogs())
    {
      if (GetApi().isAskRemoveDesignFile() && !(this instanceof MobileTogetherSplashScreenActivity))
      {
        // ask remove DesignFile
        showLastErrorMessageBox(ASK_REMOVE_DESIGNFILE_DIALOG_ID);
      }
      else
      {
        showLastErrorMessageBox(this instanceof MobileTogetherSplashScreenActivity);
      }
    }
  }

  /**
   * True for the same status codes that IsShowUsernamePasswordDialogs turns into dialogs.
   * Insufficient rights counts only in a customized app. The two methods must stay in step.
   */
  boolean IsLastErrorToShowPasswordDialog()
  {
    int nLastErrorCode = GetApi().getLastErrorId();
    return nLastErrorCode == k_nErrorMustAuthenticate || (nLastErrorCode == k_nErrorInsufficientRights &&
                                                    MobileTogetherAppBase.GetInstance().IsAppCustomized()) || nLastErrorCode == k_nErrorUnauthorized || nLastErrorCode == k_nErrorBadCertificate || nLastErrorCode == k_nErrorMustChangePassword  || nLastErrorCode == k_nErrorLoadingDesignFile_DoesNotExist;
  }

  /**
   * Maps each credential-related status to its dialog and returns true when one was shown, so
   * callers skip the generic error box. Must-authenticate opens the re-authenticate dialog,
   * unauthorized the wrong-credentials dialog, and a missing design file the restart question.
   */
  protected boolean IsShowUsernamePasswordDialogs()
  {
    int nStatusCode = GetApi().getLastErrorId();
    if (nStatusCode == k_nErrorMustAuthenticate)
    {
      showDialog(REAUTHENTICATE_DIALOG_ID); return true;
    }
    else if (nStatusCode == k_nErrorInsufficientRights && MobileTogetherAppBase.GetInstance().IsAppCustomized())
    {
      // Shows the server's text first. The change-credentials dialog follows only if the user
      // presses the button, because MessageBoxListener ignores the follow-up on cancel.
      showMessageBox(GetApi().getLastErrorString(), CHANGE_USERNAME_PASSWORD_DIALOG_ID); return true;
    }
    else if (nStatusCode == k_nErrorUnauthorized)
    {
      showDialog(AUTHENTICATE_WRONG_USERNAME_PASSWORD_DIALOG_ID); return true;
    }
    else if (nStatusCode == k_nErrorBadCertificate)
    {
      Bundle bundle = new Bundle();
      bundle.putString("msg", GetApi().getLastErrorString());
      showDialog(BAD_CERTIFICATE_DIALOG_ID, bundle); return true;
    }
    else if (nStatusCode == k_nErrorMustChangePassword)
    {
      showDialog(MUST_CHANGE_PASSWORD_DIALOG_ID); return true;
    }
    else if (nStatusCode == k_nErrorLoadingDesignFile_DoesNotExist)
    {
      Bundle bundle = new Bundle();
      bundle.putString("msg", GetApi().getLastErrorString());
      showDialog(ASK_RESTART_SOLUTION_DIALOG_ID, bundle); return true;
    }
    return false;
  }

  /**
   * Reports on the dialog that onPrepareDialog saw last. Any other dialog still open is not
   * considered.
   */
  boolean IsShowingDialog()
  {
    return m_LastPreparedDialog != null && m_LastPreparedDialog.isShowing();
  }

  /**
   * After the license was returned, the server is removed from settings. On failure, credential
   * dialogs come first. Otherwise an error box appears, and pressing its button leads to the
   * question whether to delete the server anyway.
   */
  void OnAfterAsyncTaskReturnedLicense(boolean bSuccess)
  {
    if (bSuccess)
    {
      if (m_sServerNameToHandle != null)
      {
        getSettings().removeServerByName(m_sServerNameToHandle);
        m_sServerNameToHandle = null;
        OnDeletedServer();
      }
    }
    else if (!IsShowUsernamePasswordDialogs())
    {
      showLastErrorMessageBoxWithoutWorkflow(RETURN_LICENSE_FAILED_ASK_DELETE_SERVER_DIALOG_ID);
    }
  }

  /**
   * Updates the design list as a non-static update, so designs the server no longer lists are
   * kept.
   */
  void OnAfterAsyncTaskGetDesignFileUpdate(long a_nDesignFileCount)
  {
    UpdateDesignFiles(a_nDesignFileCount, false);
  }

  /**
   * Starts as the invalid key and is restored from instance state. GetApi copies it into the
   * workflow API on each call.
   */
  long m_nWorkflowKey = s_m_k_nInvalidWorkflowKey;
  /**
   * The last error box is shown first. With no error (status below 2),
   * showLastErrorMessageBoxInternal has already set finish-after-box, and these flags add ending
   * the workflow and, unless the submit was this activity's own, returning to the overview when
   * the box closes.
   */
  void OnAfterSubmitAndExitWorkflow(boolean bOwnSubmit)
  {
    showLastErrorMessageBox();
    if (GetApi().getLastErrorId() < k_nFirstError)
    {
      m_bEndWorkflowAfterMessageBox = true;
      m_bGoBackToSolutionsOverviewAfterMessageBox = !bOwnSubmit;
    }
  }

  /**
   * Default feedback after a server was removed. Activities with a server list override this to
   * refresh it.
   */
  protected void OnDeletedServer()
  {
    Toast.makeText(this, R.string.deleted, Toast.LENGTH_SHORT).show();
  }

  /**
   * Static, so any activity can close the wait cursor another one opened. At most one wait cursor
   * exists at a time.
   */
  private static ProgressDialog s_m_WaitCursorDialog;
  protected static void ensureWaitCursorClosed()
  {
    if (s_m_WaitCursorDialog != null && s_m_WaitCursorDialog.isShowing())
      s_m_WaitCursorDialog.dismiss();
  }
  /**
   * my_setProgressBarIndeterminateVisibility checks this, so the action-bar spinner is not shown
   * on top of a visible wait cursor.
   */
  protected static boolean isShowingWaitCursor()
  {
    return s_m_WaitCursorDialog != null && s_m_WaitCursorDialog.isShowing();
  }

  static class WaitCursorDialog extends ProgressDialog
  {
    public WaitCursorDialog(Context context)
    {
      super(context);
    }

    @Override
    public void dismiss()
    {
      super.dismiss();
    }

    @Override
    public void show()
    {
      super.show();
    }
  }

  protected void OnAfterAsyncTaskGetAvailableDesignFilePathAndDescription(long nDesignFileCount)
  {
  }

  /**
   * The solutions overview is the MobileTogetherActivity. Dialog handlers use this check to avoid
   * finishing the overview itself.
   */
  boolean IsSolutionsOverview()
  {
    return this instanceof MobileTogetherActivity;
  }

  /**
   * Rebuilds the options menu, so onCreateOptionsMenu adds or drops the spinner item according to
   * the current flag.
   */
  void myInvalidateOptionsMenu()
  {
    super.invalidateOptionsMenu();
  }

  /**
   * Returns the settings singleton, which onCreate may replace with the instance retained across a
   * configuration change.
   */
  protected MobileTogetherSettings getSettings()
  {
    return MobileTogetherSettings.getInstance();
  }

  /**
   * Rounds to the nearest pixel. For example, 25 dp at density 2.625 is 65.625 + 0.5 = 66.125,
   * which gives 66 px.
   */
  public int getDpToPx(float dp)
  {
    return (int)(dp * getResources().getDisplayMetrics().density + 0.5f);
  }
  /**
   * Rounds to the nearest dp. For example, 100 px at density 3 is 33.33 + 0.5, which gives 33.
   */
  int getPxToDp(float px)
  {
    return (int)(px / getResources().getDisplayMetrics().density + 0.5f);
  }

  /**
   * scaledDensity cached on first use. -1 means unknown. onCreate resets it, so a font-scale
   * change is picked up when the activity is recreated.
   */
  static float m_nScaledDensity = -1.0f;

  /**
   * Not rounded. For example, 14 sp at scaledDensity 3.0 gives 42.0 px.
   */
  float getSpToPx(float sp)
  {
    if (m_nScaledDensity == -1)
      m_nScaledDensity = getResources().getDisplayMetrics().scaledDensity;

    return sp * m_nScaledDensity;
  }

  /**
   * The inverse of getSpToPx, with the same lazy fill of the cached scaledDensity.
   */
  float getPxToSp(float px)
  {
    if (m_nScaledDensity == -1)
      m_nScaledDensity = getResources().getDisplayMetrics().scaledDensity;

    return px / m_nScaledDensity;
  }

  /**
   * Shared by the cancel button and the back key of the credential dialogs. It drops the saved
   * task state, so the interrupted task is not retried, and it finishes a splash screen, which has
   * nothing left to show.
   */
  class DialogDismissHandler
  {
    void dismissAndReset(DialogInterface dialog)
    {
      if (dialog != null)
        dialog.dismiss();
      m_TaskSettingsSafe = null;
      if (MobileTogetherActivityBase.this instanceof MobileTogetherSplashScreenActivity)
        finish();
    }
  }
  /**
   * Adapts a button press to dismissAndReset.
   */
  class DismissOnClickListener extends DialogDismissHandler implements DialogInterface.OnClickListener
  {
    @Override
    public void onClick(DialogInterface dialog, int nWhich)
    {
      dismissAndReset(dialog);
    }
  }
  /**
   * Adapts the back key or a cancel to dismissAndReset.
   */
  class DismissOnCancelListener extends DialogDismissHandler implements DialogInterface.OnCancelListener
  {
    @Override
    public void onCancel(DialogInterface dialog)
    {
      dismissAndReset(dialog);
    }
  }
  /**
   * The OK button calls cancel, which routes into onCancel, so both the button and the back key
   * finish the activity.
   */
  class FinishOnCancelListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener
  {
    @Override
    public void onCancel(DialogInterface dialog)
    {
      if (dialog != null)
        dialog.dismiss();
      finish();
    }
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
      dialog.cancel();
    }
  }
  /**
   * On Yes, it terminates the running solutions of the server captured when the dialog was
   * created, then calls the hook on the given activity. No and cancel only close the dialog.
   */
  class TerminateSolutionsConfirmListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener
  {
    String serverName = "";
    MobileTogetherActivityBase activity = null;

    TerminateSolutionsConfirmListener(MobileTogetherActivityBase a_activity, String a_serverName)
    {
      activity = a_activity;
      serverName = a_serverName;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
      if (dialog != null)
        dialog.dismiss();
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
      dialog.dismiss();
      TerminateRunningSolutionsForServer(serverName);
      activity.AfterTerminateRunningSolutionsMessageBox();
    }
  }
  /**
   * A request code of -1 starts the intent with startActivity. Any other value uses
   * startActivityForResult, which this class overrides to check first that some activity can
   * handle the intent.
   */
  class StartIntentListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener
  {
    Intent intent;
    int requestCode;

    StartIntentListener(Intent a_intent, int a_requestCode)
    {
      intent = a_intent;
      requestCode = a_requestCode;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
      if (dialog != null)
        dialog.dismiss();
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
      dialog.dismiss();
      if (requestCode == -1)
        startActivity(intent);
      else
        startActivityForResult(intent, requestCode);
    }
  }
  /**
   * On Yes, it terminates the server's running solutions, records the server name, and then asks
   * whether to return the license, continuing the delete-server flow.
   */
  class TerminateServerSolutionsListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener
  {
    String serverName;

    TerminateServerSolutionsListener(String a_serverName)
    {
      serverName = a_serverName;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
      if (dialog != null)
        dialog.dismiss();
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
      dialog.dismiss();
      TerminateRunningSolutionsForServer(serverName);
      SetServerNameToHandle(serverName);
      showDialog(ASK_RETURN_LICENSE_DIALOG_ID);
    }
  }

  /**
   * GetRunningSolutionFilePaths returns a flat array of pairs: server, path, server, path, and so
   * on. length/2 pairs are read, so a trailing odd element is ignored (length 5 gives 2 pairs).
   * Only solutions of the named server that still report as running are uninitialized. The
   * workflow manager then drops workflows that are no longer active.
   */
  protected void TerminateRunningSolutionsForServer(String a_serverName)
  {
    MobileTogetherCoreAPI api = GetApi();
    String [] strarrRunningSolutions = api.GetRunningSolutionFilePaths();
    if (strarrRunningSolutions != null)
    {
      // pairs of server name and file path
      int nCount = strarrRunningSolutions.length/2;
      for (int nIdx = 0; nIdx < nCount; ++nIdx)
      {
        // Even indexes hold server names, and the following odd index holds the path.
        int nCollectionIdx = 2 * nIdx;
        String sServerName = strarrRunningSolutions[nCollectionIdx];
        String sFilePath = strarrRunningSolutions[nCollectionIdx + 1];
        if (sServerName.equals(a_serverName) && api.IsRunningSolution(a_serverName, sFilePath))
        {
          api.UnInitializeSolution(a_serverName, sFilePath);
        }
      }

      WorkflowManager.getInstance().removeInactive();
    }
  }

  /**
   * The server name travels in the bundle to onCreateDialog, where the confirm listener captures
   * it. Title and message are filled in onPrepareDialog.
   */
  public void ShowMessageBox_DeleteServerWithRunningSolutions(String serverName)
  {
    Bundle bundle = new Bundle();
    String sTitle = getString(MobileTogetherAppBase.GetInstance().GetResourceId_AppName());
    String sTranslatedMessageText = getString(R.string.mobcore_ServerConnectionDetails_Message_DeleteServerAndTerminateRunningSolutions);
    bundle.putString("title", sTitle);
    bundle.putString("msg", sTranslatedMessageText);
    bundle.putString("serverName", serverName);
    showDialog(MESSAGEBOX_DELETE_SERVER_WITH_RUNNING_SOLUTIONS_DIALOG_ID, bundle);
  }

  /**
   * Same as the delete variant, but with a caller-chosen message, and the Yes path ends in
   * AfterTerminateRunningSolutionsMessageBox instead of the license question.
   */
  public void ShowMessageBox_TerminateRunningSolutions(int resourceId, String serverName)
  {
    Bundle bundle = new Bundle();
    String sTitle = getString(MobileTogetherAppBase.GetInstance().GetResourceId_AppName());
    String sTranslatedMessageText = getString(resourceId);
    bundle.putString("title", sTitle);
    bundle.putString("msg", sTranslatedMessageText);
    bundle.putString("serverName", serverName);
    showDialog(MESSAGEBOX_TERMINATE_RUNNING_SOLUTIONS_DIALOG_ID, bundle);
  }

  protected void AfterTerminateRunningSolutionsMessageBox()
  {
    // override in some activities
  }

  /**
   * Tells a button press apart from a cancel (back key). onClick clears canContinue and then calls
   * cancel, so both paths end in onCancel, where the flag says which one happened. The finish
   * branch ends the workflow if asked, closes sub-activities and this one, and may return to the
   * overview.
   */
  class MessageBoxListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener
  {
    private boolean canContinue = true;

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
      canContinue = false;
      dialog.cancel();
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
      // The flag is read and reset at once because the managed dialog, and this listener with it,
      // is reused for the next message box.
      boolean bButtonPressed = !canContinue;
      canContinue = true; // the dialog and this listener are reused for the next message box
      if (dialog != null)
        dialog.dismiss();
      // The follow-up id is copied and cleared before anything else runs, so a follow-up that
      // opens another message box starts with no stale id.
      int nAdditionalDialogToShow = m_nAdditionalDialogToShow;
      m_nAdditionalDialogToShow = 0;
      // Only the finish branch acts on the workflow flags, so a box shown without finish-after-box
      // never ends a workflow.
      if (m_bFinishActivityAfterMessageBox)
      {
        if (m_bEndWorkflowAfterMessageBox)
          EndWorkflow();
        MobileTogetherWorkingActivity.finishAllSubActivities();
        finish();

        // after calling GoBackToSolutionsOverview, MobileTogetherActivityBase is replaced by MobileTogetherActivity
        if (m_bGoBackToSolutionsOverviewAfterMessageBox)
          GoBackToSolutionsOverview();
      }
      else
      {
        // For example, with CHANGE_USERNAME_PASSWORD_DIALOG_ID pending, pressing OK opens that
        // dialog while the back key skips it. Pending timers and actions continue in both cases.
        if (bButtonPressed && nAdditionalDialogToShow != 0)
          showDialog(nAdditionalDialogToShow);
        checkTimersAndActionsToContinue();
      }
    }
  }

  /**
   * These flags are set for each message box before it is shown and are read when it closes. They
   * are saved with the instance state, so a box left open across recreation still acts correctly.
   */
  private boolean m_bFinishActivityAfterMessageBox = false;
  private boolean m_bEndWorkflowAfterMessageBox = false;
  private boolean m_bGoBackToSolutionsOverviewAfterMessageBox = false;
  /**
   * Recorded by onPrepareDialog, and read by IsShowingDialog.
   */
  private Dialog m_LastPreparedDialog = null;
  /**
   * Allocated on first use by getByteReadBuffer and reused for the life of the activity.
   */
  private byte [] m_arrByteReadBuffer = null;
  /**
   * 0 means no follow-up dialog. Any other value is the id MessageBoxListener shows after a button
   * press.
   */
  private int m_nAdditionalDialogToShow = 0;
  ServerConfig m_ServerToChangePassword = null;
  /**
   * Set by the server list and delete dialogs, and read by the license, reset and credential
   * dialogs to decide which server they act on.
   */
  String m_sServerNameToHandle = null; // ServerName for delete server and similar actions

  protected static void MeasureExecutionTimeSectionBegin(String sSectionName)
  {
  }
  protected static void MeasureExecutionTimeSectionEnd()
  {
  }

  /**
   * Set after the custom app reset the persisted data of the current design in the
   * reset-and-finish dialog.
   */
  boolean m_bCustomAppHasResetPersistentData = false;
  /**
   * Set by setSpecificLightTheme. It makes isLightTheme and isSystemLightTheme disregard the
   * system's night mode.
   */
  boolean m_bHasSetSpecificLightTheme = false;

  protected ServerConfig GetServerToChangePassword()
  {
    return m_ServerToChangePassword;
  }

  protected void SetServerToChangePassword(ServerConfig a_oServerToChangePassword)
  {
    m_ServerToChangePassword = a_oServerToChangePassword;
  }

  protected void SetServerNameToHandle(String a_sServerNameToHandle)
  {
    m_sServerNameToHandle = a_sServerNameToHandle;
  }

  void SetLastPreparedDialog(Dialog a_oDialog)
  {
    m_LastPreparedDialog = a_oDialog;
  }

  /**
   * Returns the same array on every call, so two readers in the same activity must not use it at
   * the same time.
   */
  final byte[] getByteReadBuffer()
  {
    if (m_arrByteReadBuffer == null)
    {
      m_arrByteReadBuffer = new byte[READ_BUFFER_SIZE];
    }
    return m_arrByteReadBuffer;
  }

  /**
   * The order matters. The cached scale is reset. The application context is set before
   * super.onCreate, so the static helpers and the crash handler can use it. The handler is
   * installed next, and then any retained state is restored. A running task is reattached, so its
   * progress UI and result go to this new instance.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    LogD("onCreate");
    m_nScaledDensity = -1.0f;
    if (s_m_oApplicationContext == null)
    {
      s_m_oApplicationContext = getApplicationContext();
    }
    super.onCreate(savedInstanceState);
    EnsureUncaughtExceptionHandler();
    // Holds what onRetainNonConfigurationInstance of the previous instance returned, or null on a
    // fresh start.
    if (getLastNonConfigurationInstance() instanceof RetainedState)
    {
      final RetainedState retainedState = (RetainedState) getLastNonConfigurationInstance();

      // The retained settings replace the singleton, so in-memory changes survive a rotation
      // without a reload.
      if (retainedState.settings != null)
        MobileTogetherSettings.setInstance(retainedState.settings);
      if (retainedState.taskSettings != null)
        m_TaskSettingsSafe = retainedState.taskSettings;
      if (retainedState.task != null)
        m_Task = retainedState.task;

      // reattach a running task to this activity
      if (m_Task != null)
        m_Task.attach(this);
    }
  }

  /**
   * The platform creates each managed dialog once per id and reuses it, so text that changes per
   * call is set in onPrepareDialog from the bundle. The password dialog's OK handler tells the
   * variants apart by the id it was created for. A null result makes showDialog display nothing.
   */
  @Override
  protected Dialog onCreateDialog(int id, final Bundle bundle)
  {
    Dialog dialog;
    // Every case either builds a dialog or leaves it null. Dialogs whose content depends on the
    // caller are finished in onPrepareDialog.
    switch (id)
    {
      case WAIT_CURSOR_DIALOG_ID:
      {
        // Any earlier wait cursor is closed first, because the static field is about to point to a
        // new dialog and the old one could not be reached any more.
        ensureWaitCursorClosed();

        s_m_WaitCursorDialog = new WaitCursorDialog(this);
        s_m_WaitCursorDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Placeholder text. onPrepareDialog replaces it with the bundle's "msgWait" value each
        // time the dialog is shown.
        s_m_WaitCursorDialog.setMessage("1");
        s_m_WaitCursorDialog.setIndeterminate(true);
        // The wait cursor cannot be cancelled by the user. Only ensureWaitCursorClosed ends it.
        s_m_WaitCursorDialog.setOnCancelListener(null);
        s_m_WaitCursorDialog.setCancelable(false);
        s_m_WaitCursorDialog.setCanceledOnTouchOutside(false);
        dialog = s_m_WaitCursorDialog;
        break;
      }
      case SELECT_SERVER_TO_DEL_DIALOG_ID:
      {
        // The server names are fixed when the dialog is built. Every exit path calls removeDialog,
        // so the next show rebuilds the list from current settings.
        final String [] serverNames = getSettings().getServerNamesWith(null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_server_to_delete);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            removeDialog(SELECT_SERVER_TO_DEL_DIALOG_ID);
          }
        });
        builder.setItems(serverNames, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            // which is the index of the tapped entry in serverNames.
            m_sServerNameToHandle = serverNames[which];
            removeDialog(SELECT_SERVER_TO_DEL_DIALOG_ID);
            // A server with running solutions goes through the terminate confirmation first.
            // Otherwise the flow goes straight to the license question.
            if (GetApi().HasRunningSolution(m_sServerNameToHandle))
            {
              ShowMessageBox_DeleteServerWithRunningSolutions(m_sServerNameToHandle);
            }
            else
            {
              showDialog(ASK_RETURN_LICENSE_DIALOG_ID);
            }
          }
        });
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        break;
      }
      // Yes leads to the license question, which needs m_sServerNameToHandle to be set already.
      // Without it, that dialog is not created.
      case DEL_SERVER_DIALOG_ID:
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.delete_server);
        builder.setPositiveButton(R.string.mobcore_MessageBox_Yes, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int whichButton)
          {
            dialog.dismiss();
            showDialog(ASK_RETURN_LICENSE_DIALOG_ID);
          }
        });
        builder.setNegativeButton(R.string.mobcore_MessageBox_No, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int whichButton)
          {
            dialog.cancel();
          }
        });
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        break;
      }
      case ASK_RETURN_LICENSE_DIALOG_ID:
      {
        // Without a server name no dialog is built, and showDialog then displays nothing. The
        // title carries the server name, which is why every exit path removes the dialog so the
        // next server gets a fresh one.
        if (m_sServerNameToHandle == null)
          dialog = null;
        else
        {
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle(m_sServerNameToHandle);
          builder.setIcon(android.R.drawable.ic_dialog_alert);
          builder.setMessage(R.string.mobcore_AskReturnLicense);
          builder.setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              removeDialog(ASK_RETURN_LICENSE_DIALOG_ID);
            }
          });
          builder.setNegativeButton(R.string.mobcore_MessageBox_No, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface arg0, int arg1)
            {
              // No removes the server locally without returning its license to the server.
              if (m_sServerNameToHandle != null)
              {
                getSettings().removeServerByName(m_sServerNameToHandle);
                m_sServerNameToHandle = null;
                OnDeletedServer();
              }
              removeDialog(ASK_RETURN_LICENSE_DIALOG_ID);
            }
          });
          builder.setPositiveButton(R.string.mobcore_MessageBox_Yes, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface arg0, int arg1)
            {
              removeDialog(ASK_RETURN_LICENSE_DIALOG_ID);
              // Yes returns the license in a ProgressTask. Its result arrives in
              // OnAfterAsyncTaskReturnedLicense, which removes the server on success. The dialog
              // is removed before the task starts.
              onExecuteAsyncTask(new ProgressTask(MobileTogetherActivityBase.this, getSettings(), m_sServerNameToHandle, getDisplayMetrics()));
            }
          });
          dialog = builder.create();
          dialog.setCanceledOnTouchOutside(false);
        }
        break;
      }
      case RETURN_LICENSE_FAILED_ASK_DELETE_SERVER_DIALOG_ID:
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(m_sServerNameToHandle);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(R.string.mobcore_ReturnLicenseFailedAskDeleteServer);
        builder.setPositiveButton(R.string.mobcore_MessageBox_Yes, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface arg0, int arg1)
          {
            removeDialog(RETURN_LICENSE_FAILED_ASK_DELETE_SERVER_DIALOG_ID);
            // The server is removed locally even though the license was not returned.
            if (m_sServerNameToHandle != null)
            {
              getSettings().removeServerByName(m_sServerNameToHandle);
              OnDeletedServer();
            }
          }
        });
        builder.setNegativeButton(R.string.mobcore_MessageBox_No, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface arg0, int arg1)
          {
            removeDialog(RETURN_LICENSE_FAILED_ASK_DELETE_SERVER_DIALOG_ID);
          }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            removeDialog(RETURN_LICENSE_FAILED_ASK_DELETE_SERVER_DIALOG_ID);
          }
        });
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        break;
      }
      case MESSAGEBOX_DIALOG_ID:
      {
        // One listener per dialog instance, reused each time the message box is shown again.
        MessageBoxListener listener = new MessageBoxListener();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("1");
        builder.setMessage("1");
        builder.setNeutralButton(android.R.string.ok, listener);
        builder.setOnCancelListener(listener);
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        break;
      }
      case ABOUT_DIALOG_ID:
      {
        MobileTogetherAppBase oApp = MobileTogetherAppBase.GetInstance();
        View view = LayoutInflater.from(this).inflate(R.layout.about, null);
        ImageView oIconImage = (ImageView)view.findViewById(R.id.about_icon);

        // Customized apps hide the launcher icon.
        if (!oApp.IsAppCustomized())
          oIconImage.setImageResource(oApp.GetResourceId_LauncherIcon());
        else
          oIconImage.setVisibility(View.GONE);

        TextView oTxtView = (TextView)view.findViewById(R.id.info_text);
        String sText = getString(oApp.GetResourceId_AboutVersionAndCopyright());
        if (!MobileTogetherAppBase.GetInstance().IsAppCustomized())
        {
          // In a non-customized app, "%%s" in the resource text is replaced by the client version.
          // Intermediate builds also append the core build information and the package's last
          // update time, formatted with the default date format.
          if (GetApiWithoutWorkflow().IsIntermediateBuild())
          {
            // load build date
            String sBuildDate = "";
            try
            {
              PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
              if (packageInfo != null)
              {
                sBuildDate = SimpleDateFormat.getInstance().format(new Date(packageInfo.lastUpdateTime));
              }
            }
            catch (PackageManager.NameNotFoundException e)
            {
              e.printStackTrace();
            }

            sText = sText.replace("%%s", s_m_sClientVersion + " (" + MobileTogetherCoreAPI.GetBuildInformation() + " " + sBuildDate + ")");
          }
          else
          {
            sText = sText.replace("%%s", s_m_sClientVersion);
          }
        }

        // The link color is chosen to contrast with the theme: black on light, white on dark.
        int nLinkColor = isLightTheme() ? Color.BLACK : Color.WHITE;
        oTxtView.setText(Html.fromHtml(sText));
        oTxtView.setLinkTextColor(nLinkColor);
        Linkify.addLinks(oTxtView, Linkify.WEB_URLS);
        TextView oLegalTextView = (TextView)view.findViewById(R.id.legal_text);
        // In a non-customized app the legal text is plain text. In a customized app it is parsed
        // as HTML and its web addresses are made clickable.
        if (!MobileTogetherAppBase.GetInstance().IsAppCustomized())
        {
          oLegalTextView.setText(getString(oApp.GetResourceId_AboutLegal()));
        }
        else
        {
          oLegalTextView.setText(Html.fromHtml(getString(oApp.GetResourceId_AboutLegal())));
          oLegalTextView.setLinkTextColor(nLinkColor);
          Linkify.addLinks(oLegalTextView, Linkify.WEB_URLS);
        }
        AlertDialog.Builder aboutBuilder = new AlertDialog.Builder(this);
        aboutBuilder.setIcon(android.R.drawable.ic_dialog_info);
        aboutBuilder.setTitle(oApp.GetResourceId_AboutTitle());
        aboutBuilder.setView(view);
        aboutBuilder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface arg0, int arg1)
          {
            arg0.dismiss();
          }
        });
        dialog = aboutBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        break;
      }
      case AUTHENTICATE_DIALOG_ID:
      case REAUTHENTICATE_DIALOG_ID:
      case AUTHENTICATE_WRONG_USERNAME_PASSWORD_DIALOG_ID:
      {
        // With neither a running task nor saved task state there is nothing to retry, so the id
        // goes to the superclass, which by default returns null, and nothing is shown.
        if (m_Task == null && m_TaskSettingsSafe == null)
        {
          dialog = super.onCreateDialog(id, bundle);
        }
        else
        {
          if (m_Task != null)
          {
            m_TaskSettingsSafe = m_Task.state; // make a copy because asyncTask dies during dialog
          }
          // The wrong-credentials variant uses the layout with a reset button, which lets the user
          // clear the "unchanged" password hint.
          int idDialog = id == AUTHENTICATE_WRONG_USERNAME_PASSWORD_DIALOG_ID ? R.layout.password_dialog_with_reset : R.layout.password_dialog;
          LayoutInflater inflater = LayoutInflater.from(this);
          final View textEntryView = inflater.inflate(idDialog, null);
          final AlertDialog.Builder authenticationDialogBuilder = new AlertDialog.Builder(this);
          authenticationDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
          authenticationDialogBuilder.setTitle(R.string.mobcore_AuthMsgTitle);
          authenticationDialogBuilder.setView(textEntryView);
          authenticationDialogBuilder.setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton)
              {
                dialog.dismiss();
                // Null when the cancel path already dropped the state. OK then does nothing.
                if (m_TaskSettingsSafe != null)
                {
                  EditText usernameEdit = (EditText)textEntryView.findViewById(R.id.username_edit);
                  EditText passwordEdit = (EditText)textEntryView.findViewById(R.id.password_edit);

                  ServerConfig oServerToHandle;
                  // Uses the server selected earlier, for example by the delete flow, or else the
                  // current server.
                  if (m_sServerNameToHandle != null)
                  {
                    oServerToHandle = getSettings().findServerByName(m_sServerNameToHandle);
                  }
                  else
                  {
                    oServerToHandle = getSettings().getCurrentServer();
                  }

                  // always set activity to this, otherwise the result is shown in the old activity
                  m_TaskSettingsSafe.activity = MobileTogetherActivityBase.this;

                  // The new activity is written into the saved state first, so the retried task
                  // reports to this activity. Then the entered username is stored.
                  oServerToHandle.passwordFlag = true;
                  oServerToHandle.username = usernameEdit.getText().toString();
                  String sAuthText_Password = passwordEdit.getText().toString();

                  // In the wrong-credentials dialog the field starts empty with the hint
                  // "unchanged". An empty entry with that hint keeps the old password. After reset
                  // the hint is empty, so an empty entry sets an empty password.
                  if (id == AUTHENTICATE_WRONG_USERNAME_PASSWORD_DIALOG_ID)
                  {
                    String sPasswordHint = passwordEdit.getHint().toString();
                    boolean bHasNoPasswordHint = sPasswordHint == null || sPasswordHint.isEmpty();
                    if (sAuthText_Password.length() > 0 || bHasNoPasswordHint) // keep the old password if nothing was entered
                    {
                      oServerToHandle.password = sAuthText_Password;
                    }
                  }
                  else
                  {
                    oServerToHandle.password = sAuthText_Password;
                  }

                  // The API is marked authenticated and the same action is started again from the
                  // saved state. The state is then cleared so a later dialog cannot reuse it.
                  GetApi().setAuthenticated(true);
                  onExecuteAsyncTask(new ProgressTask(m_TaskSettingsSafe));
                  m_TaskSettingsSafe = null;
                }
              }
            }).setNegativeButton(android.R.string.cancel, new DismissOnClickListener()).setOnCancelListener(new DismissOnCancelListener());

          dialog = authenticationDialogBuilder.create();
          dialog.setCanceledOnTouchOutside(false);
        }
        break;
      }
      case BAD_CERTIFICATE_DIALOG_ID:
      {
        if (m_Task == null && m_TaskSettingsSafe == null)
        {
          dialog = super.onCreateDialog(id, bundle);
        }
        else
        {
          if (m_Task != null)
          {
            m_TaskSettingsSafe = m_Task.state; // make a copy because asyncTask dies during dialog
          }

          final View textEntryView = LayoutInflater.from(this).inflate(R.layout.bad_certificate_dialog, null);
          final AlertDialog.Builder alertBadCertificateDialogBuilder = new AlertDialog.Builder(this);
          alertBadCertificateDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
          alertBadCertificateDialogBuilder.setTitle(R.string.mobcommon_BadSSLCertificate_Title);
          alertBadCertificateDialogBuilder.setView(textEntryView);

          // Settings opens the custom app's credentials screen (the splash screen then finishes),
          // or otherwise the server settings of the current server, with its result delivered
          // under ACTIVITY_SERVERSETTING.
          alertBadCertificateDialogBuilder.setPositiveButton(R.string.menu_settings, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
              dialog.cancel();
              if (MobileTogetherAppBase.GetInstance().IsAppCustomized())
              {
                Intent intent = MobileTogetherAppBase.GetInstance().GetIntentForCustomAppCredentialsActivity(MobileTogetherActivityBase.this);
                startActivity(intent);
                if (MobileTogetherActivityBase.this instanceof MobileTogetherSplashScreenActivity)
                  finish();
              }
              else
              {
                Intent intent = MobileTogetherAppBase.GetInstance().GetIntentForServerSettingActivity(MobileTogetherActivityBase.this);
                if (intent != null)
                {
                  intent.putExtra("ServerNr", getSettings().getCurrentServerIndex());
                  startActivityForResult(intent, ACTIVITY_SERVERSETTING);
                }
              }
            }
          });

          // OK only closes the dialog. In a customized app a splash screen also finishes, since it
          // cannot go on with a certificate error.
          alertBadCertificateDialogBuilder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
              dialog.cancel();
              if (MobileTogetherAppBase.GetInstance().IsAppCustomized())
              {
                if (MobileTogetherActivityBase.this instanceof MobileTogetherSplashScreenActivity)
                  finish();
              }
            }
          });

          dialog = alertBadCertificateDialogBuilder.create();
          dialog.setCanceledOnTouchOutside(false);
        }
        break;
      }
      case ADD_USERNAME_PASSWORD_DIALOG_ID:
      case CHANGE_USERNAME_PASSWORD_DIALOG_ID:
      {
        // ADD and CHANGE share this dialog. Only the message differs, and Yes opens the screen
        // where credentials are entered.
        int nMessageId = id == CHANGE_USERNAME_PASSWORD_DIALOG_ID ? R.string.mobcore_ask_change_user_password : R.string.mobcore_ask_add_user_password;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(MobileTogetherAppBase.GetInstance().GetResourceId_AppName());
        builder.setMessage(nMessageId);
        builder.setPositiveButton(R.string.mobcore_MessageBox_Yes, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface arg0, int arg1)
          {
            arg0.dismiss();
            if (MobileTogetherAppBase.GetInstance().IsAppCustomized())
            {
              Intent intent = MobileTogetherAppBase.GetInstance().GetIntentForCustomAppCredentialsActivity(MobileTogetherActivityBase.this);
              if (intent != null)
              {
                startActivityForResult(intent, ACTIVITY_CUSTOM_APP_CHANGE_AUTH);
              }
            }
            else
            {
              Intent intent = MobileTogetherAppBase.GetInstance().GetIntentForServerSettingActivity(MobileTogetherActivityBase.this);
              intent.putExtra("ServerNr", getSettings().getCurrentServerIndex());
              startActivityForResult(intent, ACTIVITY_SERVERSETTING);
            }
          }
        });
        builder.setNegativeButton(R.string.mobcore_MessageBox_No, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface arg0, int arg1)
          {
            arg0.cancel();
            if (MobileTogetherAppBase.GetInstance().IsAppCustomized())
            {
              if (MobileTogetherActivityBase.this instanceof MobileTogetherSplashScreenActivity)
                finish();
            }
          }
        });

        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        break;
      }

      case WANT_CHANGE_PASSWORD_DIALOG_ID:
      case MUST_CHANGE_PASSWORD_DIALOG_ID:
      {
        // The voluntary WANT variant is built even without a task. The MUST variant needs a task
        // to resume.
        if (m_Task == null && m_TaskSettingsSafe == null && id != WANT_CHANGE_PASSWORD_DIALOG_ID)
        {
          dialog = super.onCreateDialog(id, bundle);
        }
        else
        {
          if (m_Task != null)
          {
            m_TaskSettingsSafe = m_Task.state; // make a copy because asyncTask dies during dialog
          }
          final View textEntryView = LayoutInflater.from(this).inflate(R.layout.change_password_dialog, null);
          final AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setIcon(android.R.drawable.ic_dialog_alert);
          builder.setTitle(R.string.mobcore_ChangePasswordTitle);
          builder.setView(textEntryView);
          // The OK button here only closes the dialog. PasswordDialogShowListener receives the
          // dialog and its view once the dialog is shown and works with the entered passwords from
          // there.
          builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
              dialog.dismiss();
            }
          });

          builder.setNegativeButton(android.R.string.cancel, new DismissOnClickListener());
          builder.setOnCancelListener(new DismissOnCancelListener());

          final AlertDialog dialog2 = builder.create();
          dialog2.setCanceledOnTouchOutside(false);
          dialog2.setOnShowListener(new PasswordDialogShowListener(this, dialog2, textEntryView));
          dialog = dialog2;
        }
        break;
      }
      case ASK_RESET_SOLUTIONS_DIALOG_ID:
      {
        // Without a server name no dialog is built. Both answers clear the name afterwards.
        if (m_sServerNameToHandle == null)
          dialog = null;
        else
        {
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setIcon(android.R.drawable.ic_dialog_alert);
          builder.setTitle(R.string.mobcore_ServerConnectionDetails_Button_ResetAllSolutionsData);
          builder.setMessage(R.string.mobcore_ReallyResetAllSolutionsDataOnServer);
          builder.setPositiveButton(R.string.mobcore_MessageBox_Yes, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface arg0, int arg1)
            {
              arg0.dismiss();
              // Resets the solution data of every design on the selected server, then calls the
              // hook, which subclasses use to refresh their views.
              MobileTogetherSettings.getInstance().findServerByName(m_sServerNameToHandle).resetAllDesigns();
              Toast.makeText(MobileTogetherActivityBase.this, R.string.mobcore_all_solutions_reset, Toast.LENGTH_SHORT).show();
              OnResettedAllSolutions();
              m_sServerNameToHandle = null;
            }
          });
          builder.setNegativeButton(R.string.mobcore_MessageBox_No, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface arg0, int arg1)
            {
              arg0.cancel();
              m_sServerNameToHandle = null;
            }
          });
          dialog = builder.create();
          dialog.setCanceledOnTouchOutside(false);
        }
        break;
      }
      case RESET_AND_FINISH_WORKFLOW_DIALOG_ID:
      {
        AlertDialog.Builder aboutBuilder = new AlertDialog.Builder(this);
        aboutBuilder.setTitle(MobileTogetherAppBase.GetInstance().GetResourceId_AppName());
        aboutBuilder.setMessage(R.string.mobcore_CustomApp_ResetPersistentData);
        aboutBuilder.setPositiveButton(R.string.mobcore_MessageBox_Yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface arg0, int arg1) {
            arg0.dismiss();
            // Resets the data of the current design if needed, marks the reset, ends the workflow
            // and closes this activity.
            DesignFile oDesign = GetDesignData();
            getSettings().getCurrentServer().resetDesignIfNeeded(oDesign);
            m_bCustomAppHasResetPersistentData = true;
            Toast.makeText(MobileTogetherActivityBase.this, R.string.mobcore_solution_reset, Toast.LENGTH_SHORT).show();
            EndWorkflow();
            finish();
            // A customized app is restarted through a class named MainActivity in the same package
            // as the app class.
            if (bundle.getBoolean("CustomApp"))
            {
              // try to start app (must have MainActivity)
              String sActivityName = MobileTogetherAppBase.GetInstance().getClass().getCanonicalName();
              try
              {
                // replace last part
                int nLastPartStart = sActivityName.lastIndexOf(".") + 1;
                // If the name has no dot, lastIndexOf gives -1 and the start becomes 0, so the
                // whole name is replaced. For example, "a.b.App" becomes "a.b.MainActivity" and
                // "App" becomes "MainActivity". If no such class exists, the failure is only
                // logged.
                int nLastPartEnd = sActivityName.length();
                StringBuilder sCopy = new StringBuilder(sActivityName);
                sCopy.replace(nLastPartStart, nLastPartEnd, "MainActivity");
                Class<?> activityClass = Class.forName(sCopy.toString());
                Intent newActivity = new Intent(s_m_oApplicationContext, activityClass);
                startActivity(newActivity);
              }
              catch (Exception e)
              {
                LogE("MobileTogetherAppBase", "RestoreInstanceState failed");
              }
            }
          }
        });
        aboutBuilder.setNegativeButton(R.string.mobcore_MessageBox_No, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface arg0, int arg1)
          {
            arg0.dismiss();
          }
        });
        aboutBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface arg0)
          {
            arg0.dismiss();
          }
        });
        dialog = aboutBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        break;
      }

      case CHANGE_AUTHENTICATION_AND_FINISH_WORKFLOW_DIALOG_ID:
      {
        AlertDialog.Builder aboutAuthBuilder = new AlertDialog.Builder(this);
        aboutAuthBuilder.setTitle(MobileTogetherAppBase.GetInstance().GetResourceId_AppName());
        aboutAuthBuilder.setMessage(R.string.mobcore_CustomApp_ChangeAuthorizationData);
        aboutAuthBuilder.setPositiveButton(R.string.mobcore_MessageBox_Yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface arg0, int arg1)
          {
            arg0.dismiss();

            // A null result means the entered values did not validate. The dialog closes and
            // nothing is saved. Otherwise the settings are saved and the caller gets RESULT_OK.
            if (MobileTogetherAppBase.GetInstance().CustomAppValidateAndGetServerDataFromControls(MobileTogetherActivityBase.this, false) != null)
            {
              getSettings().save(true);
              Toast.makeText(MobileTogetherActivityBase.this, R.string.saved, Toast.LENGTH_SHORT).show();
              setResult(RESULT_OK);
              finish();
            }
          }
        });
        aboutAuthBuilder.setNegativeButton(R.string.mobcore_MessageBox_No, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface arg0, int arg1)
          {
            arg0.dismiss();
          }
        });
        aboutAuthBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface arg0)
          {
            arg0.dismiss();
          }
        });
        dialog = aboutAuthBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        break;
      }
      case ASK_RESTART_SOLUTION_DIALOG_ID:
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(MobileTogetherAppBase.GetInstance().GetResourceId_AppName());
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        // The message is left empty here and filled from the bundle's "msg" in onPrepareDialog.
        builder.setMessage("");
        builder.setPositiveButton(R.string.mobcore_Button_Close, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface arg0, int arg1)
          {
            // Close and cancel both end the workflow and leave the screen, unless this is the
            // overview.
            arg0.dismiss();
            EndWorkflow();
            if (!IsSolutionsOverview())
            {
              finish();
            }
          }
        });
        builder.setNegativeButton(R.string.mobcore_Button_Restart, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface arg0, int arg1)
          {
            arg0.dismiss();
            // The static flag makes the overview reload the last loaded design once it is shown
            // again.
            MobileTogetherActivity.s_m_bRestartLastLoadedDesignFile = true;
            EndWorkflow();
            GoBackToSolutionsOverview();
          }
        });
        builder.setOnCancelListener(
          new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface arg0)
            {
              arg0.dismiss();
              EndWorkflow();
              if (!IsSolutionsOverview())
              {
                finish();
              }
            }
          }
          );
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        break;
      }
      case MESSAGEBOX_WITH_FINISH_DIALOG_ID:
      {
        // One listener serves the button and the back key, and both paths finish the activity.
        final FinishOnCancelListener listener = new FinishOnCancelListener();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("1");
        builder.setMessage("1");
        builder.setNeutralButton(android.R.string.ok, listener);
        builder.setOnCancelListener(listener);
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        break;
      }
      case MESSAGEBOX_WITH_INTENT_DIALOG_ID:
      {
        // The intent and request code are read when the dialog is built, and the listener keeps
        // them for as long as the managed dialog is reused.
        Parcelable intent = bundle != null ? bundle.getParcelable("intent") : null;
        int requestCode = bundle != null ? bundle.getInt("requestCode") : -1;
        StartIntentListener listener = new StartIntentListener((Intent)intent, requestCode);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("1");
        builder.setMessage("1");
        builder.setNeutralButton(android.R.string.ok, listener);
        builder.setOnCancelListener(listener);
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        break;
      }

      case MESSAGEBOX_TERMINATE_RUNNING_SOLUTIONS_DIALOG_ID:
      {
        // The server name comes from the bundle given at creation. It is empty when no bundle was
        // passed.
        String serverName = bundle != null ? bundle.getString("serverName") : "";
        TerminateSolutionsConfirmListener listener = new TerminateSolutionsConfirmListener(this, serverName);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("1");
        builder.setMessage("1");
        builder.setPositiveButton(R.string.mobcore_MessageBox_Yes, listener);
        builder.setNegativeButton(R.string.mobcore_MessageBox_No, new DismissOnClickListener());
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        break;
      }

      case MESSAGEBOX_DELETE_SERVER_WITH_RUNNING_SOLUTIONS_DIALOG_ID:
      {
        String serverName = bundle != null ? bundle.getString("serverName") : "";
        TerminateServerSolutionsListener listener = new TerminateServerSolutionsListener(serverName);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("1");
        builder.setMessage("1");
        builder.setPositiveButton(R.string.mobcore_MessageBox_Yes, listener);
        builder.setNegativeButton(R.string.mobcore_MessageBox_No, new DismissOnClickListener());
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        break;
      }

      default:
      {
        // Ids not handled here go to the superclass, so subclasses can add their own dialogs.
        dialog = super.onCreateDialog(id, bundle);
        break;
      }
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int iID, Dialog dialog, final Bundle bundle)
  {
    // The superclass runs first. Then the dialog is recorded so IsShowingDialog can report whether
    // it is still open.
    super.onPrepareDialog(iID, dialog, bundle);
    SetLastPreparedDialog(dialog);

    switch(iID)
    {
      case ASK_RESTART_SOLUTION_DIALOG_ID:
      {
        // The restart question shows the server's text from the bundle each time it is displayed.
        String sMessage = bundle != null ? bundle.getString("msg") : "";
        ((AlertDialog)dialog).setMessage(sMessage);
        break;
      }
      // title and message are passed in the bundle
      case MESSAGEBOX_DIALOG_ID:
      case MESSAGEBOX_WITH_FINISH_DIALOG_ID:
      case MESSAGEBOX_WITH_INTENT_DIALOG_ID:
      case MESSAGEBOX_TERMINATE_RUNNING_SOLUTIONS_DIALOG_ID:
      case MESSAGEBOX_DELETE_SERVER_WITH_RUNNING_SOLUTIONS_DIALOG_ID:
      {
        // Title and message come from the bundle on every show, which is how one reused dialog
        // displays different texts. A missing bundle gives empty strings.
        String sTitle = bundle != null ? bundle.getString("title") : "";
        String sMessage = bundle != null ? bundle.getString("msg") : "";
        AlertDialog alertDialog = ((AlertDialog)dialog);
        alertDialog.setTitle(sTitle);
        alertDialog.setMessage(sMessage);
        break;
      }
      case WAIT_CURSOR_DIALOG_ID:
      {
        // The wait cursor text comes from the bundle's "msgWait". A missing bundle gives an empty
        // message.
        String sMessage = bundle != null ? bundle.getString("msgWait") : "";
        ProgressDialog progressDialog = ((ProgressDialog)dialog);
        progressDialog.setMessage(sMessage);
        break;
      }
      case BAD_CERTIFICATE_DIALOG_ID:
      {
        // Without a task or saved state the dialog is left as it is. Otherwise the saved state is
        // refreshed and the server's text is put into the "%%s" of the description.
        if (m_Task == null && m_TaskSettingsSafe == null)
          return;
        if (m_Task != null)
          m_TaskSettingsSafe = m_Task.state; // make a copy because asyncTask dies during dialog
        TextView oTxtView = (TextView)dialog.findViewById(R.id.description);
        String sText = getString(R.string.mobcommon_BadSSLCertificate_Description);
        String sMsg = bundle != null ? bundle.getString("msg") : "";
        sText = sText.replace("%%s", sMsg);
        oTxtView.setText(sText);
        break;
      }
      case WANT_CHANGE_PASSWORD_DIALOG_ID:
      case MUST_CHANGE_PASSWORD_DIALOG_ID:
      {
        // The same task rule as in onCreateDialog. All three fields are cleared on every show, so
        // passwords from an earlier attempt do not appear again. The WANT variant hides the
        // explanatory text.
        if (m_Task == null && m_TaskSettingsSafe == null && iID != WANT_CHANGE_PASSWORD_DIALOG_ID)
          return;
        if (m_Task != null)
          m_TaskSettingsSafe = m_Task.state; // make a copy because asyncTask dies during dialog
        final TextView textView = (TextView)dialog.findViewById(R.id.description);
        final EditText oldPasswordEdit = (EditText)dialog.findViewById(R.id.oldpassword_edit);
        final EditText newPasswordEdit = (EditText)dialog.findViewById(R.id.newpassword_edit);
        final EditText retypePasswordEdit = (EditText)dialog.findViewById(R.id.retype_password_edit);
        if (iID == WANT_CHANGE_PASSWORD_DIALOG_ID)
          textView.setVisibility(View.GONE);
        else
        {
          textView.setVisibility(View.VISIBLE);
          textView.setText(R.string.mobcore_ChangePasswordText);
        }
        oldPasswordEdit.setText("");
        newPasswordEdit.setText("");
        retypePasswordEdit.setText("");

        CheckBox oCheckBox = (CheckBox)dialog.findViewById(R.id.mobcore_ServerConnectionDetails_ShowPW_CheckBoxLeft);
        oCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
          {
            // show or hide all three password fields, keeping the selection
            for (int nIdx = 0; nIdx < 3; ++nIdx)
            {
              // The loop visits the old, new and retype field in turn. Changing the transformation
              // method moves the cursor, so the selection is saved and restored. For example, a
              // caret at 3 stays at 3.
              int nID = R.id.oldpassword_edit;
              if (nIdx == 1)
                nID = R.id.newpassword_edit;
              else if (nIdx == 2)
                nID = R.id.retype_password_edit;
              EditText edtPassword = (EditText)((View)buttonView.getParent()).findViewById(nID);
              int nStart = edtPassword.getSelectionStart();
              int nEnd = edtPassword.getSelectionEnd();
              if (isChecked)
                edtPassword.setTransformationMethod(null);
              else
                edtPassword.setTransformationMethod(new PasswordTransformationMethod());

              edtPassword.setSelection(nStart, nEnd);
            }
          }
        });
        break;
      }
      case AUTHENTICATE_DIALOG_ID:
      case AUTHENTICATE_WRONG_USERNAME_PASSWORD_DIALOG_ID:
      case REAUTHENTICATE_DIALOG_ID:
      {
        // The username is filled from the chosen server and the password field is cleared. The
        // text differs by variant. Only the wrong-credentials variant shows the "unchanged" hint
        // and arms the reset button.
        if (m_Task == null && m_TaskSettingsSafe == null)
          return;
        if (m_Task != null)
          m_TaskSettingsSafe = m_Task.state; // make a copy because asyncTask dies during dialog
        final TextView textView = (TextView)dialog.findViewById(R.id.description);
        final EditText username = (EditText)dialog.findViewById(R.id.username_edit);
        final EditText password = (EditText)dialog.findViewById(R.id.password_edit);
        final ImageButton reset = (ImageButton)dialog.findViewById(R.id.resetPassword);
        ServerConfig oServer = m_sServerNameToHandle != null ? getSettings().findServerByName(m_sServerNameToHandle) : getSettings().getCurrentServer();
        username.setText(oServer.username);
        password.setText("");
        if (iID == AUTHENTICATE_DIALOG_ID)
        {
          textView.setText(R.string.mobcore_AuthMsgText);
          // No hint, so the OK handler takes whatever is typed, including nothing, as the new
          // password.
          password.setHint(null);
          password.requestFocus();
        }
        else if (iID == REAUTHENTICATE_DIALOG_ID)
        {
          textView.setText(R.string.mobcommon_ReAuthMsgText);
          password.setHint(null);
          password.requestFocus();
        }
        else
        {
          textView.setText(R.string.mobcommon_WrongUsernameOrPassword);
          password.setHint(R.string.unchanged);

          reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Clearing the hint makes the OK handler treat an empty field as a deliberate empty
              // password.
              password.setHint("");
              password.setText("");
            }
          });
        }
        CheckBox oCheckBox = (CheckBox)dialog.findViewById(R.id.mobcore_ServerConnectionDetails_ShowPW_CheckBoxLeft);
        oCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
          {
            // The checkbox shows or hides the password and keeps the selection, as in the
            // change-password dialog.
            EditText edtPassword = (EditText)((View)buttonView.getParent()).findViewById(R.id.password_edit);
            int nStart = edtPassword.getSelectionStart();
            int nEnd = edtPassword.getSelectionEnd();
            if (isChecked)
              edtPassword.setTransformationMethod(null);
            else
              edtPassword.setTransformationMethod(new PasswordTransformationMethod());
            edtPassword.setSelection(nStart, nEnd);
          }
        });
        break;
      }
      default:
      {
        break;
      }
    }
  }

  /**
   * Returns true when a subclass already saved the running solution during onPause, so
   * onSaveInstanceState does not save it a second time.
   */
  boolean OnPauseSavedRunningSolutionState()
  {
    // override in some activities
    return false;
  }

  // only save member variables of this activity
  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState)
  {
    // The keys written here must match those read in RestoreInstanceState. Saving the running
    // solution is wrapped so that neither an exception nor an OutOfMemoryError can interrupt
    // saving, and super runs last.
    LogD("onSaveInstanceState");

    savedInstanceState.putBoolean("IsSupportProgressBarIndeterminateVisibility", m_bIsSupportProgressBarIndeterminateVisibility);
    savedInstanceState.putBoolean("bFinishActivityAfterMessageBox", m_bFinishActivityAfterMessageBox);
    savedInstanceState.putBoolean("bEndWorkflowAfterMessageBox", m_bEndWorkflowAfterMessageBox);
    savedInstanceState.putBoolean("bGoBackToSolutionsOverviewAfterMessageBox", m_bGoBackToSolutionsOverviewAfterMessageBox);
    savedInstanceState.putInt("nAdditionalDialogToShow", m_nAdditionalDialogToShow);
    savedInstanceState.putLong("WorkflowKey", m_nWorkflowKey);
    savedInstanceState.putString("ServerNameToHandle", m_sServerNameToHandle);

    // save the running solution if it was not saved before
    try
    {
      if (!OnPauseSavedRunningSolutionState())
      {
        GetApi().saveRunningSolutionState(getSaveRunningSolutionDirectory(), false);
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
      LogE("Exception in GetApi().SaveInstanceState");
    }
    catch(OutOfMemoryError e)
    {
      e.printStackTrace();
      LogE("OOM Error in GetApi().SaveInstanceState");
    }

    super.onSaveInstanceState(savedInstanceState);
  }

  /**
   * Only the device information is refreshed here. The member values are read back by
   * RestoreInstanceState.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    LogD("onRestoreInstanceState");
    initDeviceInfos();
  }

  /**
   * Mirrors the keys of onSaveInstanceState. It then makes sure the shared API is initialized with
   * the directory that holds the running-solution state.
   */
  protected void RestoreInstanceState(Bundle savedInstanceState)
  {
    EnsureUncaughtExceptionHandler();

    m_bIsSupportProgressBarIndeterminateVisibility = savedInstanceState.getBoolean("IsSupportProgressBarIndeterminateVisibility");
    m_bFinishActivityAfterMessageBox = savedInstanceState.getBoolean("bFinishActivityAfterMessageBox");
    m_bEndWorkflowAfterMessageBox = savedInstanceState.getBoolean("bEndWorkflowAfterMessageBox");
    m_bGoBackToSolutionsOverviewAfterMessageBox = savedInstanceState.getBoolean("bGoBackToSolutionsOverviewAfterMessageBox");
    m_nAdditionalDialogToShow = savedInstanceState.getInt("nAdditionalDialogToShow");
    m_nWorkflowKey = savedInstanceState.getLong("WorkflowKey");
    m_sServerNameToHandle = savedInstanceState.getString("ServerNameToHandle");

    GetApiWithoutWorkflow().ensureApiInitialized(getSaveRunningSolutionDirectory(), false);
  }

  @Override
  protected void onResume()
  {
    LogD("onResume");
    // Together with the call in finish and onPause, the zero transition turns off activity
    // animations.
    super.onResume();

    // Overriding activity animation requires to manually prevent flashing at resume
    overridePendingTransition(0, 0);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
    LogD("onPostCreate");
  }

  @Override
  protected void onPostResume()
  {
    super.onPostResume();
    LogD("onPostResume");
  }

  void LogW(String sMessage)
  {
    // Log tags combine the class name and the workflow key, for example
    // "MobileTogetherWorkingActivity WorkflowKey:42".
    LogW(getClass().getSimpleName() + " WorkflowKey:" + String.valueOf(m_nWorkflowKey), sMessage);
  }
  protected void LogE(String sMessage)
  {
    LogE(getClass().getSimpleName() + " WorkflowKey:" + String.valueOf(m_nWorkflowKey), sMessage);
  }
  protected void LogI(String sMessage)
  {
    LogI(getClass().getSimpleName() + " WorkflowKey:" + String.valueOf(m_nWorkflowKey), sMessage);
  }
  void LogD(String sMessage)
  {
    LogD(getClass().getSimpleName() + " WorkflowKey:" + String.valueOf(m_nWorkflowKey), sMessage);
  }

  protected static void LogD(String sTag, String sMessage)
  {
  }

  public static void LogE(String sTag, String sMessage)
  {
  }

  protected static void LogI(String sTag, String sMessage)
  {
  }

  public static void LogW(String sTag, String sMessage)
  {
  }

  @Override
  protected void onStart()
  {
    LogD("onStart");
    super.onStart();
  }

  @Override
  protected void onPause()
  {
    LogD("onPause");
    super.onPause();

    // Overriding activity animation requires to manually prevent flashing at pause
    overridePendingTransition(0, 0);
  }

  @Override
  protected void onStop()
  {
    LogD("onStop");
    super.onStop();
  }

  @Override
  public void finish()
  {
    // No exit animation, to match the zero transitions on resume and pause.
    super.finish();
    overridePendingTransition(0, 0);
  }

  /**
   * The container handed from one activity instance to the next across a configuration change.
   */
  private static class RetainedState
  {
    private MobileTogetherSettings settings = null;
    private ProgressTask task = null;
    private TaskState taskSettings = null;
  }

  /**
   * A snapshot of a task's state while a credential dialog is open. Non-null means some action is
   * waiting to be retried. It is cleared by the OK handler or by DialogDismissHandler.
   */
  TaskState m_TaskSettingsSafe = null;

  /**
   * Shows the full stack trace of the exception in a message box titled "Exception".
   */
  void handleException(Exception e)
  {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    e.printStackTrace(pw);
    String sExceptionOutput = sw.toString();
    pw.close();
    showMessageBox("Exception", sExceptionOutput);
  }

  void handleAssertion(String sTitle)
  {
    // The captured frames include getStackTrace and this method at the top, followed by the
    // callers.
    StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
    String sMessage = sTitle + "\n";
    for (int nIdx = 0; nIdx < stackTrace.length; ++nIdx)
    {
      sMessage += stackTrace[nIdx].toString() + "\n";
    }
    showMessageBox("Assertion", sMessage);
  }

  @Override
  public Object getLastNonConfigurationInstance()
  {
    LogD("getLastNonConfigurationInstance");
    return super.getLastNonConfigurationInstance();
  }

  @Override
  public Object onRetainNonConfigurationInstance()
  {
    LogD("onRetainNonConfigurationInstance");

    // State is retained only when there is something to keep. The task is detached so it no longer
    // refers to the outgoing activity, and onCreate of the new instance reattaches it.
    if (m_Task != null || m_TaskSettingsSafe != null || MobileTogetherSettings.hasInstance())
    {
      if (m_Task != null)
        m_Task.dismissAndDetach(false);

      final RetainedState retainedState = new RetainedState();
      retainedState.settings = MobileTogetherSettings.hasInstance() ? MobileTogetherSettings.getInstance() : null;
      retainedState.task = m_Task;
      retainedState.taskSettings = m_TaskSettingsSafe;
      return retainedState;
    }
    return super.onRetainNonConfigurationInstance();
  }

  /**
   * The menu is rebuilt only if the spinner was shown and the activity is still alive. Any pending
   * delayed show is cancelled, so a stop always wins over an earlier start.
   */
  void stopProgressBarTimer()
  {
    if (m_bIsSupportProgressBarIndeterminateVisibility && !isFinishing())
      myInvalidateOptionsMenu();
    m_bIsSupportProgressBarIndeterminateVisibility = false;

    if (!isFinishing())
      setProgressBarIndeterminateVisibility(false);

    if (m_ProgressBarTimerHandler != null)
      m_ProgressBarTimerHandler.removeCallbacks(m_ProgressBarTimerRunnable);
    m_ProgressBarTimerHandler = null;
    m_ProgressBarTimerRunnable = null;
  }

  /**
   * The spinner appears only after 200 ms, so short tasks finish without it flashing.
   */
  private static final int PROGRESSBAR_TIMER_MS = 200;

  private Handler m_ProgressBarTimerHandler = null;
  private Runnable m_ProgressBarTimerRunnable = null;

  private void showProgressBarIndeterminate()
  {
    // The flag is set before the menu is rebuilt, because onCreateOptionsMenu reads it to add the
    // spinner item.
    m_bIsSupportProgressBarIndeterminateVisibility = true;
    setProgressBarIndeterminateVisibility(true);
    myInvalidateOptionsMenu();
  }

  protected void my_setProgressBarIndeterminateVisibility(boolean bVisibility)
  {
    // A request to show is skipped while the wait cursor is visible. A request to hide always goes
    // through.
    if (!bVisibility || !isShowingWaitCursor())
    {
      // the progress bar appears only after a short delay
      if (bVisibility)
      {
        startProgressBarTimer();
      }
      else
      {
        stopProgressBarTimer();
      }
    }
  }

  void startProgressBarTimer()
  {
    // new Handler() binds to the looper of the calling thread, so this must run on a thread with a
    // looper, normally the main thread. The runnable is kept so stopProgressBarTimer can cancel
    // it.
    m_ProgressBarTimerHandler = new Handler();
    m_ProgressBarTimerHandler.postDelayed(m_ProgressBarTimerRunnable = () -> showProgressBarIndeterminate(), PROGRESSBAR_TIMER_MS);
  }

  /**
   * Returning true consumes the event, so no view receives touches while a task runs.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev)
  {
    // ignore touches while a task is running
    if (m_Task != null)
    {
      LogI("MobileTogether", "MobileTogetherActivityBase-dispatchTouchEvent CANCELED");
      return true;
    }
    return super.dispatchTouchEvent(ev);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Show progress bar in the action bar
    if (m_bIsSupportProgressBarIndeterminateVisibility && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      // The spinner becomes the action view of an untitled item that is always shown. Returning
      // false otherwise means no options menu is displayed.
      menu.add("").setActionView(new ProgressBar(this)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      return true;
    }
    return false;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem oMenu)
  {
    // Menu items are matched by string resource ids, so whoever adds the items must use those ids
    // as item ids.
    if (oMenu.getItemId() == R.string.dump_statistics)
    {
      String sDumpExecutionTimes = GetApi().DumpExecutionTimes();
      showMessageBox("ExecutionDump", sDumpExecutionTimes != null ? sDumpExecutionTimes : "");
      return true;
    }
    if (oMenu.getItemId() == R.string.clear_statistics)
    {
      GetApi().ClearExecutionTimes();
      Toast.makeText(this, "Cleared statistics", Toast.LENGTH_SHORT).show();
      return true;
    }
    if (oMenu.getItemId() == R.string.show_home_directory)
    {
      // Opens the file activity in open mode, rooted at the app's files directory, with no
      // extension filter and no save name.
      Intent intent = new Intent(this, MobileTogetherOpenOrSaveFileActivity.class);
      intent.putExtra("OpenMode", true);
      intent.putExtra("CurrentDirectory", getFilesDir().getAbsolutePath());
      intent.putExtra("FileExtensionsLowerCase", "");
      intent.putExtra("SaveFileName", "");

      startActivity(intent);
    }

    return false;
  }

  boolean[] GetDeviceCapabilities()
  {
    // Filling runs on every call but does work only the first time, apart from the color check
    // inside initRGBValuesOfControls.
    initDeviceInfos();
    return s_m_arrDeviceCapabilities;
  }

  int[] GetRGBValuesOfControls()
  {
    initRGBValuesOfControls();
    return s_m_arrRGBValuesOfControls;
  }

  /**
   * Synchronized, and each value is computed once per process. The camera counts if either a rear
   * or a front camera exists. The control colors are refreshed at the end.
   */
  protected synchronized void initDeviceInfos()
  {
    if (s_m_sClientVersion == null)
    {
      try
      {
        s_m_sClientVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      }
      catch (PackageManager.NameNotFoundException e)
      {
        e.printStackTrace();
      }
    }
    if (s_m_arrDeviceCapabilities == null)
    {
      // telephony, SMS, camera, geolocation, NFC
      s_m_arrDeviceCapabilities = new boolean[5];
      boolean bHasTelephony = getPackageManager().hasSystemFeature("android.hardware.telephony");
      boolean bHasCamera = getPackageManager().hasSystemFeature("android.hardware.camera")
          || getPackageManager().hasSystemFeature("android.hardware.camera.front");
      boolean bHasLocation = getPackageManager().hasSystemFeature("android.hardware.location");
      boolean bHasNfc = getPackageManager().hasSystemFeature("android.hardware.nfc");
      s_m_arrDeviceCapabilities[0] = bHasTelephony;
      s_m_arrDeviceCapabilities[1] = bHasTelephony;
      s_m_arrDeviceCapabilities[2] = bHasCamera;
      s_m_arrDeviceCapabilities[3] = bHasLocation;
      s_m_arrDeviceCapabilities[4] = bHasNfc;
    }
    initRGBValuesOfControls();
  }

  /**
   * The table is measured again when the theme object changed, but only on the main thread,
   * because views must be created. Other threads keep the old values. A splash screen first tries
   * the cached table saved earlier.
   */
  synchronized void initRGBValuesOfControls()
  {
    if (s_m_ThemeOfRGBValuesOfControls != getTheme())
    {
      // getBackgroundColor needs rendering context
      if (Looper.getMainLooper().getThread() == Thread.currentThread())
      {
        // Dropping the table forces the measurement below for the new theme.
        s_m_arrRGBValuesOfControls = null;
      }
    }
    if (s_m_arrRGBValuesOfControls != null)
      return;
    s_m_ThemeOfRGBValuesOfControls = getTheme();

    boolean bIsSplashScreen = this instanceof MobileTogetherSplashScreenActivity;

    if (bIsSplashScreen)
    {
      s_m_arrRGBValuesOfControls = MobileTogetherSettings.loadRgbValues(this);
      // The label color is rebuilt from triple 15 to 17, but only if the cache holds the full
      // table of 21 values.
      if (s_m_arrRGBValuesOfControls != null && s_m_arrRGBValuesOfControls.length >= 21)
      {
        s_m_LabelTextColor = Color.rgb(s_m_arrRGBValuesOfControls[15], s_m_arrRGBValuesOfControls[16], s_m_arrRGBValuesOfControls[17]);
      }
    }
    if (s_m_arrRGBValuesOfControls == null)
    {
      s_m_arrRGBValuesOfControls = new int[21];

      // background form color
      int nColor;
      if (bIsSplashScreen && MobileTogetherAppBase.GetInstance() != null && MobileTogetherAppBase.GetInstance().IsAppCustomized() && isLightTheme())
      {
        // A customized app's splash screen in a light theme uses a fixed near-white background
        // instead of measuring the window.
        nColor = Color.rgb(250, 250, 250);
      }
      else if (getWindow() != null && getWindow().getDecorView() != null)
      {
        nColor = getBackgroundColor(getWindow().getDecorView());
      }
      else
      {
        int[] attribute = new int[] { android.R.attr.colorBackground };
        TypedArray array = getTheme().obtainStyledAttributes(attribute);
        nColor = array.getColor(0, 0xFF00FF);
        array.recycle();
      }
      // 1000 marks a transparent color
      s_m_arrRGBValuesOfControls[0] = nColor == 0 ? 1000 : Color.red(nColor);
      s_m_arrRGBValuesOfControls[1] = nColor == 0 ? 1000 : Color.green(nColor);
      s_m_arrRGBValuesOfControls[2] = nColor == 0 ? 1000 : Color.blue(nColor);

      // button text
      Button oButton = new Button(this);
      // These throwaway views are never attached. They only expose the theme's default colors for
      // each kind of control.
      int nTextColor = oButton.getTextColors().getDefaultColor();
      s_m_arrRGBValuesOfControls[3] = nTextColor == 0 ? 1000 : Color.red(nTextColor);
      s_m_arrRGBValuesOfControls[4] = nTextColor == 0 ? 1000 : Color.green(nTextColor);
      s_m_arrRGBValuesOfControls[5] = nTextColor == 0 ? 1000 : Color.blue(nTextColor);

      // button background color
      nColor = getBackgroundColor(oButton);
      s_m_arrRGBValuesOfControls[6] = nColor == 0 ? 1000 : Color.red(nColor);
      s_m_arrRGBValuesOfControls[7] = nColor == 0 ? 1000 : Color.green(nColor);
      s_m_arrRGBValuesOfControls[8] = nColor == 0 ? 1000 : Color.blue(nColor);

      // edit box text
      EditText oEdit = new EditText(this);
      nTextColor = oEdit.getTextColors().getDefaultColor();
      s_m_arrRGBValuesOfControls[9] = nTextColor == 0 ? 1000 : Color.red(nTextColor);
      s_m_arrRGBValuesOfControls[10] = nTextColor == 0 ? 1000 : Color.green(nTextColor);
      s_m_arrRGBValuesOfControls[11] = nTextColor == 0 ? 1000 : Color.blue(nTextColor);

      // edit box color
      nColor = getBackgroundColor(oEdit);
      s_m_arrRGBValuesOfControls[12] = nColor == 0 ? 1000 : Color.red(nColor);
      s_m_arrRGBValuesOfControls[13] = nColor == 0 ? 1000 : Color.green(nColor);
      s_m_arrRGBValuesOfControls[14] = nColor == 0 ? 1000 : Color.blue(nColor);

      // label text
      if (isLightTheme())
        s_m_LabelTextColor = (new TextView(this)).getTextColors().getDefaultColor();
      else
        s_m_LabelTextColor = getResources().getColor(android.R.color.secondary_text_dark);
      // In a light theme the label color comes from a default TextView, in a dark theme from the
      // platform's secondary_text_dark color.
      s_m_arrRGBValuesOfControls[15] = s_m_LabelTextColor == 0 ? 1000 : Color.red(s_m_LabelTextColor);
      s_m_arrRGBValuesOfControls[16] = s_m_LabelTextColor == 0 ? 1000 : Color.green(s_m_LabelTextColor);
      s_m_arrRGBValuesOfControls[17] = s_m_LabelTextColor == 0 ? 1000 : Color.blue(s_m_LabelTextColor);

      // label background
      nColor = getBackgroundColor(new TextView(this));
      s_m_arrRGBValuesOfControls[18] = nColor == 0 ? 1000 : Color.red(nColor);
      s_m_arrRGBValuesOfControls[19] = nColor == 0 ? 1000 : Color.green(nColor);
      s_m_arrRGBValuesOfControls[20] = nColor == 0 ? 1000 : Color.blue(nColor);

      boolean bSaveCache = !bIsSplashScreen;
      if (bSaveCache)
      {
        // Splash screens never write the cache. Other activities write it on API 24 and later, or
        // when the theme is dark.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N || !isLightTheme())
        {
          MobileTogetherSettings.saveRgbValues(this, s_m_arrRGBValuesOfControls);
        }
      }
    }
  }

  // the background color is found by drawing the background drawable into a small bitmap and reading its center pixel
  private int getBackgroundColor(View view)
  {
    // Returns 0 when the view has no background. Callers store that as the transparent marker
    // 1000.
    int nColor = 0;
    Drawable oBD = view.getBackground();
    if (oBD != null)
    {
      Drawable oDrawable = oBD;
      // On API 21 and later the wrappers are unwrapped in order: an InsetDrawable, then the
      // current state of a StateListDrawable, then the first layer of a RippleDrawable.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
        if (oBD instanceof InsetDrawable)
        {
          oBD = ((InsetDrawable)oBD).getDrawable();
        }
        if (oBD instanceof StateListDrawable)
        {
          StateListDrawable oRD = (StateListDrawable) oBD;
          if (oRD.getCurrent() != null)
          {
            oBD = oRD.getCurrent();
          }
        }
        oDrawable = oBD;
        if (oBD instanceof RippleDrawable)
        {
          RippleDrawable oRD = (RippleDrawable) oBD;
          if (oRD.getNumberOfLayers() > 0)
          {
            oDrawable = oRD.getDrawable(0);
            InsetDrawable oInset;
            // The ripple's first layer is kept if it is an inset with content (unwrapped) or a
            // StateListDrawable or a NinePatchDrawable. Any other layer falls back to the ripple
            // itself.
            if (oDrawable instanceof InsetDrawable && (oInset = (InsetDrawable)oDrawable).getDrawable() != null)
            {
              oDrawable = oInset.getDrawable();
            }
            else if (!(oDrawable instanceof StateListDrawable) && !(oDrawable instanceof NinePatchDrawable))
            {
              oDrawable = oBD;
            }
          }
        }
      }
      // A state list is replaced by its current drawable, so the color of the current state is
      // read.
      if (oDrawable != null && oDrawable instanceof StateListDrawable)
      {
        StateListDrawable oRD = (StateListDrawable) oDrawable;
        if (oRD.getCurrent() != null)
        {
          oDrawable = oRD.getCurrent();
        }
      }
      // A GradientDrawable is drawn into a 10x10 bitmap and the pixel at (5,5) is read. Any other
      // drawable type starts at opaque black and may be overridden below.
      if (oDrawable != null && oDrawable instanceof GradientDrawable)
      {
        GradientDrawable oGD = (GradientDrawable)oDrawable;
        Bitmap oBmp = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        Canvas oC = new Canvas(oBmp);
        oGD.setBounds(0, 0, oC.getWidth(), oC.getHeight());
        oGD.draw(oC);
        nColor = oBmp.getPixel(oC.getWidth()/2, oC.getHeight()/2);
        oBmp.recycle();
      }
      else
      {
        nColor = Color.BLACK;
      }
      // A NinePatchDrawable is drawn into a square bitmap and its center pixel is read.
      if (oDrawable != null && oDrawable instanceof NinePatchDrawable)
      {
        NinePatchDrawable oNPD = (NinePatchDrawable)oDrawable;
        Bitmap oBmp = Bitmap.createBitmap(oNPD.getIntrinsicHeight(), oNPD.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas oC = new Canvas(oBmp);
        oNPD.setBounds(0, 0, oC.getWidth(), oC.getHeight());
        oNPD.draw(oC);
        nColor = oBmp.getPixel(oC.getWidth()/2, oC.getHeight()/2);
        oBmp.recycle();
      }
      // A ColorDrawable gives its color directly, replacing the black default.
      if (oDrawable != null && oDrawable instanceof ColorDrawable)
      {
        ColorDrawable oCD = (ColorDrawable) oDrawable;
        nColor = oCD.getColor();
      }
    }
    return nColor;
  }

  /**
   * Night mode off gives light. Night mode on gives dark unless a specific light theme was set.
   * Otherwise the result is light on API 24 and later, or below that only when a workflow is
   * active and its theme is Light. Example: API 23, night mode undefined, no workflow gives false.
   */
  public boolean isLightTheme()
  {
    final int nUIMode = getResources().getConfiguration().uiMode;
    final int nUIMask = nUIMode & Configuration.UI_MODE_NIGHT_MASK;
    switch (nUIMask)
    {
      case Configuration.UI_MODE_NIGHT_NO:
        return true;
      case Configuration.UI_MODE_NIGHT_YES:
        if (!m_bHasSetSpecificLightTheme)
          return false;
        break;
    }
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N || m_nWorkflowKey != s_m_k_nInvalidWorkflowKey && GetApi() != null && GetApi().getTheme() == k_nTheme_Light;
  }

  /**
   * On API 24 and 25 the answer comes from the delegate's local night mode. On other versions it
   * is the system light-theme check.
   */
  boolean isSwitchToNightMode()
  {
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1)
    {
      return getDelegate().getLocalNightMode() != AppCompatDelegate.MODE_NIGHT_YES;
    }
    return isSystemLightTheme();
  }

  /**
   * The same decision as isLightTheme, without the workflow's theme. Outside the night-no and
   * night-yes cases only the API level decides.
   */
  boolean isSystemLightTheme()
  {
    final int nUIMode = getResources().getConfiguration().uiMode;
    final int nUIMask = nUIMode & Configuration.UI_MODE_NIGHT_MASK;
    switch (nUIMask)
    {
      case Configuration.UI_MODE_NIGHT_NO:
        return true;
      case Configuration.UI_MODE_NIGHT_YES:
        if (!m_bHasSetSpecificLightTheme)
          return false;
        break;
    }
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
  }

  /**
   * Sets the flag before setTheme so the light-theme checks already see it. Like any setTheme
   * call, this must happen before the views are inflated.
   */
  void setSpecificLightTheme(int a_nStyle)
  {
    m_bHasSetSpecificLightTheme = true;
    setTheme(a_nStyle);
  }

  void checkTimersAndActionsToContinue()
  {
    // override in Working Activity
  }

  void StoreRecreationBundle()
  {
    // override in MobileTogetherActivity
  }

  void EndWorkflow()
  {
  }

  /**
   * If the overview does not exist yet, it is started with the recreation bundle so it can restore
   * its view state. Unless this is the overview, the sub-activities and this activity are
   * finished.
   */
  void GoBackToSolutionsOverview()
  {
    if (!MobileTogetherActivity.IsCreated())
    {
      Intent intent = MobileTogetherAppBase.GetInstance().GetIntentForMobileTogetherActivity(s_m_oApplicationContext);
      if (intent != null)
      {
        intent.putExtra("ViewState", MobileTogetherActivity.s_m_oRecreationBundle);
        startActivity(intent);
      }
    }
    if (!IsSolutionsOverview())
    {
      MobileTogetherWorkingActivity.finishAllSubActivities();
      finish();
    }
  }

  void OnAfterCloseSubpage(long [] nArrParams)
  {
    // override in MobileTogetherWorkingActivity class
  }

  void OnAfterAsyncTaskSendPlaybackResultToServer(boolean bSuccess)
  {
    // override in MobileTogetherWorkingActivity class
  }

  void OnAfterAsyncTaskSendPushNotificationToken(boolean bSuccess)
  {
    // override in MobileTogetherWorkingActivity class
  }

  void OnAfterHandleActions(long [] nArrParams, int a_nErrorCodeOfPendingTask, boolean a_bPlaybackOrDebugger)
  {
  }

  void OnAfterReadCalendar()
  {
    // override in MobileTogetherWorkingActivity class
  }

  protected void OnAfterAsyncTaskFinished(ProgressTask task, boolean a_bIsSplitScreenSubTask)
  {
    // Frees the shared task slot, but only if this task still holds it.
    ResetTask(task);
  }

  void OnAfterReadContacts()
  {
    // override in MobileTogetherWorkingActivity class
  }

  void OnAfterAsyncTaskUpdateChartsOrImages(long [] nTabPages, long [] nCharts)
  {
  }

  void OnAfterSubmitAndExitWorkflow(long nDisplayedWorkflowKey, long [] arrOpenedTabpages)
  {
  }

  protected void FetchDesignInfo(long a_nCurrentDesignFileScreen)
  {
  }

  protected void OnResettedAllSolutions()
  {
  }

  void OnAfterAsyncTaskGetLoginProviders(long nParam)
  {
  }

  void OnAfterAsyncTaskFileDownloaded(String sDesignFilePath, boolean bIsSplitScreenSubTask, long nParameter)
  {
  }

  /**
   * Does what MessageBoxListener's finish branch does, for the case where playback ended while the
   * flags were set but no box was closed.
   */
  void VerifyEndWorkflowAfterPlayback()
  {
    // After playback is finished, handle Message Box to end the playbacked workflow
    if (m_bFinishActivityAfterMessageBox)
    {
      if (m_bEndWorkflowAfterMessageBox)
        EndWorkflow();
      MobileTogetherWorkingActivity.finishAllSubActivities();
      finish();
      // after calling GoBackToSolutionsOverview, MobileTogetherActivityBase is replaced by MobileTogetherActivity
      if (m_bGoBackToSolutionsOverviewAfterMessageBox)
        GoBackToSolutionsOverview();
    }
  }

  DesignFile GetDesignData()
  {
    // null when nothing was loaded, when there is no current server, or when that server does not
    // list the path.
    String sDesignFilePath = GetApi().getLastInitializedFilePath();
    if (sDesignFilePath != null)
    {
      ServerConfig oServer = getSettings().getCurrentServer();
      if (oServer != null)
      {
        return oServer.findDesign(sDesignFilePath);
      }
    }
    return null;
  }

  protected void startOrRestoreRunningSolutionState(DesignFile a_oDesign, HashMap<String, String> pushPayload, boolean isShortcutStart)
  {
    // A null design does nothing. The path is recorded as the last loaded design before anything
    // else, so a restart can find it.
    if (a_oDesign == null)
      return;
    MobileTogetherSettings settings = getSettings();
    ServerConfig oCurrentServer = settings.getCurrentServer();
    MobileTogetherActivity.SetLastLoadedDesignFilePath(a_oDesign.getPath());
    ServerConfig oDesignServer = settings.findServerContaining(a_oDesign);
    MobileTogetherCoreAPI api = GetApi();
    // A solution still running on its server is restored into a new workflow session and opened in
    // the working activity. Otherwise a ProgressTask loads it, passing through the credential
    // check for the current server.
    if (oDesignServer != null && api != null && api.IsRunningSolution(oDesignServer.getName(), a_oDesign.getPath()))
    {
      // A one-element array that receives the new workflow key from initializeSingleFileSession.
      long[] arrWorkflowKey = new long[1];
      if (!api.initializeSingleFileSession(this, oDesignServer, a_oDesign.getPath(), getDisplayMetrics(), arrWorkflowKey))
      {
        LogE("Error calling RestoreRunningSolutionState");
      }
      else
      {
        StoreRecreationBundle();
        long nWorkflowKey = arrWorkflowKey[0];
        String sWorkflowState = new MobileTogetherCoreAPI(nWorkflowKey).getRunningSolutionStateInfo();
        Workflow oWorkflow = new Workflow(oDesignServer.getName(), sWorkflowState != null ? sWorkflowState : "");
        WorkflowManager.getInstance().putWorkflow(nWorkflowKey, oWorkflow);
        boolean bIsRunning = GetApi().IsRunningSolution(oDesignServer.getName(), a_oDesign.getPath());
        MobileTogetherWorkingActivity.finishAllSubActivities();
        Intent intent = new Intent(this, MobileTogetherWorkingActivity.class);
        intent.putExtra("WorkflowKey", nWorkflowKey);
        intent.putExtra("ServerName", oDesignServer.getName());
        intent.putExtra("DesignPath", a_oDesign.getPath());
        // If the solution no longer reports as running after the restore, the working activity is
        // told to start rather than resume.
        intent.putExtra("StartNotResume", !bIsRunning);
        intent.putExtra("IsShortcutStart", isShortcutStart);
        intent.putExtra("PushPayload", pushPayload);
        startActivity(intent);
        if (!IsSolutionsOverview())
        {
          finish();
        }
      }
    }
    else
    {
      onExecuteAsyncTask(oCurrentServer, new ProgressTask(this, MobileTogetherActivity.GetLastLoadedDesignFilePath(), pushPayload, settings, s_m_sInputParametersToStart, getDisplayMetrics(), isShortcutStart));
    }
  }

  /**
   * Uninitializes running solutions whose design file is no longer in the settings. The array
   * holds pairs, so length > 1 requires at least one pair, and the loop stops before a lone
   * trailing element. Example: length 4 checks indexes 0 and 2.
   */
  protected void verifyRunningSolutions()
  {
    String[] arrRunningSolutions = GetApi().GetRunningSolutionFilePaths();
    if (arrRunningSolutions != null && arrRunningSolutions.length > 1)
    {
      MobileTogetherSettings settings = MobileTogetherSettings.getInstance();
      // pairs of server name and file path
      int nIdx = 0;
      while (nIdx < arrRunningSolutions.length - 1)
      {
        String sServerName = arrRunningSolutions[nIdx++];
        String sFilePath = arrRunningSolutions[nIdx++];
        if (!settings.hasDesignFile(sServerName, sFilePath))
        {
          GetApi().UnInitializeSolution(sServerName, sFilePath);
        }
      }
    }
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode)
  {
    try
    {
      // Checks first that an activity can handle the intent, so a missing handler shows an error
      // box instead of throwing ActivityNotFoundException. Other exceptions show their message. No
      // transition animation is used either way.
      if (intent != null && intent.resolveActivity(getPackageManager()) != null)
      {
        super.startActivityForResult(intent, requestCode);
      }
      else
      {
        showMessageBox(R.string.Error, R.string.no_app_found_to_start_activity);
      }
    }
    catch (Exception e)
    {
      showMessageBox(R.string.Error, e.getLocalizedMessage());
    }
    overridePendingTransition(0, 0);
  }

  protected void onExecuteAsyncTask(ServerConfig oNextServer, ProgressTask task)
  {
    // ask for credentials if the server needs a password that is not known yet
    if (oNextServer != null && !MobileTogetherAppBase.GetInstance().GetIsServerAccessAlwaysAnonymous() && oNextServer.password == null)
    {
      // When the server needs a password that is not known, the task state is saved and the
      // credentials dialog opens. Its OK handler restarts the task. For the first-page action the
      // API is also marked unauthenticated.
      if (task != null && task.state != null && task.state.action == ProgressTask.TaskAction.k_nGetFirstPage)
      {
        GetApi().setAuthenticated(false);
      }
      if (task != null)
      {
        m_TaskSettingsSafe = task.state;
      }
      showDialog(AUTHENTICATE_DIALOG_ID);
    }
    else
    {
      onExecuteAsyncTask(task);
    }
  }

  /**
   * Only one task at a time. A task offered while another runs is dropped, not queued, and only a
   * log line records it.
   */
  void onExecuteAsyncTask(ProgressTask task)
  {
    if (m_Task == null)
    {
      m_Task = task;
      task.start();
    }
    else
    {
      LogI("MobileTogether", "MobileTogetherActivityBase-onExecuteAsyncTask IGNORED");
    }
  }

  protected void UpdateDesignFiles(long nFileCount, boolean bIsStaticUpdate)
  {
    // A negative count signals that fetching failed, so the stored list is left unchanged.
    if (nFileCount < 0)
      return;

    MobileTogetherSettings settings = getSettings();
    ServerConfig oServer = settings.getCurrentServer();
    ArrayList<DesignFile> staleDesignFiles = null;
    // For a static update every stored design starts out as stale. Each design the server lists is
    // taken off that list, and whatever remains is removed. Example: stored A, B, C and the server
    // lists A, D. A static update adds D and removes B and C. A non-static update adds D and keeps
    // B and C.
    if (bIsStaticUpdate)
      staleDesignFiles = new ArrayList<DesignFile>(oServer.getDesignFiles(false));
    for (int nIdx = 0; nIdx < nFileCount; ++nIdx)
    {
      String sDesignFilePath = GetApi().GetAvailableDesignFilePath(nIdx);
      DesignFile oDesign = oServer.findDesignByPath(sDesignFilePath);
      if (oDesign == null)
        oDesign = oServer.addDesign(sDesignFilePath);
      else if (staleDesignFiles != null)
        staleDesignFiles.remove(oDesign);

      GetApi().loadAvailableDesignDetails(nIdx, oServer, oDesign);
    }
    if (bIsStaticUpdate)
    {
      // remove designs that are no longer available
      for (DesignFile oDesign : staleDesignFiles)
        oServer.removeDesign(oDesign, false);

      // Only a static update refreshes the archive version, the newer-workflow count and the
      // embedded-server flag. Designs are then sorted and the settings saved synchronously.
      oServer.setArchiveVersion(GetApi().GetCurrentArchiveVersion());
      oServer.setNewerWorkflows(GetApi().GetAvailableNewerDesignFileCount());
      oServer.setEmbedded(GetApi().GetAvailableDesignsAreFromEmbeddedServer());
    }
    oServer.sortDesigns();

    settings.save(true);
  }

  @Override
  protected void onDestroy()
  {
    LogD("onDestroy");

    super.onDestroy();
    stopProgressBarTimer();

    // detach the task only if it belongs to this activity
    if (m_Task != null && m_Task.state != null && m_Task.state.activity != null && m_Task.state.activity.equals(this))
    {
      // m_Task is static and may belong to another activity, so it is detached only when its state
      // points to this one.
      m_Task.dismissAndDetach(false);
    }
  }

  void showLastErrorMessageBox()
  {
    showLastErrorMessageBox(0);
  }

  void showLastErrorMessageBox(int nAdditionalDialogToShow)
  {
    // The variants with workflow read the last error from GetApi. The WithoutWorkflow variants
    // read it from the shared API without a workflow.
    showLastErrorMessageBoxInternal(nAdditionalDialogToShow, false, true);
  }

  void showLastErrorMessageBox(boolean bFinishActivityAfterMessageBox)
  {
    showLastErrorMessageBoxInternal(0, bFinishActivityAfterMessageBox, true);
  }

  protected void showLastErrorMessageBoxWithoutWorkflow()
  {
    showLastErrorMessageBoxWithoutWorkflow(0);
  }

  void showLastErrorMessageBoxWithoutWorkflow(int nAdditionalDialogToShow)
  {
    showLastErrorMessageBoxInternal(nAdditionalDialogToShow, false, false);
  }

  void showLastErrorMessageBoxWithoutWorkflow(boolean bFinishActivityAfterMessageBox)
  {
    showLastErrorMessageBoxInternal(0, bFinishActivityAfterMessageBox, false);
  }

  void showLastErrorMessageBoxInternal(int nAdditionalDialogToShow, boolean bFinishActivityAfterMessageBox, boolean bWithWorkflow)
  {
    m_nAdditionalDialogToShow = nAdditionalDialogToShow;
    m_bFinishActivityAfterMessageBox = bFinishActivityAfterMessageBox;
    MobileTogetherCoreAPI api = bWithWorkflow ? GetApi() : GetApiWithoutWorkflow();
    // an expired session ends the workflow and returns to the solutions overview
    boolean bSessionExpired = false;
    // An expired server session forces finish-after-box and also ends the workflow and returns to
    // the overview. Example: status 6 gives an "Error" box, and closing it ends the workflow,
    // closes this activity and shows the overview.
    if (api.getLastErrorId() == k_nErrorClientExecutionNotPossible_ServerSessionExpired)
    {
      bFinishActivityAfterMessageBox = true;
      bSessionExpired = true;
    }
    String sMessage = api.getLastErrorString();
    // Status 2 and up is shown titled "Error". Lower statuses are shown as an information box that
    // finishes the activity when closed.
    if (api.getLastErrorId() >= k_nFirstError)
    {
      showMessageBox(R.string.Error, sMessage, bFinishActivityAfterMessageBox, bSessionExpired, bSessionExpired);
    }
    else
    {
      showMessageBox(sMessage, true);
    }
  }

  /**
   * The flags are stored even when the dialog is suppressed, so VerifyEndWorkflowAfterPlayback can
   * act on them without a box.
   */
  void showMessageBox_Intern(String sTitle, String sMessage, boolean bFinishActivityAfterMessageBox,
      boolean bEndWorkflowAfterMessageBox, boolean bGoBackToSolutionsOverviewAfterMessageBox, boolean bSuppressDialog)
  {
    m_bFinishActivityAfterMessageBox = bFinishActivityAfterMessageBox;
    m_bEndWorkflowAfterMessageBox = bEndWorkflowAfterMessageBox;
    m_bGoBackToSolutionsOverviewAfterMessageBox = bGoBackToSolutionsOverviewAfterMessageBox;
    if (!bSuppressDialog)
    {
      Bundle bundle = new Bundle();
      bundle.putString("title", sTitle);
      bundle.putString("msg", sMessage);
      showDialog(MESSAGEBOX_DIALOG_ID, bundle);
    }
  }

  /**
   * The overloads below reduce to showMessageBox_Intern. The title defaults to the app name, and
   * the flags default to false.
   */
  protected void showMessageBox(int nMessageId)
  {
    showMessageBox(getString(nMessageId), false);
  }

  protected void showMessageBox(String sMessage)
  {
    showMessageBox(sMessage, false);
  }

  protected void showMessageBox(int nMessageId, boolean bFinishActivity)
  {
    showMessageBox(getString(nMessageId), bFinishActivity);
  }

  protected void showMessageBox(String sMessage, boolean bFinishActivity)
  {
    showMessageBox(sMessage, bFinishActivity, false, false);
  }

  protected void showMessageBox(String sMessage, boolean bFinishActivity, boolean bEndWorkflow, boolean bGoBackToSolutionsOverview)
  {
    showMessageBox(MobileTogetherAppBase.GetInstance().GetResourceId_AppName(), sMessage, bFinishActivity, bEndWorkflow, bGoBackToSolutionsOverview);
  }

  void showMessageBox(String sTitle, String sMessage)
  {
    showMessageBox(sTitle, sMessage, false, false, false);
  }

  void showMessageBox(int nTitleId, String sMessage)
  {
    showMessageBox(nTitleId, sMessage, false);
  }

  void showMessageBox(int nTitleId, int nMessageId)
  {
    showMessageBox(nTitleId, getString(nMessageId), false);
  }

  void showMessageBox(int nTitleId, String sMessage, boolean bFinishActivity)
  {
    showMessageBox(nTitleId, sMessage, bFinishActivity, false, false);
  }

  void showMessageBox(int nTitleId, String sMessage, boolean bFinishActivity, boolean bEndWorkflow, boolean bGoBackToSolutionsOverview)
  {
    showMessageBox(getString(nTitleId), sMessage, bFinishActivity, bEndWorkflow, bGoBackToSolutionsOverview);
  }

  void showMessageBox(String sTitle, String sMessage, boolean bFinishActivity, boolean bEndWorkflow, boolean bGoBackToSolutionsOverview)
  {
    showMessageBox_Intern(sTitle, sMessage, bFinishActivity, bEndWorkflow, bGoBackToSolutionsOverview, false);
  }

  protected void showMessageBox(int nMessageId, Intent intent)
  {
    showMessageBox(nMessageId, intent, -1);
  }

  /**
   * The intent and request code travel in the bundle to StartIntentListener. OK then starts the
   * intent, and -1 means no result is expected.
   */
  protected void showMessageBox(int nMessageId, Intent intent, int requestCode)
  {
    Bundle bundle = new Bundle();
    String sTitle = getString(MobileTogetherAppBase.GetInstance().GetResourceId_AppName());
    String sTranslatedMessageText = getString(nMessageId);
    bundle.putString("title", sTitle);
    bundle.putString("msg", sTranslatedMessageText);
    bundle.putParcelable("intent", intent);
    bundle.putInt("requestCode", requestCode);
    showDialog(MESSAGEBOX_WITH_INTENT_DIALOG_ID, bundle);
  }

  public void showMessageBox(String sMessage, int nAdditionalDialogToShow)
  {
    // The follow-up id is set first. The plain showMessageBox that follows resets the finish flags
    // but not this id, so MessageBoxListener shows the follow-up after a button press.
    m_nAdditionalDialogToShow = nAdditionalDialogToShow;
    showMessageBox(sMessage);
  }
}
