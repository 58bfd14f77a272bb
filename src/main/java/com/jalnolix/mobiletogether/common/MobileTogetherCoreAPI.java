/*
 * Bridges the Java client to a native library over JNI. Each instance carries one workflow key,
 * and most instance methods pass that key, read through getWorkflowKey, plus their own arguments
 * to a same-named native method and return its result unchanged. The key comes from the
 * constructor and is replaced when initialize succeeds. Native methods link only after
 * loadNativeLibrary has loaded the library; before that, calling them throws UnsatisfiedLinkError.
 * Java-side logic covers paging list values in chunks, copying rectangles through a shared buffer,
 * gathering server, device and canvas values for session and license calls, and requesting a
 * Firebase push token.
 */
package com.jalnolix.mobiletogether.common;

import android.graphics.Rect;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class MobileTogetherCoreAPI {
  /**
   * Static, so one four-slot scratch array serves every instance. getPaddingRect writes a view
   * rectangle's left, top, right and bottom into slots 0 to 3, lets the native side rewrite them,
   * and copies them into a fresh Rect, so callers never hold the buffer itself.
   */
  static final int rectBuffer[] = new int[4];
  /**
   * Native workflow handle sent with nearly every call. The constructor sets it and initialize
   * overwrites it with the key the native Initialize reports. initializeSingleFileSession does not
   * touch it and returns its key through the caller's array instead.
   */
  long workflowKey = 0;

  /**
   * Stores the key and logs it without any native call, so nothing here checks that the key names
   * a live workflow. A later successful initialize replaces it.
   */
  public MobileTogetherCoreAPI(long wfKey) {
    MobileTogetherActivityBase.LogI("MobileTogetherCoreAPI", "created with WorkflowKey=" + String.valueOf(wfKey));
    workflowKey = wfKey;
  }

  /**
   * Like every wrapper that takes no explicit key, this reads the key through getWorkflowKey at
   * call time. A key replaced by initialize is therefore used without recreating the object.
   */
  long[] getInstanceDataChangesOnOrientationChange() {
    return GetInstanceDataChangesOnOrientationChange(getWorkflowKey());
  }

  String getPersistentSettings() {
    return GetPersistentSettings(getWorkflowKey());
  }

  /**
   * The On... event wrappers here return the native long array as is. This class neither inspects
   * nor keeps it, so all handling of the result is up to the caller.
   */
  long[] onNfcPushMessageCompleted() {
    return OnNfcPushMessageCompleted(getWorkflowKey());
  }

  String getLastAudioCacheUrl() {
    return GetLastAudioCacheUrl(getWorkflowKey());
  }

  String getPersistentSettingsNotResettable() {
    return GetPersistentSettingsNotResettable(getWorkflowKey());
  }

  long[] onPageRefreshButtonPressed() {
    return OnPageRefreshButtonPressed(getWorkflowKey());
  }

  /**
   * The audio play range is read piecemeal: this start value, getLastAudioPlayTo and
   * getLastAudioSeekTo are three separate native calls on the same key. The video getters further
   * down follow the same pattern.
   */
  int getLastAudioPlayFrom() {
    return GetLastAudioPlayFrom(getWorkflowKey());
  }

  String getPersistentXML() {
    return GetPersistentXML(getWorkflowKey());
  }

  long[] onPushNotification() {
    return OnPushNotification(getWorkflowKey());
  }

  int getLastAudioPlayTo() {
    return GetLastAudioPlayTo(getWorkflowKey());
  }

  /**
   * Public, as are the other playback wrappers, so code outside this package can step through a
   * recorded run. The step getters further down forward their step number without any range check
   * against this count.
   */
  public int getPlaybackStepCount() {
    return GetPlaybackStepCount(getWorkflowKey());
  }

  long[] onSubmitButtonPressed() {
    return OnSubmitButtonPressed(getWorkflowKey());
  }

  /**
   * Recording parameters come one getter each. Codec, bit rate and format return int, while
   * maximum duration, maximum file size and sampling rate return long, matching the widths of the
   * native declarations. The URL is a separate string getter.
   */
  int getLastAudioRecordingCodecAndroid() {
    return GetLastAudioRecordingCodecAndroid(getWorkflowKey());
  }

  String[] getPushNotificationTopics() {
    return GetPushNotificationTopics(getWorkflowKey());
  }

  long[] onTextToSpeechCompleted() {
    return OnTextToSpeechCompleted(getWorkflowKey());
  }

  int getLastAudioRecordingEncodingBitRate() {
    return GetLastAudioRecordingEncodingBitRate(getWorkflowKey());
  }

  String getReadContactID() {
    return GetReadContactID(getWorkflowKey());
  }

  long[] onTextToSpeechStarted() {
    return OnTextToSpeechStarted(getWorkflowKey());
  }

  int getLastAudioRecordingFormatAndroid() {
    return GetLastAudioRecordingFormatAndroid(getWorkflowKey());
  }

  int getRouteMode() {
    return GetRouteMode(getWorkflowKey());
  }

  /**
   * The native method is void, so no success flag reaches the caller. The same holds for
   * reportPlaybackExecuting and the setPlayback... step setters.
   */
  public void recordPlaybackSnapshot() {
    RecordPlaybackSnapshot(getWorkflowKey());
  }

  long getLastAudioRecordingMaxDuration() {
    return GetLastAudioRecordingMaxDuration(getWorkflowKey());
  }

  /**
   * Getter side of setRunningSolutionStateInfo further down; both pass the same instance key.
   * saveRunningSolutionState is a third, separate native call.
   */
  public String getRunningSolutionStateInfo() {
    return GetRunningSolutionStateInfo(getWorkflowKey());
  }

  /**
   * Calls ReloadPageOnReshow, which returns a long array. The boolean query isReloadPageOnReshow
   * further down is a different native method, and the same split exists between reloadPageOnTimer
   * and isReloadPageOnTimer.
   */
  long[] reloadPageOnReshow() {
    return ReloadPageOnReshow(getWorkflowKey());
  }

  long getLastAudioRecordingMaxFileSize() {
    return GetLastAudioRecordingMaxFileSize(getWorkflowKey());
  }

  int getSaveAndExitWorkflow() {
    return GetSaveAndExitWorkflow(getWorkflowKey());
  }

  long[] reloadPageOnTimer() {
    return ReloadPageOnTimer(getWorkflowKey());
  }

  long getLastAudioRecordingSamplingRate() {
    return GetLastAudioRecordingSamplingRate(getWorkflowKey());
  }

  /**
   * Flag paired with getClosingSubpageMessage further down. Likewise, the two loading flags below
   * pair with getLoadingSubpageMessage and getLoadingToppageMessage. Flag and text are always
   * fetched by separate native calls.
   */
  boolean getShowClosingSubpageMessage() {
    return GetShowClosingSubpageMessage(getWorkflowKey());
  }

  boolean sendInfosetsToEmbeddedServer() {
    return SendInfosetsToEmbeddedServer(getWorkflowKey());
  }

  String getLastAudioRecordingUrl() {
    return GetLastAudioRecordingUrl(getWorkflowKey());
  }

  boolean getShowLoadingSubpageMessage() {
    return GetShowLoadingSubpageMessage(getWorkflowKey());
  }

  public boolean sendPlaybackResultsToServer() {
    return SendPlaybackResultsToServer(getWorkflowKey());
  }

  int getLastAudioSeekTo() {
    return GetLastAudioSeekTo(getWorkflowKey());
  }

  boolean getShowLoadingToppageMessage() {
    return GetShowLoadingToppageMessage(getWorkflowKey());
  }

  /**
   * Sends the token by workflow key. setPushNotificationTokenForServer near the end instead takes
   * address, port, SSL flag, login label, password and token directly and needs no workflow.
   */
  boolean sendPushNotificationTokenToServer() {
    return SendPushNotificationTokenToServer(getWorkflowKey());
  }

  String getLastAudioUrl() {
    return GetLastAudioUrl(getWorkflowKey());
  }

  int getShowLocationType() {
    return GetShowLocationType(getWorkflowKey());
  }

  boolean setAudioVideoCached() {
    return SetAudioVideoCached(getWorkflowKey());
  }

  long[] getLastBarcodeToScanFilter() {
    return GetLastBarcodeToScanFilter(getWorkflowKey());
  }

  int getSubmitAndExitWorkflow() {
    return GetSubmitAndExitWorkflow(getWorkflowKey());
  }

  boolean setContactsComplete() {
    return SetContactsComplete(getWorkflowKey());
  }

  String getLastDefaultFileName() {
    return GetLastDefaultFileName(getWorkflowKey());
  }

  String getTextToSpeechLanguage() {
    return GetTextToSpeechLanguage(getWorkflowKey());
  }

  boolean setDataManagerBuffer() {
    return SetDataManagerBuffer(getWorkflowKey());
  }

  String getLastEmailBody() {
    return GetLastEmailBody(getWorkflowKey());
  }

  String getTextToSpeechText() {
    return GetTextToSpeechText(getWorkflowKey());
  }

  /**
   * Unlike the boolean NFC field setters further down, completing the message returns the native
   * long array, as the On... event wrappers do.
   */
  long[] setNFCMessageComplete() {
    return SetNFCMessageComplete(getWorkflowKey());
  }

  boolean hasDiscardedEntries(long designDataID) {
    return HasDiscardedEntries(getWorkflowKey(), designDataID);
  }

  int getTheme() {
    return GetTheme(getWorkflowKey());
  }

  int traceInfosetApi() {
    return TraceInfosetApi(getWorkflowKey());
  }

  /**
   * The error id and getLastErrorString below are separate reads. getLastSetValueErrorString
   * further down is a third, distinct native call.
   */
  int getLastErrorId() {
    return GetLastErrorId(getWorkflowKey());
  }

  String getWaitCursorMessage() {
    return GetWaitCursorMessage(getWorkflowKey());
  }

  int traceInstanceData() {
    return TraceInstanceData(getWorkflowKey());
  }

  String getLastErrorString() {
    return GetLastErrorString(getWorkflowKey());
  }

  /**
   * Single read point for the key. Every wrapper that forwards a workflow key calls this instead
   * of reading the field, so changing where the key comes from only touches this method.
   */
  long getWorkflowKey() {
    return workflowKey;
  }

  boolean tryToFreeMemory() {
    return TryToFreeMemory(getWorkflowKey());
  }

  boolean isDiscarded(long designDataID) {
    return IsDiscarded(getWorkflowKey(), designDataID);
  }

  String getWorkflowToStart() {
    return GetWorkflowToStart(getWorkflowKey());
  }

  /**
   * The field keeps its value after this call, so any later wrapper still sends the same key to
   * the native side.
   */
  boolean unInitialize() {
    return UnInitialize(getWorkflowKey());
  }

  String getLastFileToOpen() {
    return GetLastFileToOpen(getWorkflowKey());
  }

  long[] handleActions() {
    return HandleActions(getWorkflowKey());
  }

  String getLastInitializedFilePath() {
    return GetLastInitializedFilePath(getWorkflowKey());
  }

  public boolean hasWorkflowManagement() {
    return HasWorkflowManagement(getWorkflowKey());
  }

  String getLastInitializedServerName() {
    return GetLastInitializedServerName(getWorkflowKey());
  }

  boolean isActionHandlingCanNeedServerAccess() {
    return IsActionHandlingCanNeedServerAccess(getWorkflowKey());
  }

  int getLastMessageBoxBackButton() {
    return GetLastMessageBoxBackButton(getWorkflowKey());
  }

  /**
   * Checks GetInstance for null first, so with no application instance the result is false rather
   * than an exception. ensureApiInitialized passes this value on as the native isScalable
   * argument.
   */
  boolean isAppCustomized() {
    return MobileTogetherAppBase.GetInstance() != null && MobileTogetherAppBase.GetInstance().IsAppCustomized();
  }

  /**
   * Video events are keyed by designDataID, while the audio event wrappers further down take an
   * int index. Both forward the argument unchanged after the workflow key.
   */
  long[] onVideoCompleted(long designDataID) {
    return OnVideoCompleted(getWorkflowKey(), designDataID);
  }

  boolean isAskRemoveDesignFile() {
    return IsAskRemoveDesignFile(getWorkflowKey());
  }

  long[] onVideoStarted(long designDataID) {
    return OnVideoStarted(getWorkflowKey(), designDataID);
  }

  boolean isCancelOnSwitchToOtherSolution() {
    return IsCancelOnSwitchToOtherSolution(getWorkflowKey());
  }

  /**
   * Unlike traceInstanceDataStr below, which sends only the key and the two flags, this variant
   * also names the instance data node to trace.
   */
  String traceInstanceDataStr2(long instanceData, boolean isJson, boolean withIds) {
    return TraceInstanceDataStr2(getWorkflowKey(), instanceData, isJson, withIds);
  }

  int getLastMessageBoxMessageKind() {
    return GetLastMessageBoxMessageKind(getWorkflowKey());
  }

  boolean isClientLocationAddressToShowOnMap() {
    return IsClientLocationAddressToShowOnMap(getWorkflowKey());
  }

  /**
   * deleteFinally further down takes the same argument but calls a separate native method; both
   * return the native boolean.
   */
  boolean deleteFinallyRoot(long instanceData) {
    return DeleteFinallyRoot(getWorkflowKey(), instanceData);
  }

  String getLastMessageBoxMessageTitle() {
    return GetLastMessageBoxMessageTitle(getWorkflowKey());
  }

  boolean isCloseSubpageNeedsServerCommunication() {
    return IsCloseSubpageNeedsServerCommunication(getWorkflowKey());
  }

  String traceInstanceDataStr(boolean isJson, boolean withIds) {
    return TraceInstanceDataStr(getWorkflowKey(), isJson, withIds);
  }

  String getLastOpenInBrowserURL() {
    return GetLastOpenInBrowserURL(getWorkflowKey());
  }

  boolean isCurrentPageMainPage() {
    return IsCurrentPageMainPage(getWorkflowKey());
  }

  long[] onAudioRecordingError(String sMessage) {
    return OnAudioRecordingError(getWorkflowKey(), sMessage);
  }

  String getLastSMSNumbers() {
    return GetLastSMSNumbers(getWorkflowKey());
  }

  boolean isLastEmailAsHtml() {
    return IsLastEmailAsHtml(getWorkflowKey());
  }

  long[] onTextToSpeechError(String sMessage) {
    return OnTextToSpeechError(getWorkflowKey(), sMessage);
  }

  String getLastSMSText() {
    return GetLastSMSText(getWorkflowKey());
  }

  boolean isLastShareAsHtml() {
    return IsLastShareAsHtml(getWorkflowKey());
  }

  /**
   * toDir is forwarded untouched. The returned array is whatever the native side produces, and
   * this method adds no checks on it.
   */
  String[] saveLastAttachmentsGetUris(String toDir) {
    return SaveLastAttachmentsGetUris(getWorkflowKey(), toDir);
  }

  String[] getLastSendEmailBcc() {
    return GetLastSendEmailBcc(getWorkflowKey());
  }

  boolean isNeedsReadWriteExternalStorage() {
    return IsNeedsReadWriteExternalStorage(getWorkflowKey());
  }

  /**
   * Builds a LoginProvider from three native reads by index i, with no workflow key: display name,
   * name prefix and name suffix. Each field is its own call, and i is not range-checked against
   * getLoginProviderCount here.
   */
  public MobileTogetherServerSettingsActivityBase.LoginProvider getLoginProvider(int i) {
    MobileTogetherServerSettingsActivityBase.LoginProvider ret = new MobileTogetherServerSettingsActivityBase.LoginProvider();
    ret.displayName = GetLoginProviderDisplayName(i);
    ret.namePrefix = GetLoginProviderNamePrefix(i);
    ret.nameSuffix = GetLoginProviderNameSuffix(i);
    return ret;
  }

  String[] getLastSendEmailCc() {
    return GetLastSendEmailCc(getWorkflowKey());
  }

  boolean isNeedsTextToSpeech() {
    return IsNeedsTextToSpeech(getWorkflowKey());
  }

  long[] onGeoMapMarkerClicked(long designDataID, int nIndex) {
    return OnGeoMapMarkerClicked(getWorkflowKey(), designDataID, nIndex);
  }

  String[] getLastSendEmailTo() {
    return GetLastSendEmailTo(getWorkflowKey());
  }

  boolean isNewPageCreated() {
    return IsNewPageCreated(getWorkflowKey());
  }

  String getAndroidBeamFile() {
    return GetAndroidBeamFile(getWorkflowKey());
  }

  String getLastSetValueErrorString() {
    return GetLastSetValueErrorString(getWorkflowKey());
  }

  boolean isOrientationPortrait() {
    return IsOrientationPortrait(getWorkflowKey());
  }

  int getAvailableDesignFileUpdateCount() {
    return GetAvailableDesignFileUpdateCount(getWorkflowKey());
  }

  String getLastShareText() {
    return GetLastShareText(getWorkflowKey());
  }

  public boolean isPlaybackDataAvailable() {
    return IsPlaybackDataAvailable(getWorkflowKey());
  }

  String getClientLocationAddress() {
    return GetClientLocationAddress(getWorkflowKey());
  }

  String getLastShareTitle() {
    return GetLastShareTitle(getWorkflowKey());
  }

  public boolean isPlaybackFinalVerificationRequired() {
    return IsPlaybackFinalVerificationRequired(getWorkflowKey());
  }

  /**
   * Both address-to-show getters call the same native method. This one passes isFromMarker as
   * true, and getClientLocationAddressToShowOnMap below passes false. The label, latitude and
   * longitude getters use the same true/false pairing.
   */
  String getClientLocationAddressToShowOnMapFromMarker() {
    return GetClientLocationAddressToShowOnMap(getWorkflowKey(), true);
  }

  String getLastTelephoneNumber() {
    return GetLastTelephoneNumber(getWorkflowKey());
  }

  public boolean isPlaybackModeScrollToControls() {
    return IsPlaybackModeScrollToControls(getWorkflowKey());
  }

  String getClientLocationAddressToShowOnMap() {
    return GetClientLocationAddressToShowOnMap(getWorkflowKey(), false);
  }

  String getLastVideoCacheUrl() {
    return GetLastVideoCacheUrl(getWorkflowKey());
  }

  public boolean isPlaybackModeStepping() {
    return IsPlaybackModeStepping(getWorkflowKey());
  }

  String getClientLocationLabelToShowOnMapFromMarker() {
    return GetClientLocationLabelToShowOnMap(getWorkflowKey(), true);
  }

  int getLastVideoPlayFrom() {
    return GetLastVideoPlayFrom(getWorkflowKey());
  }

  boolean isReloadPageOnReshow() {
    return IsReloadPageOnReshow(getWorkflowKey());
  }

  String getClientLocationLabelToShowOnMap() {
    return GetClientLocationLabelToShowOnMap(getWorkflowKey(), false);
  }

  int getLastVideoPlayTo() {
    return GetLastVideoPlayTo(getWorkflowKey());
  }

  /**
   * Despite the is prefix, this returns the native int unchanged, so callers compare the number
   * rather than test a boolean.
   */
  int isReloadPageOnTimer() {
    return IsReloadPageOnTimer(getWorkflowKey());
  }

  int getClientLocationZoomToShowOnMap() {
    return GetClientLocationZoomToShowOnMap(getWorkflowKey());
  }

  int getLastVideoSeekTo() {
    return GetLastVideoSeekTo(getWorkflowKey());
  }

  boolean isRunningSolutionWorkflowKey() {
    return IsRunningSolutionWorkflowKey(getWorkflowKey());
  }

  String getClosingSubpageMessage() {
    return GetClosingSubpageMessage(getWorkflowKey());
  }

  String getLastVideoUrl() {
    return GetLastVideoUrl(getWorkflowKey());
  }

  boolean isServerAccessModeNever() {
    return IsServerAccessModeNever(getWorkflowKey());
  }

  int getCurrentMainPageCount() {
    return GetCurrentMainPageCount(getWorkflowKey());
  }

  /**
   * Passes isFromMarker true to GetLatitude; getLatitude below passes false to the same native
   * call.
   */
  double getLatitudeFromMarker() {
    return GetLatitude(getWorkflowKey(), true);
  }

  boolean isShowPageRefreshButton() {
    return IsShowPageRefreshButton(getWorkflowKey());
  }

  long[] onAudioCompleted(int nIndex) {
    return OnAudioCompleted(getWorkflowKey(), nIndex);
  }

  double getLatitude() {
    return GetLatitude(getWorkflowKey(), false);
  }

  boolean isShowSubmitButton() {
    return IsShowSubmitButton(getWorkflowKey());
  }

  long[] onAudioStarted(int nIndex) {
    return OnAudioStarted(getWorkflowKey(), nIndex);
  }

  String getLoadingSubpageMessage() {
    return GetLoadingSubpageMessage(getWorkflowKey());
  }

  boolean isSubmitButtonEnabled() {
    return IsSubmitButtonEnabled(getWorkflowKey());
  }

  /**
   * Returns a native instance data handle as a long. Within this class such handles are only
   * passed back into native calls, such as getID or saveFocusedInstanceDataInfo, and never
   * dereferenced in Java.
   */
  long getCurrentPageInstanceData() {
    return GetCurrentPageInstanceData(getWorkflowKey());
  }

  String getLoadingToppageMessage() {
    return GetLoadingToppageMessage(getWorkflowKey());
  }

  boolean isSubpageAsModalDialog() {
    return IsSubpageAsModalDialog(getWorkflowKey());
  }

  /**
   * nIndex goes to SetFocusedPage as given. No Java check compares it with getCurrentPageCount or
   * getCurrentMainPageCount.
   */
  boolean setFocusedPage(int nIndex) {
    return SetFocusedPage(getWorkflowKey(), nIndex);
  }

  double getLongitudeFromMarker() {
    return GetLongitude(getWorkflowKey(), true);
  }

  boolean isUserCancelAllowed() {
    return IsUserCancelAllowed(getWorkflowKey());
  }

  boolean setMessageBoxResult(int idButton) {
    return SetMessageBoxResult(getWorkflowKey(), idButton);
  }

  double getLongitude() {
    return GetLongitude(getWorkflowKey(), false);
  }

  /**
   * Paired with saveFocusedInstanceDataInfo further down, which takes an instance data handle and
   * returns a boolean; this loader returns a long handle.
   */
  long loadFocusedInstanceDataInfo() {
    return LoadFocusedInstanceDataInfo(getWorkflowKey());
  }

  byte[] getImageToViewFullScreen() {
    return GetImageToViewFullScreen(getWorkflowKey());
  }

  /**
   * NFC records are addressed by nRec, and nested smart-poster records by nRec plus nLocalRecord,
   * in the getters and setters further down. None of them range-checks these indices in Java.
   */
  int getNFCMessageRecordCount() {
    return GetNFCMessageRecordCount(getWorkflowKey());
  }

  // Loads the native library. It returns null in case of success, otherwise the error message.
  public String loadNativeLibrary()
  {
    String result;
    try {
      // System.loadLibrary maps the base name to the platform file name, with a lib prefix and .so
      // suffix on Android, and searches the app's native library path.
      System.loadLibrary("JalnolixMobileTogetherClientAndroid");
      result = null;
    } catch(UnsatisfiedLinkError e) {
      result = e.getLocalizedMessage();
    } catch(SecurityException e) {
      result = e.getLocalizedMessage();
    } catch(Exception e) {
      result = e.getLocalizedMessage();
    }
    return result;
  }

  /**
   * Keyed by designDataID, while getTriggerAction further down takes an instance data handle; the
   * two call separate native methods.
   */
  int getSliderTriggerAction(long designDataID) {
    return GetSliderTriggerAction(getWorkflowKey(), designDataID);
  }

  int getNextPageCountViaSubmit() {
    return GetNextPageCountViaSubmit(getWorkflowKey());
  }

  long[] onAudioRecordingFinished() {
    return OnAudioRecordingFinished(getWorkflowKey());
  }

  long[] getInstanceDataChanges() {
    return GetInstanceDataChanges(getWorkflowKey());
  }

  /**
   * Returns a single instance data handle, whereas closeSubpage further down returns a long array.
   */
  long getNextSubpageInstanceData() {
    return GetNextSubpageInstanceData(getWorkflowKey());
  }

  /**
   * Unlike the other On... handlers, which return long arrays, the cancel handler returns only the
   * native boolean.
   */
  boolean onCancelButtonPressed() {
    return OnCancelButtonPressed(getWorkflowKey());
  }

  /**
   * The visible and invisible table layout infos come from two separate natives with the same
   * designDataID argument; both return long arrays.
   */
  long[] getTableInfosAbsoluteLayout(long designDataID) {
    return GetTableInfosAbsoluteLayout(getWorkflowKey(), designDataID);
  }

  long[] getTableInfosInvisibleAbsoluteLayout(long designDataID) {
    return GetTableInfosInvisibleAbsoluteLayout(getWorkflowKey(), designDataID);
  }

  /**
   * The Always and Max variants call separate natives, each returning one long for the given
   * designDataID.
   */
  long getTableToFillRestOfScreenAlways(long designDataID) {
    return GetTableToFillRestOfScreenAlways(getWorkflowKey(), designDataID);
  }

  long getTableToFillRestOfScreenMax(long designDataID) {
    return GetTableToFillRestOfScreenMax(getWorkflowKey(), designDataID);
  }

  int getTextSize(long designDataID) {
    return GetTextSize(getWorkflowKey(), designDataID);
  }

  long[] getTextSizeAutoFitControlsForTable(long designDataID) {
    return GetTextSizeAutoFitControlsForTable(getWorkflowKey(), designDataID);
  }

  long[] getTextSizeAutoFitGroups(long designDataID) {
    return GetTextSizeAutoFitGroups(getWorkflowKey(), designDataID);
  }

  int getTriggerAction(long instanceData) {
    return GetTriggerAction(getWorkflowKey(), instanceData);
  }

  /**
   * The Bool, Long and Text getters read a control's value by designDataID. Their setValue...
   * counterparts further down return long arrays rather than booleans.
   */
  boolean getValueBool(long designDataID) {
    return GetValueBool(getWorkflowKey(), designDataID);
  }

  long getValueLong(long designDataID) {
    return GetValueLong(getWorkflowKey(), designDataID);
  }

  // Values arrive in chunks of 100; a missing or shorter chunk is the last one.
  ArrayList<CharSequence> getValueMultiSelectComboList(long designDataID) {
    ArrayList<CharSequence> list = new ArrayList<>();
    int chunk = 0;
    while (true) {
      int nextChunk = chunk + 1;
      // Example: 230 values come back as chunk 0 with 100, chunk 1 with 100 and chunk 2 with 30.
      // The third length is not 100, so the loop stops with all 230 in order. With exactly 200
      // values, a third call is still made, and it ends the loop by returning null or any length
      // other than 100.
      String[] values = getValueMultiSelectCombo(designDataID, chunk);
      if (values != null) {
        Collections.addAll(list, values);
      }
      // A page of exactly 100 always triggers another request, so the native side has to end the
      // list with null or an array of another length for this loop to return.
      if (values == null || values.length != 100) {
        return list;
      }
      chunk = nextChunk;
    }
  }

  String getValueRichTextHtml(long designDataID) {
    return GetValueRichTextHtml(getWorkflowKey(), designDataID);
  }

  /**
   * Always sends false as the native flag. getValueTextWithFlag further down is the same native
   * call with the flag chosen by the caller.
   */
  String getValueText(long designDataID) {
    return GetValueText(getWorkflowKey(), designDataID, false);
  }

  // Entries arrive in chunks of 100; a missing or shorter chunk is the last one.
  ArrayList<CharSequence> getVisibleComboBoxEntryValueList(long designDataID) {
    ArrayList<CharSequence> list = new ArrayList<>();
    int chunk = 0;
    while (true) {
      int nextChunk = chunk + 1;
      // Pages through getVisibleComboBoxEntryValues, which forwards chunk as the native page index
      // starting at 0. The stop rule and counts work exactly as in getValueMultiSelectComboList
      // above.
      String[] values = getVisibleComboBoxEntryValues(designDataID, chunk);
      if (values != null) {
        Collections.addAll(list, values);
      }
      if (values == null || values.length != 100) {
        return list;
      }
      chunk = nextChunk;
    }
  }

  String getVisibleKindName(long designDataID) {
    return GetVisibleKindName(getWorkflowKey(), designDataID);
  }

  boolean hasChartOrImage(long designDataID) {
    return HasChartOrImage(getWorkflowKey(), designDataID);
  }

  String getLastEmailSubject() {
    return GetLastEmailSubject(getWorkflowKey());
  }

  boolean isAppendRepeatingElementPlaceholder(long instanceData) {
    return IsAppendRepeatingElementPlaceholder(getWorkflowKey(), instanceData);
  }

  boolean isButtonImageTransparent(long designDataID) {
    return IsButtonImageTransparent(getWorkflowKey(), designDataID);
  }

  String[] getLastFileFilter() {
    return GetLastFileFilter(getWorkflowKey());
  }

  /**
   * One of three text-setting calls here: this query, maySetValueText and setValueText further
   * down each call their own native method. The class does not chain them, so callers decide the
   * order.
   */
  boolean isMustAskSetValueText(long designDataID) {
    return IsMustAskSetValueText(getWorkflowKey(), designDataID);
  }

  boolean isOnActiveInstanceRoot(long instanceData) {
    return IsOnActiveInstanceRoot(getWorkflowKey(), instanceData);
  }

  boolean isTextSizeAutoFitEllipsis(long designDataID) {
    return IsTextSizeAutoFitEllipsis(getWorkflowKey(), designDataID);
  }

  /**
   * Returns a long handle looked up by designDataID. saveInstanceDataInfo and
   * saveInstanceDataInfoGetID further down go the other way and take an instance data handle.
   */
  long loadInstanceDataInfo(long designDataID) {
    return LoadInstanceDataInfo(getWorkflowKey(), designDataID);
  }

  int getLastMessageBoxButtonCount() {
    return GetLastMessageBoxButtonCount(getWorkflowKey());
  }

  String getLastMessageBoxMessage() {
    return GetLastMessageBoxMessage(getWorkflowKey());
  }

  /**
   * Fills one DesignFile from the native list entry at index, with no workflow key, then stores
   * its icon and content through the given server config. index goes unchanged to every native
   * getter and to the final content save.
   */
  public void loadAvailableDesignDetails(int index, MobileTogetherSettings.ServerConfig server, MobileTogetherSettings.DesignFile design) {
    design.description = GetAvailableDesignDescription(index);
    design.timeout = GetAvailableDesignClientTimeout(index);
    design.standVersion = GetAvailableStandaloneDesignFileVersion(index);
    design.testRuns = GetAvailableAutomatedTestCount(index);
    // When the native reset flag is true, the design's persistent XML is set to an empty string
    // before the icon and content are saved. When false, the existing XML is left as is.
    if (GetAvailableStandaloneDesignFileResetPersistentData(index))
      design.setPersistentXml("");
    design.setImage(GetAvailableDesignIcon(index));
    // Runs after setImage, so the design object already carries the icon bytes fetched on the line
    // above when the server config saves it.
    server.saveDesignImage(design);
    // The target directory comes from server.getDesignDirectory for this design and is computed
    // only after the fields above have been set.
    SaveAvailableStandaloneDesignFileContent(index, server.getDesignDirectory(design));
  }

  boolean saveFocusedInstanceDataInfo(long instanceData) {
    return SaveFocusedInstanceDataInfo(getWorkflowKey(), instanceData);
  }

  public boolean saveRunningSolutionState(String name, boolean isLoading) {
    return SaveRunningSolutionState(getWorkflowKey(), name, isLoading);
  }

  long saveInstanceDataInfoGetID(long instanceData) {
    return SaveInstanceDataInfoGetID(getWorkflowKey(), instanceData);
  }

  long[] onVideoError(long designDataID, String sMessage) {
    return OnVideoError(getWorkflowKey(), designDataID, sMessage);
  }

  long[] updateTableWithNextRowGroupChunk(long designDataID) {
    return UpdateTableWithNextRowGroupChunk(getWorkflowKey(), designDataID);
  }

  /**
   * setRecordedVideo, setChosenFilePath and setScannedBarcode each forward a noErrorMessage flag
   * unchanged as their last argument.
   */
  boolean setRecordedVideo(String sPath, boolean noErrorMessage) {
    return SetRecordedVideo(getWorkflowKey(), sPath, noErrorMessage);
  }

  boolean setContactChapterLabelField(int nID, int nLabel) {
    return SetContactChapterLabelField(getWorkflowKey(), nID, nLabel);
  }

  /**
   * nIndex is not checked in Java against getLastMessageBoxButtonCount; it goes to the native side
   * as given.
   */
  String getLastMessageBoxButtonText(int nIndex) {
    return GetLastMessageBoxButtonText(getWorkflowKey(), nIndex);
  }

  int getNFCMessageSmartPosterRecordCount(int nRec) {
    return GetNFCMessageSmartPosterRecordCount(getWorkflowKey(), nRec);
  }

  /**
   * getDesignDataKind and getKind further down both return an int for a design id but call
   * different natives. isKindOf tests a given kind natively instead of comparing these values in
   * Java.
   */
  int getDesignDataKind(long designDataID) {
    return GetDesignDataKind(getWorkflowKey(), designDataID);
  }

  int getGeoMapMarkerCount(long designDataID) {
    return GetGeoMapMarkerCount(getWorkflowKey(), designDataID);
  }

  int getGeoMapType(long designDataID) {
    return GetGeoMapType(getWorkflowKey(), designDataID);
  }

  boolean getHasStyleVideoDetails(long designDataID) {
    return GetHasStyleVideoDetails(getWorkflowKey(), designDataID);
  }

  long getID(long instanceData) {
    return GetID(getWorkflowKey(), instanceData);
  }

  int getKind(long designDataID) {
    return GetKind(getWorkflowKey(), designDataID);
  }

  String getKindName(long designDataID) {
    return GetKindName(getWorkflowKey(), designDataID);
  }

  int getLabelLinkDetection(long designDataID) {
    return GetLabelLinkDetection(getWorkflowKey(), designDataID);
  }

  int getLineStyle(long designDataID) {
    return GetLineStyle(getWorkflowKey(), designDataID);
  }

  String getName(long designDataID) {
    return GetName(getWorkflowKey(), designDataID);
  }

  int getNextPageCount(long designDataID) {
    return GetNextPageCount(getWorkflowKey(), designDataID);
  }

  boolean getCurrentPageHideKeyboard() {
    return GetCurrentPageHideKeyboard(getWorkflowKey());
  }

  long getParentRowGroupNumber(long designDataID) {
    return GetParentRowGroupNumber(getWorkflowKey(), designDataID);
  }

  long getCurrentPageScrollTo() {
    return GetCurrentPageScrollTo(getWorkflowKey());
  }

  long[] getCurrentPageTablesToScroll() {
    return GetCurrentPageTablesToScroll(getWorkflowKey());
  }

  long[] getScrollToControls(long instanceData) {
    return GetScrollToControls(getWorkflowKey(), instanceData);
  }

  String[] getInputParametersFromDataManager() {
    return GetInputParametersFromDataManager(getWorkflowKey());
  }

  int[] getStyleKindsToSet(long designDataID) {
    return GetStyleKindsToSet(getWorkflowKey(), designDataID);
  }

  public void setPlaybackUserChosenFileResult(int step) {
    SetPlaybackUserChosenFileResult(getWorkflowKey(), step);
  }

  public void setPlaybackUserChosenTimeResult(int step) {
    SetPlaybackUserChosenTimeResult(getWorkflowKey(), step);
  }

  public void setPlaybackVideoRecordingResult(int step) {
    SetPlaybackVideoRecordingResult(getWorkflowKey(), step);
  }

  long[] onAudioError(int nIndex, String sMessage) {
    return OnAudioError(getWorkflowKey(), nIndex, sMessage);
  }

  boolean setChosenFilePath(String path, boolean noErrorMessage) {
    return SetChosenFilePath(getWorkflowKey(), path, noErrorMessage);
  }

  boolean setNFCMessageStringField(int nField, String sValue) {
    return SetNFCMessageStringField(getWorkflowKey(), nField, sValue);
  }

  byte[] getChartOrImage(long designDataID) {
    return GetChartOrImage(getWorkflowKey(), designDataID);
  }

  boolean setCalendarReadWriteComplete(boolean bWrite) {
    return SetCalendarReadWriteComplete(getWorkflowKey(), bWrite);
  }

  long getActiveInstanceRoot() {
    return GetActiveInstanceRoot(getWorkflowKey());
  }

  /**
   * The step getters below each take the step number and return one field of that step. Reading a
   * whole step therefore means several native calls on the same key and step, and
   * isPlaybackStepAvailable is a further separate call.
   */
  public long getPlaybackDelayBeforeStep(int step) {
    return GetPlaybackDelayBeforeStep(getWorkflowKey(), step);
  }

  public boolean getPlaybackStepButtonClickIsLong(int step) {
    return GetPlaybackStepButtonClickIsLong(getWorkflowKey(), step);
  }

  public int getPlaybackStepGeoMapMarkerClicked(int step) {
    return GetPlaybackStepGeoMapMarkerClicked(getWorkflowKey(), step);
  }

  public byte[] getPlaybackStepImage(int step) {
    return GetPlaybackStepImage(getWorkflowKey(), step);
  }

  public long getPlaybackStepInstanceData(int step) {
    return GetPlaybackStepInstanceData(getWorkflowKey(), step);
  }

  public long getPlaybackStepLong(int step) {
    return GetPlaybackStepLong(getWorkflowKey(), step);
  }

  public String getPlaybackStepText(int step) {
    return GetPlaybackStepText(getWorkflowKey(), step);
  }

  public String[] getPlaybackStepTextArray(int step) {
    return GetPlaybackStepTextArray(getWorkflowKey(), step);
  }

  public int getPlaybackStepType(int step) {
    return GetPlaybackStepType(getWorkflowKey(), step);
  }

  public boolean isPlaybackStepAvailable(int step) {
    return IsPlaybackStepAvailable(getWorkflowKey(), step);
  }

  int getCurrentPageCount() {
    return GetCurrentPageCount(getWorkflowKey());
  }

  /**
   * getParent returns one long and getChildren further down returns a long array, both keyed by a
   * design data id.
   */
  long getParent(long designDataId) {
    return GetParent(getWorkflowKey(), designDataId);
  }

  public void reportPlaybackExecuting(int step) {
    ReportPlaybackExecuting(getWorkflowKey(), step);
  }

  long getParentTableCreatedRowGroupFrom(long designDataID) {
    return GetParentTableCreatedRowGroupFrom(getWorkflowKey(), designDataID);
  }

  long getParentTopLevelTableInstanceData(long instanceData) {
    return GetParentTopLevelTableInstanceData(getWorkflowKey(), instanceData);
  }

  public void setPlaybackChooseImageResult(int step) {
    SetPlaybackChooseImageResult(getWorkflowKey(), step);
  }

  public void setPlaybackScannedBarcode(int step) {
    SetPlaybackScannedBarcode(getWorkflowKey(), step);
  }

  public void setPlaybackUserChosenDateResult(int step) {
    SetPlaybackUserChosenDateResult(getWorkflowKey(), step);
  }

  int getNFCMessageTypeNameFormat(int nRec, int nLocalRecord) {
    return GetNFCMessageTypeNameFormat(getWorkflowKey(), nRec, nLocalRecord);
  }

  boolean setContactChapterStringField(int nRec, String sValue) {
    return SetContactChapterStringField(getWorkflowKey(), nRec, sValue);
  }

  /**
   * Calendar fields are read by nField through three getters with different result types: this
   * string form, and a string array form and an int form further down.
   */
  String getCalendarStringField(int nField) {
    return GetCalendarStringField(getWorkflowKey(), nField);
  }

  /**
   * Fetches the single page that getValueMultiSelectComboList loops over; chunk is the page index,
   * starting at 0 in that loop.
   */
  String[] getValueMultiSelectCombo(long designDataID, int chunk) {
    return GetValueMultiSelectCombo(getWorkflowKey(), designDataID, chunk);
  }

  long[] closeSubpage() {
    return CloseSubpage(getWorkflowKey());
  }

  long getDesignData(long designDataId) {
    return GetDesignData(getWorkflowKey(), designDataId);
  }

  String getNFCMessageRecordStringField(int nRec, int nLocalRecord, int nKind) {
    return GetNFCMessageRecordStringField(getWorkflowKey(), nRec, nLocalRecord, nKind);
  }

  String[] getCalendarStringArrayField(int nField) {
    return GetCalendarStringArrayField(getWorkflowKey(), nField);
  }

  /**
   * The ten dimension values go to TrySetOrientationLocally in the same positions.
   * setOrientationRemotePageCount, setIsSubPageOrientationPortraitInstanceData and
   * setChangedCanvas pass their ten dimensions the same way, so any reordering must match the
   * native declarations.
   */
  boolean trySetOrientationLocally(boolean isPortraitLocally, int dimension1, int dimension2, int dimension3, int dimension4,
      int dimension5, int dimension6, int dimension7, int dimension8, int dimension9, int dimension10) {
    return TrySetOrientationLocally(getWorkflowKey(), isPortraitLocally, dimension1, dimension2, dimension3, dimension4,
      dimension5, dimension6, dimension7, dimension8, dimension9, dimension10);
  }

  /**
   * Time values travel as an int array both ways: getValueTime further down also takes an int
   * array, while control dates use long arrays.
   */
  long[] setValueTime(long designDataID, int[] time) {
    return SetValueTime(getWorkflowKey(), designDataID, time);
  }

  String getChartOrImageHash(long designDataID) {
    return GetChartOrImageHash(getWorkflowKey(), designDataID);
  }

  boolean setRunningSolutionStateInfo(String state) {
    return SetRunningSolutionStateInfo(getWorkflowKey(), state);
  }

  boolean setNFCMessageByteArrayField(int nField, byte[] barValue) {
    return SetNFCMessageByteArrayField(getWorkflowKey(), nField, barValue);
  }

  boolean addEvent(String sEventData) {
    return AddEvent(getWorkflowKey(), sEventData);
  }

  boolean setAskEndWorkflowResult(boolean v) {
    return SetAskEndWorkflowResult(getWorkflowKey(), v);
  }

  long[] onDesignControlButtonPressed(long designDataID, boolean isKey) {
    return OnDesignControlButtonPressed(getWorkflowKey(), designDataID, isKey);
  }

  long[] setValueBool(long designDataID, boolean v) {
    return SetValueBool(getWorkflowKey(), designDataID, v);
  }

  long[] getChildren(long designDataId) {
    return GetChildren(getWorkflowKey(), designDataId);
  }

  boolean addContact(String sInput) {
    return AddContact(getWorkflowKey(), sInput);
  }

  boolean addEventReminder() {
    return AddEventReminder(getWorkflowKey());
  }

  /**
   * Returns the native int, not a boolean like most setters here.
   */
  int clearInstanceDataChanges() {
    return ClearInstanceDataChanges(getWorkflowKey());
  }

  boolean setAuthenticated(boolean authenticated) {
    return SetAuthenticated(getWorkflowKey(), authenticated);
  }

  String[] getVisibleComboBoxEntryValues(long designDataID, int chunk) {
    return GetVisibleComboBoxEntryValues(getWorkflowKey(), designDataID, chunk);
  }

  boolean isKindOf(long designDataId, int kind) {
    return IsKindOf(getWorkflowKey(), designDataId, kind);
  }

  int getCalendarIntField(int nField) {
    return GetCalendarIntField(getWorkflowKey(), nField);
  }

  int setOrientationRemotePageCount(boolean isSubPage, int dimension1, int dimension2, int dimension3, int dimension4,
      int dimension5, int dimension6, int dimension7, int dimension8, int dimension9, int dimension10) {
    return SetOrientationRemotePageCount(getWorkflowKey(), isSubPage, dimension1, dimension2, dimension3, dimension4,
      dimension5, dimension6, dimension7, dimension8, dimension9, dimension10);
  }

  boolean setActiveInstanceRoot(int nxHeader, int nyHeader) {
    return SetActiveInstanceRoot(getWorkflowKey(), nxHeader, nyHeader);
  }

  boolean clearPushNotifications() {
    return ClearPushNotifications(getWorkflowKey());
  }

  boolean setRecordFocusedTabSwitch(boolean v) {
    return SetRecordFocusedTabSwitch(getWorkflowKey(), v);
  }

  boolean addEventAttendee() {
    return AddEventAttendee(getWorkflowKey());
  }

  boolean setAskCloseSubPageBecauseOfAssertionResult(boolean v) {
    return SetAskCloseSubPageBecauseOfAssertionResult(getWorkflowKey(), v);
  }

  /**
   * Returns the value directly, whereas getHasStyleValueBool further down returns a boolean result
   * and hands the value through an array the caller supplies.
   */
  boolean getStyleValueBool(long designDataId, int kindProp) {
    return GetStyleValueBool(getWorkflowKey(), designDataId, kindProp);
  }

  String getLabelLinkUrl(int nIndex) {
    return GetLabelLinkUrl(getWorkflowKey(), nIndex);
  }

  /**
   * Asks Firebase for the instance ID token when the application instance allows push
   * notifications, and hands any token to the native side. The request runs asynchronously, so
   * this method returns before the token arrives. initialize, initializeSingleFileSession,
   * getAvailableDesignFilePathAndDescriptionCount, getLoginProviderCount and changePassword all
   * call it first, so each of them starts a new token request while push notifications are
   * enabled.
   */
  void GCMRegisterIfNeeded()
  {
    // Returns early only when an application instance exists and reports push notifications off.
    if (MobileTogetherAppBase.GetInstance() != null && !MobileTogetherAppBase.GetInstance().GetIsReceivePushNotifications())
      return;
    try {
      if (MobileTogetherAppBase.GetInstance().GetIsReceivePushNotifications()) {
        // Only a success listener is registered, so a failed token request leaves the native token
        // unchanged and logs nothing here.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
          @Override
          public void onSuccess(InstanceIdResult instanceIdResult) {
            String token = instanceIdResult.getToken();
            // Qualified with MobileTogetherCoreAPI.this because the call sits inside the anonymous
            // listener class. The native SetPushNotificationToken takes only the token and no
            // workflow key.
            MobileTogetherCoreAPI.this.SetPushNotificationToken(token);
          }
        });
      }
    } catch (Exception e) {
      // Exceptions thrown while starting the request are printed and swallowed, so callers of this
      // method never see a push-registration failure.
      e.printStackTrace();
    }
  }

  boolean saveInstanceDataInfo(long designDataId, long instanceData) {
    return SaveInstanceDataInfo(getWorkflowKey(), designDataId, instanceData);
  }

  /**
   * Java arrays are passed by reference, so the native side can write margin values into r; the
   * boolean is returned unchanged.
   */
  boolean getTopLevelControlMargin(long designDataID, int r[]) {
    return GetTopLevelControlMargin(getWorkflowKey(), designDataID, r);
  }

  String getValueTextWithFlag(long designDataID, boolean flag) {
    return GetValueText(getWorkflowKey(), designDataID, flag);
  }

  long setIsSubPageOrientationPortraitInstanceData(boolean v, int dimension1, int dimension2, int dimension3, int dimension4,
      int dimension5, int dimension6, int dimension7, int dimension8, int dimension9, int dimension10) {
    return SetIsSubPageOrientationPortraitInstanceData(getWorkflowKey(), v, dimension1, dimension2, dimension3, dimension4,
      dimension5, dimension6, dimension7, dimension8, dimension9, dimension10);
  }

  String getHasStyleValueText(long designDataId, int kindProperty) {
    return GetHasStyleValueText(getWorkflowKey(), designDataId, kindProperty);
  }

  String getValueTime(long designDataID, int[] time) {
    return GetValueTime(getWorkflowKey(), designDataID, time);
  }

  boolean deleteFinally(long instanceData) {
    return DeleteFinally(getWorkflowKey(), instanceData);
  }

  boolean setAskCanGoNextPageViaEventFlowBecauseOfAssertionResult(boolean v) {
    return SetAskCanGoNextPageViaEventFlowBecauseOfAssertionResult(getWorkflowKey(), v);
  }

  /**
   * Initial size here versus current size in getControlWidthOrHeight further down. Both take an id
   * and a width flag and call separate natives.
   */
  long getInitialControlWidthOrHeight(long designDataID, boolean isWidth) {
    return GetInitialControlWidthOrHeight(getWorkflowKey(), designDataID, isWidth);
  }

  int getButtonImage(long designDataID) {
    return GetButtonImage(getWorkflowKey(), designDataID);
  }

  /**
   * Needs no workflow key. Passes the temp directory from MobileTogetherActivityBase, and passes
   * isAppCustomized as the native isScalable argument, so an absent application instance yields
   * false there.
   */
  boolean ensureApiInitialized(String strCurrentDesignFile, boolean isDesktop) {
    return EnsureApiInitialized(strCurrentDesignFile, MobileTogetherActivityBase.GetMobileTogetherTempFileDirectory(), isDesktop, isAppCustomized());
  }

  long getFirstChildOfDesignDataKind(long instanceData, int kind) {
    return GetFirstChildOfDesignDataKind(getWorkflowKey(), instanceData, kind);
  }

  /**
   * Dates use a long array here and in setValueDate, and setChosenDate takes the same long form.
   * setChosenTime and the time values use int arrays.
   */
  String getValueDate(long designDataID, long date[]) {
    return GetValueDate(getWorkflowKey(), designDataID, date);
  }

  long[] setValueDate(long designDataID, long date[]) {
    return SetValueDate(getWorkflowKey(), designDataID, date);
  }

  boolean setControlColors(int rgbset[], float density, float scaledDensity) {
    return SetControlColors(getWorkflowKey(), rgbset, density, scaledDensity);
  }

  /**
   * Named fill... but calls the native GetPaddingRect. getPaddingRect further down is the
   * Rect-based helper that loads r and reads it back.
   */
  boolean fillPaddingRect(long designDataID, int r[]) {
    return GetPaddingRect(getWorkflowKey(), designDataID, r);
  }

  long[] setValueLong(long designDataID, long v) {
    return SetValueLong(getWorkflowKey(), designDataID, v);
  }

  /**
   * Stores a value under a kind string for an instance data handle. getExternalInfoToSerialize
   * further down reads by the same handle and kind.
   */
  public boolean setExternalInfoToSerialize(long instanceData, String kind, String value) {
    return SetExternalInfoToSerialize(getWorkflowKey(), instanceData, kind, value);
  }

  long getControlHeight(long designDataID, long[] heights) {
    return GetControlHeight(getWorkflowKey(), designDataID, heights);
  }

  long[] deleteRepeatingElement(long designDataID) {
    return DeleteRepeatingElement(getWorkflowKey(), designDataID);
  }

  public String getExternalInfoToSerialize(long instanceData, String kind) {
    return GetExternalInfoToSerialize(getWorkflowKey(), instanceData, kind);
  }

  boolean maySetValueText(long designDataID, String text) {
    return MaySetValueText(getWorkflowKey(), designDataID, text);
  }

  public boolean recordPlaybackError(int step, int error) {
    return RecordPlaybackError(getWorkflowKey(), step, error);
  }

  boolean setChosenImage(byte[] image, boolean doReselectImage) {
    return SetChosenImage(getWorkflowKey(), image, doReselectImage);
  }

  /**
   * isFinished is forwarded unchanged, and the long array result matches the other setValue...
   * wrappers.
   */
  long[] setValueText(long designDataID, String text, boolean isFinished) {
    return SetValueText(getWorkflowKey(), designDataID, text, isFinished);
  }

  long[] setImageValue(byte[] image, long designDataID) {
    return SetImageValue(getWorkflowKey(), image, designDataID);
  }

  boolean getHasAnyControlAction(long designDataId, boolean isOnEnabled) {
    return GetHasAnyControlAction(getWorkflowKey(), designDataId, isOnEnabled);
  }

  boolean setScannedBarcode(String sBarcode, int nType, String sUrl, boolean noErrorMessage) {
    return SetScannedBarcode(getWorkflowKey(), sBarcode, nType, sUrl, noErrorMessage);
  }

  /**
   * Takes and returns long arrays. The input array is forwarded as is, so the native side sees the
   * caller's own array.
   */
  long[] updateChartsOrImages(long[] instanceData) {
    return UpdateChartsOrImages(getWorkflowKey(), instanceData);
  }

  /**
   * Takes the date as a long array, while setChosenTime below takes an int array, matching the
   * native SetChosenDate and SetChosenTime signatures.
   */
  boolean setChosenDate(long d[]) {
    return SetChosenDate(getWorkflowKey(), d);
  }

  public void setWorkflowCredentials(String username, String password) {
    SetWorkflowCredentials(getWorkflowKey(), username, password);
  }

  boolean setChosenTime(int[] d) {
    return SetChosenTime(getWorkflowKey(), d);
  }

  /**
   * Hands the caller's int array to the native side for the given step. getPlaybackStepDate
   * further down uses an int array too, unlike the long arrays used for control dates.
   */
  public void getPlaybackStepTime(int step, int[] time) {
    GetPlaybackStepTime(getWorkflowKey(), step, time);
  }

  /**
   * All four arrays are forwarded as they are. gpsData and gpsPosition are Object arrays, so their
   * element types are settled between the caller and the native side.
   */
  boolean setClientLocation(int rgbReserved[], Object[] gpsData, int rgbSpeed[], Object[] gpsPosition) {
    return SetClientLocation(getWorkflowKey(), rgbReserved, gpsData, rgbSpeed, gpsPosition);
  }

  /**
   * first and second are forwarded unchanged, in the same order, to the native StopPlayback.
   */
  public void stopPlayback(boolean first, boolean second) {
    StopPlayback(getWorkflowKey(), first, second);
  }

  boolean getHasGeoMapViewport(long designDataId, double d[]) {
    return GetHasGeoMapViewport(getWorkflowKey(), designDataId, d);
  }

  /**
   * Sends no workflow key. It passes the server's address, port, SSL flag, login label, password
   * and password flag, then device identity, client version, language and canvas metrics in the
   * same relative order Initialize uses.
   */
  boolean returnLicense(MobileTogetherActivityBase activity, MobileTogetherSettings.ServerConfig serverConfig, MobileTogetherActivityBase.CanvasMetrics cM) {
    MobileTogetherSettings settings = activity.getSettings();
    // The eight canvas arguments follow the native parameter names. xCanvasFT and yCanvasFT come
    // from getXCanvas and getYCanvas with (false, true), TT from (true, true), FF from (false,
    // false) and TF from (true, false). Swapping a pair sends the wrong size.
    return ReturnLicense(serverConfig.address, serverConfig.port, serverConfig.useSsl, serverConfig.getLoginLabel(),
      serverConfig.password, serverConfig.passwordFlag,
      settings.getMobileId(), MobileTogetherSettings.getOsVersion(), MobileTogetherSettings.getDeviceName(),
      MobileTogetherActivityBase.s_m_sClientVersion, MobileTogetherActivityBase.getLanguage(),
      cM.portraitWidth, cM.portraitHeight, cM.getScreenWidth(), cM.getScreenHeight(),
      cM.getXCanvas(false, true), cM.getYCanvas(false, true), cM.getXCanvas(true, true), cM.getYCanvas(true, true),
      cM.getXCanvas(false, false), cM.getYCanvas(false, false), cM.getXCanvas(true, false), cM.getYCanvas(true, false),
      cM.xDpi, cM.yDpi, cM.isPortrait, activity.GetDeviceCapabilities(), activity.GetRGBValuesOfControls(), cM.density, cM.scaledDensity);
  }

  int getNFCMessageRecordTypeDefinition(int nRec, int nLocalRecord) {
    return GetNFCMessageRecordTypeDefinition(getWorkflowKey(), nRec, nLocalRecord);
  }

  byte[] getNFCMessageRecordByteArrayField(int nRec, int nLocalRecord, int nKind) {
    return GetNFCMessageRecordByteArrayField(getWorkflowKey(), nRec, nLocalRecord, nKind);
  }

  boolean setNFCRecordStringField(int nRec, int nLocalRecord, int nKind, String sValue) {
    return SetNFCRecordStringField(getWorkflowKey(), nRec, nLocalRecord, nKind, sValue);
  }

  boolean setNFCRecordByteArrayField(int nRec, int nLocalRecord, int nKind, byte[] barValue) {
    return SetNFCRecordByteArrayField(getWorkflowKey(), nRec, nLocalRecord, nKind, barValue);
  }

  /**
   * Contact data is built through addContact, addContactChapter and the setContactChapter...
   * setters. Each is a separate native call keyed only by the workflow and the given row or record
   * number.
   */
  boolean addContactChapter(int nRow) {
    return AddContactChapter(getWorkflowKey(), nRow);
  }

  boolean setContactChapterByteArrayField(int nRec, byte[] barValue) {
    return SetContactChapterByteArrayField(getWorkflowKey(), nRec, barValue);
  }

  boolean addCalendar(String sInput) {
    return AddCalendar(getWorkflowKey(), sInput);
  }

  boolean addCalendarStringField(int nField, String sValue) {
    return AddCalendarStringField(getWorkflowKey(), nField, sValue);
  }

  boolean setChangedCanvas(boolean isPortrait, int dimension1, int dimension2, int dimension3, int dimension4,
      int dimension5, int dimension6, int dimension7, int dimension8, int dimension9, int dimension10) {
    return SetChangedCanvas(getWorkflowKey(), isPortrait, dimension1, dimension2, dimension3, dimension4,
      dimension5, dimension6, dimension7, dimension8, dimension9, dimension10);
  }

  /**
   * Sends server address, port, label and count alongside the workflow key. Unlike the server
   * helpers near the end, this wrapper does not call GCMRegisterIfNeeded.
   */
  int getFirstPageCount(String serverAddress, String serverPort, String serverLabel, int count) {
    return GetFirstPageCount(getWorkflowKey(), serverAddress, serverPort, serverLabel, count);
  }

  long[] onBackButtonPressed(boolean isSwipeBack) {
    return OnBackButtonPressed(getWorkflowKey(), isSwipeBack);
  }

  /**
   * isPortrait lands in the native parameter declared as dlg; the second flag chooses width or
   * height.
   */
  int getSubpageAsModalDialogWidthOrHeight(boolean isPortrait, boolean isWidth) {
    return GetSubpageAsModalDialogWidthOrHeight(getWorkflowKey(), isPortrait, isWidth);
  }

  long findAncestorOrSelfOfDesignDataKind(long instanceData, int kind) {
    return FindAncestorOrSelfOfDesignDataKind(getWorkflowKey(), instanceData, kind);
  }

  boolean calcCellContentRect(long designDataId, int r[]) {
    return CalcCellContentRect(getWorkflowKey(), designDataId, r);
  }

  long[] getTableCellContentsAbsoluteLayout(long tableId, long designDataId, long registeredAt, long relItemIds[]) {
    return GetTableCellContentsAbsoluteLayout(getWorkflowKey(), tableId, designDataId, registeredAt, relItemIds);
  }

  boolean getHasStyleValueBool(long designDataID, int kindProp, boolean b[]) {
    return GetHasStyleValueBool(getWorkflowKey(), designDataID, kindProp, b);
  }

  boolean getHasStyleValueLong(long designDataID, int kindProp, long n[]) {
    return GetHasStyleValueLong(getWorkflowKey(), designDataID, kindProp, n);
  }

  boolean getHasStyleValueColor(long designDataID, int kindProp, int rgbset[]) {
    return GetHasStyleValueColor(getWorkflowKey(), designDataID, kindProp, rgbset);
  }

  long getControlWidthOrHeight(long designDataId, boolean isControlWidth) {
    return GetControlWidthOrHeight(getWorkflowKey(), designDataId, isControlWidth);
  }

  long[] setValueMultiSelectCombo(long designDataID, String[] values) {
    return SetValueMultiSelectCombo(getWorkflowKey(), designDataID, values);
  }

  /**
   * childScrollToID is passed as an array, so the native side can write into it. The result is a
   * long array, as with the setValue... and On... wrappers.
   */
  long[] appendRepeatingElement(long designDataID, long childScrollToID[]) {
    return AppendRepeatingElement(getWorkflowKey(), designDataID, childScrollToID);
  }

  long getElementToFocusAfterDeleteRepeating(long instanceData, long childScrollToId) {
    return GetElementToFocusAfterDeleteRepeating(getWorkflowKey(), instanceData, childScrollToId);
  }

  /**
   * Called by setPushNotifications once per map entry, after clearPushNotifications.
   */
  boolean addPushNotification(String sTopic, String sParameter) {
    return AddPushNotification(getWorkflowKey(), sTopic, sParameter);
  }

  /**
   * This call takes the label text. getLabelLinkBeginOrEnd and getLabelLinkUrl below take only a
   * link index and the workflow key.
   */
  int getLabelLinkCount(long designDataID, String sText, boolean bKindImg) {
    return GetLabelLinkCount(getWorkflowKey(), designDataID, sText, bKindImg);
  }

  int getLabelLinkBeginOrEnd(int nIndex, boolean IsEnd) {
    return GetLabelLinkBeginOrEnd(getWorkflowKey(), nIndex, IsEnd);
  }

  public void getPlaybackStepDate(int step, int[] date) {
    GetPlaybackStepDate(getWorkflowKey(), step, date);
  }

  public void abortPlayback() {
    AbortPlayback(getWorkflowKey());
  }

  /**
   * Calls clearPushNotifications first and then addPushNotification for every entry. A null or
   * empty map therefore ends with only the clear having run.
   */
  void setPushNotifications(HashMap<String, String> pushNotifications)
	{
    clearPushNotifications();
    if (pushNotifications != null) {
      // HashMap gives no defined iteration order, so entries reach the native side in no fixed
      // order. A key mapped to null is forwarded with a null parameter.
      for (String key : pushNotifications.keySet()) {
        addPushNotification(key, pushNotifications.get(key));
      }
    }
  }

  /**
   * Copies view_r into the shared rectBuffer, lets fillPaddingRect adjust it natively, and returns
   * a new Rect from the four slots. When the native call reports false, the result is an empty
   * Rect with all edges 0, not view_r. Example: view_r (0, 0, 200, 100) with a native call that
   * writes back (8, 4, 192, 96) and returns true yields Rect(8, 4, 192, 96).
   */
  Rect getPaddingRect(long designDataID, Rect view_r)
	{
    // Because the buffer is static, all four slots are written before the native call, so values
    // left from an earlier call never carry over.
    int[] r = MobileTogetherCoreAPI.rectBuffer;
    r[0] = view_r.left;
    r[1] = view_r.top;
    r[2] = view_r.right;
    r[3] = view_r.bottom;
    if (fillPaddingRect(designDataID, r)) {
      return new Rect(r[0], r[1], r[2], r[3]);
    }
    return new Rect();
  }

  /**
   * Creates a new native workflow for the current server and design and, on success, makes this
   * object use it. The order is: start the token request, gather the session arguments, run
   * Initialize, store the returned key, and only then set push topics. On failure it returns false
   * and workflowKey keeps its old value.
   */
  boolean initialize(MobileTogetherActivityBase activity,
  		  String DesignPath,
     HashMap<String, String> pushNotifications,
      String fileNames[],
      MobileTogetherActivityBase.CanvasMetrics cM)
  {
    GCMRegisterIfNeeded();

    // Decimal and grouping separators are taken from the default locale's DecimalFormat and passed
    // to Initialize as chars. The cast relies on DecimalFormat.getInstance returning a
    // DecimalFormat.
    DecimalFormatSymbols dfs = ((DecimalFormat) DecimalFormat.getInstance()).getDecimalFormatSymbols();
    // One-element out array for the new key, preset to -1. It is copied into workflowKey only when
    // Initialize returns true, so the -1 never reaches the field.
    long[] myOutWorkflowKey = new long[1];
    myOutWorkflowKey[0] = -1L;

    MobileTogetherSettings settings = activity.getSettings();
    MobileTogetherSettings.ServerConfig serverConfig = settings.getCurrentServer();
    boolean initResult;
    MobileTogetherAppBase appBase = MobileTogetherAppBase.GetInstance();
    String serverName = appBase.GetWorkflowHashKey();
    String solutionName = appBase.GetName();
    long solutionVersion = appBase.GetVersion();
    MobileTogetherSettings.DesignFile designFile = serverConfig.findDesignByPath(DesignPath);
    // standVersion is -1 when no design matches DesignPath or the design has test runs; otherwise
    // it comes from the server config. Example: a design with getTestRuns() == 2 sends -1 even if
    // the config records a stand version, while one with 0 test runs sends the stored value.
    int standVersion = -1;
    if (designFile == null || designFile.getTestRuns() > 0)
      standVersion = -1;
    else
      standVersion = serverConfig.getStandVersion(DesignPath);
    // Passes false for createSingleFileSession and the caller's fileNames as solutionFilePaths.
    // The canvas arguments follow the same FT, TT, FF, TF mapping described at returnLicense.
    initResult = Initialize(false, serverConfig.getDesignDirectory(designFile), fileNames,
    	      serverConfig.name, serverConfig.address, serverConfig.getServerId(), serverConfig.embedded, serverConfig.port, serverConfig.useSsl, standVersion, serverConfig.getMaxStandVersion(), DesignPath, serverConfig.getLoginLabel(), serverConfig.password, serverConfig.passwordFlag, serverName, solutionName, solutionVersion,
        settings.getMobileId(), MobileTogetherSettings.getOsVersion(), MobileTogetherSettings.getDeviceName(), MobileTogetherActivityBase.s_m_sClientVersion,
        dfs.getDecimalSeparator(), dfs.getGroupingSeparator(), MobileTogetherActivityBase.getLanguage(),
      cM.portraitWidth, cM.portraitHeight, cM.getScreenWidth(), cM.getScreenHeight(),
      cM.getXCanvas(false, true), cM.getYCanvas(false, true), cM.getXCanvas(true, true), cM.getYCanvas(true, true),
      cM.getXCanvas(false, false), cM.getYCanvas(false, false), cM.getXCanvas(true, false), cM.getYCanvas(true, false),
      cM.xDpi, cM.yDpi, cM.isPortrait, activity.GetDeviceCapabilities(), activity.GetRGBValuesOfControls(),
      cM.density, cM.scaledDensity,
		myOutWorkflowKey
    );
    if (!initResult)
      return false;
    // Only reached on success. From here on, every wrapper, including the push-notification calls
    // below, targets the new workflow.
    workflowKey = myOutWorkflowKey[0];
    MobileTogetherActivityBase.LogI("MobileTogetherCoreAPI", "Initialized with WorkflowKey=" + String.valueOf(workflowKey));

    // Must follow the key assignment above, because clearPushNotifications and addPushNotification
    // read the key through getWorkflowKey. Run earlier, they would reach the previous workflow.
    setPushNotifications(pushNotifications);

    return true;
  }

  /**
   * Creates a separate single-file session for the given server config without touching this
   * object's workflowKey; the new key goes to outWorkflowKey[0] on success. Compared with
   * initialize, it passes true for createSingleFileSession and null for solutionFilePaths, always
   * asks the config for the stand version, and sets no push topics.
   */
  public boolean initializeSingleFileSession(MobileTogetherActivityBase activity, MobileTogetherSettings.ServerConfig serverConfig,
		  String DesignPath, MobileTogetherActivityBase.CanvasMetrics cM,
    long[] outWorkflowKey
  )
	{
    GCMRegisterIfNeeded();

    DecimalFormatSymbols dfs = ((DecimalFormat) DecimalFormat.getInstance()).getDecimalFormatSymbols();
    long[] myOutWorkflowKey = new long[1];
    myOutWorkflowKey[0] = -1L;
    MobileTogetherSettings settings = activity.getSettings();

    boolean initResult;
    MobileTogetherAppBase appBase = MobileTogetherAppBase.GetInstance();
    String serverName = appBase.GetWorkflowHashKey();
    String solutionName = appBase.GetName();
    long solutionVersion = appBase.GetVersion();
    MobileTogetherSettings.DesignFile designFile = serverConfig.findDesignByPath(DesignPath);
    // Taken from the config even when designFile is null or has test runs, unlike initialize,
    // which sends -1 in those cases.
    int standVersion = serverConfig.getStandVersion(DesignPath);
    initResult = Initialize(true, serverConfig.getDesignDirectory(designFile), null,
      serverConfig.name, serverConfig.address, serverConfig.getServerId(), serverConfig.embedded, serverConfig.port, serverConfig.useSsl, standVersion, serverConfig.getMaxStandVersion(), DesignPath, serverConfig.getLoginLabel(), serverConfig.password, serverConfig.passwordFlag, serverName, solutionName, solutionVersion,
    		settings.getMobileId(), MobileTogetherSettings.getOsVersion(), MobileTogetherSettings.getDeviceName(), MobileTogetherActivityBase.s_m_sClientVersion,
      dfs.getDecimalSeparator(), dfs.getGroupingSeparator(), MobileTogetherActivityBase.getLanguage(),
      cM.portraitWidth, cM.portraitHeight, cM.getScreenWidth(), cM.getScreenHeight(),
      cM.getXCanvas(false, true), cM.getYCanvas(false, true), cM.getXCanvas(true, true), cM.getYCanvas(true, true),
      cM.getXCanvas(false, false), cM.getYCanvas(false, false), cM.getXCanvas(true, false), cM.getYCanvas(true, false),
      cM.xDpi, cM.yDpi, cM.isPortrait, activity.GetDeviceCapabilities(), activity.GetRGBValuesOfControls(),
      cM.density, cM.scaledDensity,
		myOutWorkflowKey
    );
    if (!initResult)
      return false;
    // outWorkflowKey needs at least one slot. It is written only on success, so on false the
    // caller's array keeps whatever it held.
    outWorkflowKey[0] = myOutWorkflowKey[0];
    MobileTogetherActivityBase.LogI("MobileTogetherCoreAPI", "Initialized with WorkflowKey=" + String.valueOf(outWorkflowKey[0]));
    return true;
  }

  /**
   * Asks the native side, with no workflow key, how many designs the server offers. It sends
   * credentials, the config's standalone paths and stand versions, and device and canvas details,
   * and returns the count unchanged.
   */
  int getAvailableDesignFilePathAndDescriptionCount(MobileTogetherActivityBase activity, MobileTogetherSettings.ServerConfig serverConfig, MobileTogetherActivityBase.CanvasMetrics cM)
	{
    MobileTogetherSettings settings = activity.getSettings();

    GCMRegisterIfNeeded();
    int result = GetAvailableDesignFilePathAndDescriptionCount(serverConfig.address, serverConfig.port, serverConfig.useSsl, serverConfig.getLoginLabel(),
      serverConfig.password, serverConfig.passwordFlag, serverConfig.getStandalonePaths(), serverConfig.getStandVersions(), serverConfig.getMaxStandVersion(),
      settings.getMobileId(), MobileTogetherSettings.getOsVersion(), MobileTogetherSettings.getDeviceName(), MobileTogetherActivityBase.s_m_sClientVersion, MobileTogetherActivityBase.getLanguage(),
    		cM.portraitWidth, cM.portraitHeight, cM.getScreenWidth(), cM.getScreenHeight(),
      cM.getXCanvas(false, true), cM.getYCanvas(false, true), cM.getXCanvas(true, true), cM.getYCanvas(true, true),
      cM.getXCanvas(false, false), cM.getYCanvas(false, false), cM.getXCanvas(true, false), cM.getYCanvas(true, false),
      cM.xDpi, cM.yDpi, cM.isPortrait, activity.GetDeviceCapabilities(), activity.GetRGBValuesOfControls(), cM.density, cM.scaledDensity);
    // When at least one design is reported, the native server id is offered to the config, and
    // settings are saved only if setServerId returns true. Example: a count of 3 with setServerId
    // true triggers settings.save(false), while a count of 0 skips both calls.
    if (result >= 1 && serverConfig.setServerId(GetServerID()))
      settings.save(false);
    return result;
  }

  /**
   * A null serverConfig sends an empty address and port with SSL off instead of throwing, so the
   * count can be asked for without a chosen server. The token request still starts first.
   */
  public int getLoginProviderCount(boolean noFrills, MobileTogetherSettings.ServerConfig serverConfig) {
    GCMRegisterIfNeeded();
    return GetLoginProviderCount(noFrills, serverConfig != null ? serverConfig.address : "",
      serverConfig != null ? serverConfig.port : "", serverConfig != null ? serverConfig.useSsl : false);
  }

  /**
   * Needs no workflow key. Passes the login label with the old and new passwords rather than the
   * password stored in serverConfig.
   */
  boolean changePassword(MobileTogetherSettings.ServerConfig serverConfig, String oldPassword, String newPassword) {
    GCMRegisterIfNeeded();
    return ChangePassword(serverConfig.address, serverConfig.port, serverConfig.useSsl, serverConfig.getLoginLabel(), oldPassword, newPassword);
  }

  /**
   * Unlike the other server helpers above, this does not start a Firebase token request. The
   * caller supplies the token, and the config's stored password is sent with it.
   */
  boolean setPushNotificationTokenForServer(MobileTogetherSettings.ServerConfig serverConfig, String token) {
    return SetPushNotificationTokenForServer(serverConfig.address, serverConfig.port, serverConfig.useSsl,
      serverConfig.getLoginLabel(), serverConfig.password, token);
  }

  /**
   * Static natives act on the library as a whole and take no workflow key, so they can run before
   * any workflow exists, though still only after loadNativeLibrary.
   */
  static native int EnableTracing(boolean doEnable);
  static native String EncryptDecrypt(String v, boolean isDecrypt);
  static native String GetBuildInformation();
  static native boolean MeasureExecutionTimeSectionBegin(String description);
  static native boolean MeasureExecutionTimeSectionEnd();
  static native boolean MeasureExecutionTimeSetCount(String description, int count);
  static native String TraceCurrentHttpBodyToPost();
  /**
   * Public and static, so it is callable without an instance. length is passed alongside the array
   * rather than derived from it.
   */
  public static native boolean TransferUtf8ResponseChunk(byte[] chunk, int length);
  static native String XMLEncode(String v);
  public native void AbortPlayback(long workflowKey);
  native boolean AddCalendar(long workflowKey, String sInput);
  native boolean AddCalendarStringField(long workflowKey, int nField, String sValue);
  native boolean AddContact(long workflowKey, String sInput);
  native boolean AddContactChapter(long workflowKey, int nRow);
  native boolean AddEvent(long workflowKey, String sEventData);
  native boolean AddEventAttendee(long workflowKey);
  native boolean AddEventReminder(long workflowKey);
  native boolean AddPushNotification(long workflowKey, String sTopic, String sParameter);
  native long[] AppendRepeatingElement(long workflowKey, long designDataID, long childScrollToID[]);
  native boolean CalcCellContentRect(long workflowKey, long designDataId, int r[]);
  native boolean ChangePassword(String address, String port, boolean useSsl, String label, String oldPassword, String newPassword);
  native void ClearExecutionTimes();
  native int ClearInstanceDataChanges(long workflowKey);
  public native void ClearPlaybackTestRuns();
  native boolean ClearPushNotifications(long workflowKey);
  native long[] CloseSubpage(long workflowKey);
  native boolean DeleteFinally(long workflowKey, long instanceData);
  native boolean DeleteFinallyRoot(long workflowKey, long instanceData);
  native long[] DeleteRepeatingElement(long workflowKey, long designDataID);
  native String DumpExecutionTimes();
  native boolean EnsureApiInitialized(String strCurrentDesignFile, String strTempDirectory, boolean isDesktop, boolean isScalable);
  native long FindAncestorOrSelfOfDesignDataKind(long workflowKey, long instanceData, int kind);
  native long GetActiveInstanceRoot(long workflowKey);
  native String GetAndroidBeamFile(long workflowKey);
  /**
   * The GetAvailable... natives from here on take a list index and no workflow key.
   * loadAvailableDesignDetails calls several of them with the same index.
   */
  native int GetAvailableAutomatedTestCount(int nIndex);
  native int GetAvailableDesignClientTimeout(int nIndex);
  native String GetAvailableDesignDescription(int nIndex);
  public native String GetAvailableDesignFilePath(int nIndex);
  /**
   * This parameter order fixes the argument order in
   * getAvailableDesignFilePathAndDescriptionCount. The FT, TT, FF, TF suffixes match the
   * getXCanvas and getYCanvas flag pairs described at returnLicense.
   */
  native int GetAvailableDesignFilePathAndDescriptionCount(String address, String port, boolean useSsl, String loginLabel, String password,
      boolean passwordFlag, String[] standalonePaths, int[] standVersions, int maxStandVersion, String mobileId, String osVersion,
      String deviceName, String clientVersion, String language,
      int portraitWidth, int portraitHeight, int screenWidth, int screenHeight,
      int xCanvasFT, int yCanvasFT, int xCanvasTT, int yCanvasTT, int xCanvasFF, int yCanvasFF, int xCanvasTF, int yCanvasTF,
      float xDpi, float yDpi, boolean isPortrait, boolean[] deviceCapabilities, int[] rgbset, float density, float scaledDensity);
  native int GetAvailableDesignFileUpdateCount(long workflowKey);
  native byte[] GetAvailableDesignIcon(int nIndex);
  public native boolean GetAvailableDesignsAreFromEmbeddedServer();
  public native int GetAvailableNewerDesignFileCount();
  public native boolean GetAvailableStandaloneDesignFileResetPersistentData(int nIndex);
  native int GetAvailableStandaloneDesignFileVersion(int nIndex);
  native int GetButtonImage(long workflowKey, long designDataID);
  native int GetCalendarIntField(long workflowKey, int nField);
  native String[] GetCalendarStringArrayField(long workflowKey, int nField);
  native String GetCalendarStringField(long workflowKey, int nField);
  native byte[] GetChartOrImage(long workflowKey, long designDataID);
  native String GetChartOrImageHash(long workflowKey, long designDataID);
  native long[] GetChildren(long workflowKey, long designDataId);
  native String GetClientLocationAddress(long workflowKey);
  native String GetClientLocationAddressToShowOnMap(long workflowKey, boolean isFromMarker);
  native String GetClientLocationLabelToShowOnMap(long workflowKey, boolean isFromMarker);
  native int GetClientLocationZoomToShowOnMap(long workflowKey);
  native String GetClosingSubpageMessage(long workflowKey);
  native long GetControlHeight(long workflowKey, long designDataID, long[] heights);
  native long GetControlWidthOrHeight(long workflowKey, long designDataId, boolean isControlWidth);
  public native int GetCurrentArchiveVersion();
  native int GetCurrentMainPageCount(long workflowKey);
  native int GetCurrentPageCount(long workflowKey);
  native boolean GetCurrentPageHideKeyboard(long workflowKey);
  native long GetCurrentPageInstanceData(long workflowKey);
  native long GetCurrentPageScrollTo(long workflowKey);
  native long[] GetCurrentPageTablesToScroll(long workflowKey);
  public native String GetCurrentPlaybackSolutionFilePath();
  public native int GetCurrentPlaybackTestRunCount();
  native long GetDesignData(long workflowKey, long designDataId);
  native int GetDesignDataKind(long workflowKey, long designDataId);
  native long GetElementToFocusAfterDeleteRepeating(long workflowKey, long instanceData, long childScrollToId);
  native String GetExternalInfoToSerialize(long workflowKey, long instanceData, String kind);
  native long GetFirstChildOfDesignDataKind(long workflowKey, long instanceData, int kind);
  native int GetFirstPageCount(long workflowKey, String serverAddress, String serverPort, String serverLabel, int count);
  native int GetGeoMapMarkerCount(long workflowKey, long designDataId);
  /**
   * Geo map marker details are read by marker index alone, with no workflow key.
   */
  native String GetGeoMapMarkerID(int nIndex);
  native double GetGeoMapMarkerLatitudeLongitude(int nIndex, boolean isLatX);
  native String GetGeoMapMarkerText(int nIndex);
  native String GetGeoMapMarkerTitle(int nIndex);
  native int GetGeoMapType(long workflowKey, long designDataId);
  native boolean GetHasAnyControlAction(long workflowKey, long designDataId, boolean isOnEnabled);
  native boolean GetHasGeoMapViewport(long workflowKey, long designDataId, double d[]);
  native boolean GetHasMapMarkerColor(int nIndex, int rgbset[]);
  native boolean GetHasStyleValueBool(long workflowKey, long designDataID, int kindProp, boolean b[]);
  native boolean GetHasStyleValueColor(long workflowKey, long designDataID, int kindProp, int rgbset[]);
  native boolean GetHasStyleValueLong(long workflowKey, long designDataID, int kindProp, long n[]);
  native String GetHasStyleValueText(long workflowKey, long designDataId, int kindProperty);
  native boolean GetHasStyleVideoDetails(long workflowKey, long designDataId);
  native long GetID(long workflowKey, long instanceData);
  native byte[] GetImageToViewFullScreen(long workflowKey);
  native long GetInitialControlWidthOrHeight(long workflowKey, long designDataID, boolean isWidth);
  native String[] GetInputParametersFromDataManager(long workflowKey);
  native long[] GetInstanceDataChanges(long workflowKey);
  native long[] GetInstanceDataChangesOnOrientationChange(long workflowKey);
  native int GetKind(long workflowKey, long designDataID);
  native String GetKindName(long workflowKey, long designDataId);
  native int GetLabelLinkBeginOrEnd(long workflowKey, int nIndex, boolean IsEnd);
  native int GetLabelLinkCount(long workflowKey, long designDataID, String sText, boolean bKindImg);
  native int GetLabelLinkDetection(long workflowKey, long designDataID);
  native String GetLabelLinkUrl(long workflowKey, int nIndex);
  native String GetLastAudioCacheUrl(long workflowKey);
  native int GetLastAudioPlayFrom(long workflowKey);
  native int GetLastAudioPlayTo(long workflowKey);
  native int GetLastAudioRecordingCodecAndroid(long workflowKey);
  native int GetLastAudioRecordingEncodingBitRate(long workflowKey);
  native int GetLastAudioRecordingFormatAndroid(long workflowKey);
  native long GetLastAudioRecordingMaxDuration(long workflowKey);
  native long GetLastAudioRecordingMaxFileSize(long workflowKey);
  native long GetLastAudioRecordingSamplingRate(long workflowKey);
  native String GetLastAudioRecordingUrl(long workflowKey);
  native int GetLastAudioSeekTo(long workflowKey);
  native String GetLastAudioUrl(long workflowKey);
  native long[] GetLastBarcodeToScanFilter(long workflowKey);
  native String GetLastDefaultFileName(long workflowKey);
  native String GetLastEmailBody(long workflowKey);
  native String GetLastEmailSubject(long workflowKey);
  native int GetLastErrorId(long workflowKey);
  native String GetLastErrorString(long workflowKey);
  native String[] GetLastFileFilter(long workflowKey);
  native String GetLastFileToOpen(long workflowKey);
  native String GetLastInitializedFilePath(long workflowKey);
  native String GetLastInitializedServerName(long workflowKey);
  native int GetLastMessageBoxBackButton(long workflowKey);
  native int GetLastMessageBoxButtonCount(long workflowKey);
  native String GetLastMessageBoxButtonText(long workflowKey, int nIndex);
  native String GetLastMessageBoxMessage(long workflowKey);
  native int GetLastMessageBoxMessageKind(long workflowKey);
  native String GetLastMessageBoxMessageTitle(long workflowKey);
  native String GetLastOpenInBrowserURL(long workflowKey);
  native String GetLastSMSNumbers(long workflowKey);
  native String GetLastSMSText(long workflowKey);
  native String[] GetLastSendEmailBcc(long workflowKey);
  native String[] GetLastSendEmailCc(long workflowKey);
  native String[] GetLastSendEmailTo(long workflowKey);
  native String GetLastSetValueErrorString(long workflowKey);
  native String GetLastShareText(long workflowKey);
  native String GetLastShareTitle(long workflowKey);
  native String GetLastTelephoneNumber(long workflowKey);
  native String GetLastVideoCacheUrl(long workflowKey);
  native int GetLastVideoPlayFrom(long workflowKey);
  native int GetLastVideoPlayTo(long workflowKey);
  native int GetLastVideoSeekTo(long workflowKey);
  native String GetLastVideoUrl(long workflowKey);
  native double GetLatitude(long workflowKey, boolean isFromMarker);
  native int GetLineStyle(long workflowKey, long designDataId);
  native String GetLoadingSubpageMessage(long workflowKey);
  native String GetLoadingToppageMessage(long workflowKey);
  /**
   * Of the login provider natives, the count takes server address, port and SSL flag, while the
   * three name getters take only an index, as getLoginProvider uses them.
   */
  native int GetLoginProviderCount(boolean noFrills, String address, String port, boolean ssl);
  native String GetLoginProviderDisplayName(int index);
  native String GetLoginProviderNamePrefix(int index);
  native String GetLoginProviderNameSuffix(int index);
  native double GetLongitude(long workflowKey, boolean isFromMarker);
  native byte[] GetNFCMessageRecordByteArrayField(long workflowKey, int nRec, int nLocalRecord, int nKind);
  native int GetNFCMessageRecordCount(long workflowKey);
  native String GetNFCMessageRecordStringField(long workflowKey, int nRec, int nLocalRecord, int nKind);
  native int GetNFCMessageRecordTypeDefinition(long workflowKey, int nRec, int nLocalRecord);
  native int GetNFCMessageSmartPosterRecordCount(long workflowKey, int nRec);
  native int GetNFCMessageTypeNameFormat(long workflowKey, int nRec, int nLocalRecord);
  native String GetName(long workflowKey, long designDataID);
  native int GetNextPageCount(long workflowKey, long designDataID);
  native int GetNextPageCountViaSubmit(long workflowKey);
  native long GetNextSubpageInstanceData(long workflowKey);
  /**
   * Declared with an int array, which getPaddingRect fills with left, top, right and bottom before
   * the call and reads back afterwards.
   */
  native boolean GetPaddingRect(long workflowKey, long designDataID, int r[]);
  native long GetParent(long workflowKey, long designDataId);
  native long GetParentRowGroupNumber(long workflowKey, long designDataId);
  native long GetParentTableCreatedRowGroupFrom(long workflowKey, long designDataID);
  native long GetParentTopLevelTableInstanceData(long workflowKey, long instanceData);
  native String GetPersistentSettings(long workflowKey);
  native String GetPersistentSettingsNotResettable(long workflowKey);
  native String GetPersistentXML(long workflowKey);
  native long GetPlaybackDelayBeforeStep(long workflowKey, int step);
  public native int GetPlaybackSolutionCount();
  native boolean GetPlaybackStepButtonClickIsLong(long workflowKey, int step);
  native int GetPlaybackStepCount(long workflowKey);
  native void GetPlaybackStepDate(long workflowKey, int step, int[] date);
  native int GetPlaybackStepGeoMapMarkerClicked(long workflowKey, int step);
  native byte[] GetPlaybackStepImage(long workflowKey, int step);
  native long GetPlaybackStepInstanceData(long workflowKey, int step);
  native long GetPlaybackStepLong(long workflowKey, int step);
  native String GetPlaybackStepText(long workflowKey, int step);
  native String[] GetPlaybackStepTextArray(long workflowKey, int step);
  native void GetPlaybackStepTime(long workflowKey, int step, int[] time);
  native int GetPlaybackStepType(long workflowKey, int step);
  public native int GetPlaybackTestRunCount();
  public native String GetPushNotificationToken();
  native String[] GetPushNotificationTopics(long workflowKey);
  native String GetReadContactID(long workflowKey);
  native int GetRouteMode(long workflowKey);
  public native String[] GetRunningSolutionFilePaths();
  native String GetRunningSolutionStateInfo(long workflowKey);
  public native long GetRunningSolutionWorkflowKey(String sKey, String sName);
  native long[] GetRunningSolutionWorkflowKeys();
  native int GetSaveAndExitWorkflow(long workflowKey);
  native long[] GetScrollToControls(long workflowKey, long instanceData);
  /**
   * Server config entries are read by row through these natives, one field per call, with no
   * workflow key.
   */
  public native int GetServerConfigActiveServerIndex();
  native boolean GetServerConfigDeleteOtherServers();
  public native boolean GetServerConfigDetailsView();
  public native boolean GetServerConfigRefreshSolutionsOnStart();
  public native int GetServerConfigServerCount();
  public native String GetServerConfigServerDataAddress(int row);
  native String GetServerConfigServerDataLoginProviderDisplayName(int row);
  native String GetServerConfigServerDataLoginProviderPrefix(int row);
  native String GetServerConfigServerDataLoginProviderSuffix(int row);
  native String GetServerConfigServerDataName(int row);
  native String GetServerConfigServerDataPassword(int row);
  native String GetServerConfigServerDataPort(int row);
  native boolean GetServerConfigServerDataSavePassword(int row);
  native boolean GetServerConfigServerDataUseSsl(int row);
  native String GetServerConfigServerDataUserName(int row);
  public native String GetServerID();
  native boolean GetShowClosingSubpageMessage(long workflowKey);
  native boolean GetShowLoadingSubpageMessage(long workflowKey);
  native boolean GetShowLoadingToppageMessage(long workflowKey);
  native int GetShowLocationType(long workflowKey);
  native int GetSliderTriggerAction(long workflowKey, long designDataID);
  native int[] GetStyleKindsToSet(long workflowKey, long designDataId);
  native boolean GetStyleValueBool(long workflowKey, long designDataId, int kindProp);
  native int GetSubmitAndExitWorkflow(long workflowKey);
  native int GetSubpageAsModalDialogWidthOrHeight(long workflowKey, boolean dlg, boolean isWidth);
  native long[] GetTableCellContentsAbsoluteLayout(long workflowKey, long tableId, long designDataId, long registeredAt, long relItemIds[]);
  native long[] GetTableInfosAbsoluteLayout(long workflowKey, long designDataID);
  native long[] GetTableInfosInvisibleAbsoluteLayout(long workflowKey, long designDataID);
  native long GetTableToFillRestOfScreenAlways(long workflowKey, long designDataID);
  native long GetTableToFillRestOfScreenMax(long workflowKey, long designDataID);
  native int GetTextSize(long workflowKey, long designDataID);
  native long[] GetTextSizeAutoFitControlsForTable(long workflowKey, long designDataID);
  native long[] GetTextSizeAutoFitGroups(long workflowKey, long designDataID);
  native String GetTextToSpeechLanguage(long workflowKey);
  native String GetTextToSpeechText(long workflowKey);
  native int GetTheme(long workflowKey);
  native boolean GetTopLevelControlMargin(long workflowKey, long designDataID, int r[]);
  native int GetTriggerAction(long workflowKey, long instanceData);
  native boolean GetValueBool(long workflowKey, long designDataID);
  native String GetValueDate(long workflowKey, long designDataID, long date[]);
  native long GetValueLong(long workflowKey, long designDataID);
  native String[] GetValueMultiSelectCombo(long workflowKey, long designDataID, int chunk);
  native String GetValueRichTextHtml(long workflowKey, long designDataID);
  native String GetValueText(long workflowKey, long designDataID, boolean flag);
  native String GetValueTime(long workflowKey, long designDataID, int[] time);
  native String[] GetVisibleComboBoxEntryValues(long workflowKey, long designDataID, int chunk);
  native String GetVisibleKindName(long workflowKey, long designDataID);
  native String GetWaitCursorMessage(long workflowKey);
  native String GetWorkflowToStart(long workflowKey);
  native long[] HandleActions(long workflowKey);
  native boolean HasChartOrImage(long workflowKey, long designDataID);
  native boolean HasDiscardedEntries(long workflowKey, long designDataID);
  public native boolean HasRunningSolution(String sKey);
  native boolean HasWorkflowManagement(long workflowKey);
  /**
   * outWorkflowKey is the one-element array through which the new key comes back. Both initialize
   * and initializeSingleFileSession preset its slot to -1 before calling.
   */
  native boolean Initialize(boolean createSingleFileSession, String designDirectory, String solutionFilePaths[],
    String name, String address, String serverId, boolean embedded, String port, boolean useSsl, int standVersion, int maxStandVersion,
    String filePath, String loginLabel, String password, boolean passwordFlag, String serverName, String solutionName, long solutionVersion,
    String mobileId, String osVersion, String deviceName, String clientVersion,
    char decimalSeparator, char groupingSeparator, String language,
    int portraitWidth, int portraitHeight, int screenWidth, int screenHeight,
    int xCanvasFT, int yCanvasFT, int xCanvasTT, int yCanvasTT,
    int xCanvasFF, int yCanvasFF, int xCanvasTF, int yCanvasTF,
    float xDpi, float yDpi, boolean isPortrait, boolean[] deviceCapabilities, int[] rgbset,
    float density, float scaledDensity,
    long[] outWorkflowKey);
  native boolean IsActionHandlingCanNeedServerAccess(long workflowKey);
  native boolean IsApiInitialized();
  native boolean IsAppendRepeatingElementPlaceholder(long workflowKey, long instanceData);
  native boolean IsAskRemoveDesignFile(long workflowKey);
  native boolean IsButtonImageTransparent(long workflowKey, long designDataID);
  native boolean IsCancelOnSwitchToOtherSolution(long workflowKey);
  native boolean IsClientLocationAddressToShowOnMap(long workflowKey);
  native boolean IsCloseSubpageNeedsServerCommunication(long workflowKey);
  native boolean IsCurrentPageMainPage(long workflowKey);
  native boolean IsDiscarded(long workflowKey, long designDataID);
  native boolean IsIntermediateBuild();
  native boolean IsKindOf(long workflowKey, long designDataId, int kind);
  native boolean IsLastEmailAsHtml(long workflowKey);
  native boolean IsLastShareAsHtml(long workflowKey);
  native boolean IsMustAskSetValueText(long workflowKey, long designDataID);
  native boolean IsNeedsReadWriteExternalStorage(long workflowKey);
  native boolean IsNeedsTextToSpeech(long workflowKey);
  native boolean IsNewPageCreated(long workflowKey);
  native boolean IsOnActiveInstanceRoot(long workflowKey, long instanceData);
  native boolean IsOrientationPortrait(long workflowKey);
  public native boolean IsPlaybackBatchMode();
  public native boolean IsPlaybackDataAvailable(long workflowKey);
  public native boolean IsPlaybackFinalVerificationRequired(long workflowKey);
  public native boolean IsPlaybackFirstSingleFileTestRun();
  public native boolean IsPlaybackModeScrollToControls(long workflowKey);
  public native boolean IsPlaybackModeStepping(long workflowKey);
  public native boolean IsPlaybackSingleFileMode();
  public native boolean IsPlaybackStepAvailable(long workflowKey, int step);
  native boolean IsReloadPageOnReshow(long workflowKey);
  native int IsReloadPageOnTimer(long workflowKey);
  native boolean IsResetPersistentXMLAlsoResetsStandaloneDesignFileContent(String filePath);
  public native boolean IsRunningSolution(String sKey, String sName);
  native boolean IsRunningSolutionWorkflowKey(long workflowKey);
  native boolean IsServerAccessModeNever(long workflowKey);
  native boolean IsShowPageRefreshButton(long workflowKey);
  native boolean IsShowSubmitButton(long workflowKey);
  native boolean IsSubmitButtonEnabled(long workflowKey);
  native boolean IsSubpageAsModalDialog(long workflowKey);
  native boolean IsTextSizeAutoFitEllipsis(long workflowKey, long designDataID);
  native boolean IsUserCancelAllowed(long workflowKey);
  native long LoadFocusedInstanceDataInfo(long workflowKey);
  native long LoadInstanceDataInfo(long workflowKey, long designDataID);
  native boolean MaySetValueText(long workflowKey, long designDataID, String text);
  public native void MergeServerConfig();
  native long[] OnAudioCompleted(long workflowKey, int nIndex);
  native long[] OnAudioError(long workflowKey, int nIndex, String sMessage);
  native long[] OnAudioRecordingError(long workflowKey, String sMessage);
  native long[] OnAudioRecordingFinished(long workflowKey);
  native long[] OnAudioStarted(long workflowKey, int nIndex);
  native long[] OnBackButtonPressed(long workflowKey, boolean isSwipeBack);
  native boolean OnCancelButtonPressed(long workflowKey);
  native long[] OnDesignControlButtonPressed(long workflowKey, long designDataID, boolean isKey);
  native long[] OnGeoMapMarkerClicked(long workflowKey, long designDataID, int nIndex);
  native long[] OnNfcPushMessageCompleted(long workflowKey);
  native long[] OnPageRefreshButtonPressed(long workflowKey);
  native long[] OnPushNotification(long workflowKey);
  native long[] OnSubmitButtonPressed(long workflowKey);
  native long[] OnTextToSpeechCompleted(long workflowKey);
  native long[] OnTextToSpeechError(long workflowKey, String sMessage);
  native long[] OnTextToSpeechStarted(long workflowKey);
  native long[] OnVideoCompleted(long workflowKey, long designDataID);
  native long[] OnVideoError(long workflowKey, long designDataID, String sMessage);
  native long[] OnVideoStarted(long workflowKey, long designDataID);
  public native String[] ParseMobileTogetherUrl(String sUrl, String sName, String sServer);
  public native String QueryMergeServerConfig(boolean ignoreRefresh[]);
  public native boolean RecordPlaybackError(long workflowKey, int step, int error);
  native void RecordPlaybackSnapshot(long workflowKey);
  native long[] ReloadPageOnReshow(long workflowKey);
  native long[] ReloadPageOnTimer(long workflowKey);
  public native void RemoveCurrentPlaybackTestRun();
  native void ReportPlaybackExecuting(long workflowKey, int step);
  native boolean ReturnLicense(String address, String port, boolean useSsl, String loginLabel, String password, boolean passwordFlag,
      String mobileId, String osVersion, String deviceName, String clientVersion, String language,
      int portraitWidth, int portraitHeight, int screenWidth, int screenHeight,
      int xCanvasFT, int yCanvasFT, int xCanvasTT, int yCanvasTT, int xCanvasFF, int yCanvasFF, int xCanvasTF, int yCanvasTF,
      float xDpi, float yDpi, boolean isPortrait, boolean[] deviceCapabilities, int[] rgbset, float density, float scaledDensity);
  public native boolean SaveAvailableStandaloneDesignFileContent(int nIndex, String sPath);
  native boolean SaveFocusedInstanceDataInfo(long workflowKey, long instanceData);
  native boolean SaveInstanceDataInfo(long workflowKey, long designDataId, long instanceData);
  native long SaveInstanceDataInfoGetID(long workflowKey, long instanceData);
  native String[] SaveLastAttachmentsGetUris(long workflowKey, String toDir);
  native boolean SaveRunningSolutionState(long workflowKey, String name, boolean isLoading);
  native boolean SendInfosetsToEmbeddedServer(long workflowKey);
  public native boolean SendPlaybackResultsToServer(long workflowKey);
  native boolean SendPushNotificationTokenToServer(long workflowKey);
  native boolean SetActiveInstanceRoot(long workflowKey, int nxHeader, int nyHeader);
  native boolean SetJalnolixInternalInfoSentToServer(String info);
  native boolean SetAskCanGoNextPageViaEventFlowBecauseOfAssertionResult(long workflowKey, boolean v);
  native boolean SetAskCloseSubPageBecauseOfAssertionResult(long workflowKey, boolean v);
  native boolean SetAskEndWorkflowResult(long workflowKey, boolean v);
  native boolean SetAudioVideoCached(long workflowKey);
  native boolean SetAuthenticated(long workflowKey, boolean authenticated);
  native boolean SetCalendarReadWriteComplete(long workflowKey, boolean bWrite);
  native boolean SetChangedCanvas(long workflowKey, boolean isPortrait, int dimension1, int dimension2, int dimension3, int dimension4,
      int dimension5, int dimension6, int dimension7, int dimension8, int dimension9, int dimension10);
  native boolean SetChosenDate(long workflowKey, long d[]);
  native boolean SetChosenFilePath(long workflowKey, String Path, boolean noErrorMessage);
  native boolean SetChosenImage(long workflowKey, byte[] image, boolean doReselectImage);
  native boolean SetChosenTime(long workflowKey, int[] time);
  native boolean SetClientLocation(long workflowKey, int rgbReserved[], Object[] gpsData, int rgbSpeed[], Object[] gpsPosition);
  native boolean SetContactChapterByteArrayField(long workflowKey, int nRec, byte[] barValue);
  native boolean SetContactChapterLabelField(long workflowKey, int nID, int nLabel);
  native boolean SetContactChapterStringField(long workflowKey, int nRec, String sValue);
  native boolean SetContactsComplete(long workflowKey);
  native boolean SetControlColors(long workflowKey, int rgbset[], float density, float scaledDensity);
  native boolean SetDataManagerBuffer(long workflowKey);
  native boolean SetExternalInfoToSerialize(long workflowKey, long instanceData, String kind, String value);
  native boolean SetFocusedPage(long workflowKey, int nIndex);
  native long[] SetImageValue(long workflowKey, byte[] image, long designDataID);
  native long SetIsSubPageOrientationPortraitInstanceData(long workflowKey, boolean v, int dimension1, int dimension2, int dimension3, int dimension4,
      int dimension5, int dimension6, int dimension7, int dimension8, int dimension9, int dimension10);
  native boolean SetMessageBoxResult(long workflowKey, int idButton);
  native boolean SetNFCMessageByteArrayField(long workflowKey, int nField, byte[] barValue);
  native long[] SetNFCMessageComplete(long workflowKey);
  native boolean SetNFCMessageStringField(long workflowKey, int nField, String sValue);
  native boolean SetNFCRecordByteArrayField(long workflowKey, int nRec, int nLocalRecord, int nKind, byte[] barValue);
  native boolean SetNFCRecordStringField(long workflowKey, int nRec, int nLocalRecord, int nKind, String sValue);
  native int SetOrientationRemotePageCount(long workflowKey, boolean isSubPage, int dimension1, int dimension2, int dimension3, int dimension4,
      int dimension5, int dimension6, int dimension7, int dimension8, int dimension9, int dimension10);
  public native void SetPlaybackChooseImageResult(long workflowKey, int step);
  public native void SetPlaybackScannedBarcode(long workflowKey, int step);
  public native void SetPlaybackUserChosenDateResult(long workflowKey, int step);
  public native void SetPlaybackUserChosenFileResult(long workflowKey, int step);
  public native void SetPlaybackUserChosenTimeResult(long workflowKey, int step);
  public native void SetPlaybackVideoRecordingResult(long workflowKey, int step);
  /**
   * Called from the Firebase success listener in GCMRegisterIfNeeded; it takes only the token and
   * no workflow key.
   */
  native boolean SetPushNotificationToken(String token);
  native boolean SetPushNotificationTokenForServer(String address, String port, boolean useSsl, String label, String password, String token);
  native boolean SetRecordFocusedTabSwitch(long workflowKey, boolean v);
  native boolean SetRecordedVideo(long workflowKey, String sPath, boolean noErrorMessage);
  native boolean SetRunningSolutionStateInfo(long workflowKey, String state);
  native boolean SetScannedBarcode(long workflowKey, String sBarcode, int nType, String sUrl, boolean noErrorMessage);
  public native void SetServerConfigActiveServerIndex(int index);
  /**
   * Package-private, unlike the public delete-all and active-index setters nearby. It takes each
   * server field as its own parameter.
   */
  native void SetServerConfigAppendServer(
    String name,
    String address,
    String port,
    boolean useSsl,
    String loginLabel,
    String loginPrefix,
    String loginSuffix,
    String username,
    String password,
    boolean savePassword);
  public native void SetServerConfigDeleteAllServers();
  public native void SetServerConfigDetailsView(boolean detailsView);
  public native void SetServerConfigRefreshSolutionsOnStart(boolean refreshOnStart);
  native long[] SetValueBool(long workflowKey, long designDataID, boolean v);
  native long[] SetValueDate(long workflowKey, long designDataID, long date[]);
  native long[] SetValueLong(long workflowKey, long designDataID, long v);
  native long[] SetValueMultiSelectCombo(long workflowKey, long designDataID, String[] values);
  native long[] SetValueText(long workflowKey, long designDataID, String text, boolean isFinished);
  native long[] SetValueTime(long workflowKey, long designDataID, int[] time);
  native void SetWorkflowCredentials(long workflowKey, String username, String password);
  public native void StopPlayback(long workflowKey, boolean first, boolean second);
  public native void TerminateSolutionsForServerMerge();
  native int TraceInfosetApi(long workflowKey);
  native int TraceInstanceData(long workflowKey);
  native String TraceInstanceDataStr(long workflowKey, boolean isJson, boolean withIds);
  native String TraceInstanceDataStr2(long workflowKey, long instanceData, boolean isJson, boolean withIds);
  native boolean TrySetOrientationLocally(long workflowKey, boolean isPortraitLocally, int dimension1, int dimension2, int dimension3, int dimension4,
      int dimension5, int dimension6, int dimension7, int dimension8, int dimension9, int dimension10);
  native boolean TryToFreeMemory(long workflowKey);
  native boolean UnInitialize(long workflowKey);
  /**
   * These two take no workflow key: the first acts on all solutions, and the second picks a
   * solution by key and name strings.
   */
  public native boolean UnInitializeAllSolutions();
  public native boolean UnInitializeSolution(String sKey, String sName);
  native long[] UpdateChartsOrImages(long workflowKey, long[] instanceData);
  native long[] UpdateTableWithNextRowGroupChunk(long workflowKey, long designDataID);
}
