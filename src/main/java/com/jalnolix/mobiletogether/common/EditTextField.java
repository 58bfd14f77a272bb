/*
 * A single-line text input that sends its text to the activity's core API for one control id. It
 * watches its own text: beforeTextChanged snapshots the text and selection, and afterTextChanged
 * either restores that snapshot while a task runs or sends the text. configureFromApi chooses
 * between sending on each edit, sending after a delay on sendTimer, or sending only on IME
 * Done/Next and focus loss. submitText filters out unchanged text and either applies it at once or
 * posts the apply; applyValue compares against the last sent value and the current control value
 * before it calls setValueText. activity.inUpdateValue marks programmatic changes so that the
 * watcher ignores them.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

class EditTextField extends EditText implements TextWatcher, ScrollableCellView {
	/**
	 * afterTextChanged and bind set this, and submitText clears it. Focus loss and IME actions
	 * send only while it is set, unless the control has validation.
	 */
	boolean textEdited = false;
	String textBeforeChange = null;
	/**
	 * This is the last text passed to setValueText, and applyValue skips identical text. setText
	 * clears it, so text set programmatically can be sent again.
	 */
	String lastSentText = null;
	int selectionStartBefore = 0;
	int selectionEndBefore = 0;
	long controlId;
	boolean sendOnEdit = true;
	boolean hasValidation = false;
	boolean highlighted = false;
	int highlightColor = 0;
	Paint highlightPaint = null;
	/**
	 * This is non-null only in trigger mode 3. Its presence turns on delayed sending in
	 * afterTextChanged and sending on focus loss.
	 */
	Timer sendTimer = null;

	EditTextField(final Context ctx, long controlId, boolean highlighted, int highlightColor) {
		super(ctx);

		this.highlighted = highlighted;
		this.highlightColor = highlightColor;
		this.highlightPaint = new Paint();
		this.highlightPaint.setStyle(Paint.Style.FILL);

		setSingleLine(true);
		setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		this.controlId = controlId;
		configureFromApi();

		setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (MobileTogetherActivityBase.m_Task != null && keyCode != KeyEvent.KEYCODE_BACK)
					return true; // if app is busy, ignore all keys except back button
				return false;
			}
		});
	}

	private void moveCursorToStart() {
		setSelection(0);
	}

	@Override
	public void afterTextChanged(Editable s) {
		final MobileTogetherWorkingActivity activity = getActivity();
		// Programmatic text updates set inUpdateValue, so they neither mark the field as edited
		// nor trigger a send.
		if (activity.inUpdateValue)
			return;
		textEdited = true;
		if (MobileTogetherActivityBase.m_Task != null) {
			// while the app is busy, simply reset the text value and the selection
			activity.inUpdateValue = true;
			setText(textBeforeChange);
			setSelection(selectionStartBefore, selectionEndBefore);
			activity.inUpdateValue = false;
		} else {
			if (sendTimer != null) {
				final long[] sendDelayMs = MobileTogetherWorkingActivity.longScratch;
				activity.GetApi().getHasStyleValueLong(controlId, MobileTogetherWorkingActivity.k_nStyleSendDelay, sendDelayMs); // fills sendDelayMs[0]
				// A fresh Timer is created per edit because onTextChanged has already cancelled
				// the previous one, and a cancelled Timer cannot schedule again. Together these
				// debounce: with a 500 ms delay, edits at 0 ms and 200 ms cancel the first task
				// and send once, at 700 ms.
				sendTimer = new Timer();
				sendTimer.schedule(new TimerTask() {
					public void run() {
						if (controlId != 0) {
							if (sendOnEdit || activity.hasPendingResult()) {
								submitText(s.toString(), false, true, false);
							}
						}
					}
				}, sendDelayMs[0]);
			} else {
				if (controlId != 0) {
					if (sendOnEdit || activity.hasPendingResult()) {
						submitText(s.toString(), false, true, false);
					}
				}
			}
			activity.refreshIfNeeded();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		if (getActivity().inUpdateValue)
			return;
		textBeforeChange = s.toString();
		selectionStartBefore = getSelectionStart();
		selectionEndBefore = getSelectionEnd();
	}

	MobileTogetherWorkingActivity getActivity() {
		return (MobileTogetherWorkingActivity)getContext();
	}

	void clearHighlight() {
		highlighted = false;
	}

	@Override
	public void draw(Canvas canvas) {
		if (highlighted) {
			highlightPaint.setColor(highlightColor);
			final int scrollX = getScrollX();
			// The rectangle starts at scrollX, so the fill covers the visible area after
			// horizontal scrolling. It is drawn before super.draw, so the text stays on top.
			canvas.drawRect(scrollX, 0, scrollX + canvas.getWidth(), canvas.getHeight(), highlightPaint);
		}
		super.draw(canvas);
	}

	void detach() {
		// The watcher, IME and focus send paths all check controlId != 0, and removing the watcher
		// stops edit tracking.
		controlId = 0;
		removeTextChangedListener(this);
	}

	void configureFromApi() {
		final MobileTogetherWorkingActivity activity = getActivity();
		hasValidation = activity.GetApi().isMustAskSetValueText(controlId);

		// Trigger action 1 sends on each edit with no timer. Any value other than 1, 2 or 3 leaves
		// sendOnEdit and sendTimer as they were.
		switch (activity.GetApi().getTriggerAction(controlId)) {
			case 1: {
				sendOnEdit = true;
				if (sendTimer != null) {
					sendTimer.cancel();
				}
				sendTimer = null;
			}
			break;
			case 2: { // Only send on commit or defocus
				sendOnEdit = false;
				if (sendTimer != null) {
					sendTimer.cancel();
				}
				sendTimer = null;
			}
			break;

			case 3: { // Send result on text change
				sendOnEdit = true;
				if (sendTimer == null) {
					sendTimer = new Timer();
				}
			}
			break;
		}

		// The IME listener is installed whenever edits are not sent as typed or the control
		// validates, because in those cases Done and Next submit the text.
		final boolean needsImeAction = !sendOnEdit || hasValidation;
		if (!needsImeAction) {
			setOnEditorActionListener(null);
		} else {
			setOnEditorActionListener(new OnEditorActionListener() {
				public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
					switch (actionId) {
						case EditorInfo.IME_ACTION_DONE:
						case EditorInfo.IME_ACTION_NEXT: {
							if (controlId != 0 && !activity.inUpdateValue && (textEdited || hasValidation)) {
								submitText(textView.getText().toString(), true, false, actionId == EditorInfo.IME_ACTION_NEXT);
							}
						}
						break;
					}

					return false;
				}
			});
		}
	}

	@Override
	public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);

		boolean cursorZeroPos = false;

		if (focused && controlId != 0 && hasValidation) {
			final MobileTogetherWorkingActivity activity = getActivity();
			if (activity.GetApi().isDiscarded(controlId)) {
				MobileTogetherActivityBase.LogW("MobileTogether", "ignore MyEditText::onFocusChanged");
				return;
			}
			String originalValue = activity.GetApi().getValueTextWithFlag(controlId, true);
			String currentValue = getText().toString();
			if (originalValue == null) {
				originalValue = "";
			}
			if (currentValue == null) {
				currentValue = "";
			}
			if (!currentValue.equals(originalValue)) {
				// The previous inUpdateValue is saved and restored rather than cleared, so a focus
				// change during an outer update keeps that update's guard in place.
				final boolean updateWasRunning = activity.inUpdateValue;
				activity.inUpdateValue = true;
				setText(originalValue); // keep the visible text in line with the control value
				activity.inUpdateValue = updateWasRunning;
			}
			// if value is percentage, select so it can be easily replaced
			final int valueLen = originalValue.length();
			if (valueLen > 0 && (originalValue.charAt(valueLen - 1) == '%' || originalValue.charAt(valueLen - 1) == '\u2030')) {
				setSelection(0, valueLen - 1);
				post(new Runnable() {
					@Override
					public void run() {
						setSelection(0, valueLen - 1);
					}
				});
			} else {
				if (valueLen == 0 && currentValue.equals(originalValue)) {
					cursorZeroPos = true;
				}
			}
		} else if (focused) {
			if (getText().length() == 0) {
				cursorZeroPos = true;
			}
		}

		if (cursorZeroPos) {
			// force the cursor to the start, again after pending layout
			setSelection(0);
			post(() -> moveCursorToStart());
		}

		// && binds tighter than ||. A validated control always submits on blur, and other controls
		// submit only when edited and either not sending as typed or using the delay timer.
		// submitText still drops unchanged text.
		if (!focused && controlId != 0 && (textEdited && (!sendOnEdit || sendTimer != null) || hasValidation)) {
			submitText(getText().toString(), true, false, false);
		}
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// This runs before the watcher's afterTextChanged for the same change, so a pending
		// delayed send is cancelled before a new one is scheduled.
		if (sendTimer != null) {
			sendTimer.cancel();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getActivity().hasPendingResult())
			return true; // ignore touches while a result is pending
		return super.onTouchEvent(event);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		// any new text invalidates the last sent value
		lastSentText = null;
	}

	/**
	 * Rebinds this view to another control: it resets the edit state, attaches the watcher,
	 * reapplies the trigger mode and restores the default appearance. textEdited starts as true,
	 * so a blur or IME action right after binding can send.
	 */
	void bind(long controlId) {
		final MobileTogetherWorkingActivity activity = getActivity();
		this.controlId = controlId;
		this.textEdited = true;
		this.textBeforeChange = null;
		this.lastSentText = null;
		this.selectionStartBefore = 0;
		this.selectionEndBefore = 0;
		this.sendOnEdit = true;
		this.hasValidation = activity.GetApi().isMustAskSetValueText(controlId);
		this.highlighted = false;
		this.highlightColor = 0;
		this.highlightPaint = new Paint();
		highlightPaint.setStyle(Paint.Style.FILL);
		attachTextWatcher();
		configureFromApi();
		final int selectionStart = getSelectionStart();
		final int selectionEnd = getSelectionEnd();
		post(() -> restoreSelection(selectionStart, selectionEnd));

		MobileTogetherWorkingActivity.applyLineLimit(this, -1, false);
		setVisibility(VISIBLE);
		setEnabled(true);
		setTextColor(getTextColors().getDefaultColor());
		setTextSize(activity.getBaseTextSize());
		setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

		setPaintFlags(getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));

		final TextView DUMMY = new TextView(getContext());
		final Drawable edittextBg = DUMMY.getBackground();
		if (edittextBg != null) {
			setBackground(edittextBg);
		}
		setHint("");

		if (activity.editorOpen) {
			setHintTextColor(activity.hintTextColor);
		}
		setGravity(Gravity.NO_GRAVITY);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	boolean commit() {
		return submitText(getText().toString(), true, false, false);
	}

	private boolean submitText(final String text, boolean fromUiEvent, boolean noKeyboardCtrl, boolean moveToNext) {
		// Text is dropped when it matches the snapshot, or when it is empty and there is no
		// snapshot. For example, snapshot "12" with text "12" returns false, while no snapshot
		// with text "7" continues.
		if (textBeforeChange != null || text.length() == 0) {
			if (textBeforeChange == null || textBeforeChange.equals(text)) {
				return false;
			}
		}
		boolean submitted = true;
		// UI commits apply at once. Watcher and timer sends check validation here and post the
		// apply to the UI thread, which reads the text again when the apply runs.
		if (fromUiEvent) {
			submitted = applyValue(text, true, noKeyboardCtrl, moveToNext);
		} else {
			final MobileTogetherWorkingActivity activity = getActivity();
			if (hasValidation && !activity.GetApi().maySetValueText(controlId, text)) {
				submitted = false;
			} else {
				// editApplyPosted stays true until the posted apply starts.
				MobileTogetherWorkingActivity.editApplyPosted = true;
				final EditTextField editTextField = this;
				post(new Runnable() {
					@Override
					public void run() {
						MobileTogetherWorkingActivity.editApplyPosted = false;
						editTextField.applyValue(editTextField.getText().toString(), false, noKeyboardCtrl, moveToNext);
					}
				});
			}
		}
		textBeforeChange = null;
		textEdited = false;
		return submitted;
	}

	private boolean applyValue(final String text, boolean fromUiEvent, boolean noKeyboardCtrl, boolean moveToNext) {
		// skip if value is the same as what was sent last time, except for UI events on controls with validation
		if (fromUiEvent && hasValidation || lastSentText == null || !lastSentText.equals(text)) {
			final MobileTogetherWorkingActivity activity = getActivity();
			final String originalValue;
			if (!activity.GetApi().isDiscarded(controlId)) {
				originalValue = activity.GetApi().getValueText(controlId);
				if (originalValue.equals(text)) {
					// avoid sending set event if there's no change
					activity.refreshIfNeeded();
				} else {
					activity.saveFocusState(noKeyboardCtrl, this, moveToNext);
					activity.editedField = this;
					boolean isEndOfEdit = fromUiEvent;
					if (!sendOnEdit && activity.hasPendingResult()) {
						isEndOfEdit = false;
					}
					final long[] changedControlIds = activity.GetApi().setValueText(controlId, text, isEndOfEdit);
					activity.loadItems(changedControlIds);
					lastSentText = text;
					// Success is reported only when setValueText returned an array; lastSentText
					// is updated either way.
					return changedControlIds != null;
				}
			}
		}
		return false;
	}

	private void restoreSelection(int selectionStart, int selectionEnd) {
		// Clamps both ends to the current length: a saved selection of 5..5 on the text "abc"
		// becomes 3..3, because setSelection rejects positions past the end.
		int len = getText().length();
		if (selectionStart > len)
			selectionStart = len;
		if (selectionEnd > len)
			selectionEnd = len;
		setSelection(selectionStart, selectionEnd);
	}

	void highlight(int color) {
		highlighted = true;
		highlightColor = color;
	}

	void attachTextWatcher() {
		if (controlId != 0) {
			addTextChangedListener(this);
		}
	}
}
