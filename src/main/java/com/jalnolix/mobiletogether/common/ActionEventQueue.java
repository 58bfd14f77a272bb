/*
 * A first-in, first-out list of UI and media callbacks that are recorded now and handed to the
 * activity and its core API later. Each add method fills kind, status and the payload field that
 * event needs, then appends the event. processNext takes the oldest event, switches on kind and
 * then on status, and calls the matching activity handler or API callback. Any ids that the
 * callback returns go to activity.loadItems. One event is consumed per processNext call, in
 * insertion order, and pollDelayMs is reset when the last one is taken.
 */
package com.jalnolix.mobiletogether.common;

import java.util.ArrayList;
import java.util.HashMap;

class ActionEventQueue extends ArrayList<MyAsyncActionEvent> {
	/**
	 * In this class only processNext writes it, setting it back to 1000 ms each time the queue is
	 * emptied.
	 */
	long pollDelayMs = 1000L;

	/**
	 * Click events store no control id; processNext looks up the target control at dispatch time,
	 * so the id used is the one the API holds then, not when the click was queued.
	 */
	void addCheckBoxClick() {
		MyAsyncActionEvent ae = new MyAsyncActionEvent();
		ae.kind = MyAsyncActionEvent.EventKind.k_nAction;
		ae.status = MyAsyncActionEvent.EventStatus.k_nDesignControlCheckBox_OnClick;
		add(ae);
	}

	/**
	 * wasHandled is passed unchanged as the second argument of activity.onControlClicked.
	 */
	void addControlClick(boolean wasHandled) {
		MyAsyncActionEvent ae = new MyAsyncActionEvent();
		ae.kind = MyAsyncActionEvent.EventKind.k_nAction;
		ae.status = MyAsyncActionEvent.EventStatus.k_nDesignControl_OnClick;
		ae.wasHandled = wasHandled;
		add(ae);
	}

	void addRadioButtonClick() {
		MyAsyncActionEvent ae = new MyAsyncActionEvent();
		ae.kind = MyAsyncActionEvent.EventKind.k_nAction;
		ae.status = MyAsyncActionEvent.EventStatus.k_nDesignControlRadioButton_OnClick;
		add(ae);
	}

	void addSwitchClick() {
		MyAsyncActionEvent ae = new MyAsyncActionEvent();
		ae.kind = MyAsyncActionEvent.EventKind.k_nAction;
		ae.status = MyAsyncActionEvent.EventStatus.k_nDesignControlSwitch_OnClick;
		add(ae);
	}

	void addTimeClick() {
		MyAsyncActionEvent ae = new MyAsyncActionEvent();
		ae.kind = MyAsyncActionEvent.EventKind.k_nAction;
		ae.status = MyAsyncActionEvent.EventStatus.k_nDesignControlTime_OnClick;
		add(ae);
	}

	void addRefreshPressed() {
		MyAsyncActionEvent ae = new MyAsyncActionEvent();
		ae.kind = MyAsyncActionEvent.EventKind.k_nAction;
		ae.status = MyAsyncActionEvent.EventStatus.k_nRefreshButton_Pressed;
		add(ae);
	}

	void addSubmitPressed() {
		MyAsyncActionEvent ae = new MyAsyncActionEvent();
		ae.kind = MyAsyncActionEvent.EventKind.k_nAction;
		ae.status = MyAsyncActionEvent.EventStatus.k_nSubmitButton_Pressed;
		add(ae);
	}

	/**
	 * Recording events are dispatched only for k_nCompleted, which calls onAudioRecordingFinished,
	 * and for k_nError.
	 */
	void addAudioRecordingCompleted() {
		MyAsyncActionEvent ae = new MyAsyncActionEvent();
		ae.kind = MyAsyncActionEvent.EventKind.k_nAudioRecording;
		ae.status = MyAsyncActionEvent.EventStatus.k_nCompleted;
		add(ae);
	}

	/**
	 * NFC push events are dispatched only with status k_nCompleted.
	 */
	void addNfcPushCompleted() {
		MyAsyncActionEvent ae = new MyAsyncActionEvent();
		ae.kind = MyAsyncActionEvent.EventKind.k_nNFCPushCompleted;
		ae.status = MyAsyncActionEvent.EventStatus.k_nCompleted;
		add(ae);
	}

	void addTextToSpeechCompleted() {
		MyAsyncActionEvent ae = new MyAsyncActionEvent();
		ae.kind = MyAsyncActionEvent.EventKind.k_nTextToSpeech;
		ae.status = MyAsyncActionEvent.EventStatus.k_nCompleted;
		add(ae);
	}

	/**
	 * Text-to-speech events carry no payload except the message of the error variant.
	 */
	void addTextToSpeechStarted() {
		MyAsyncActionEvent ae = new MyAsyncActionEvent();
		ae.kind = MyAsyncActionEvent.EventKind.k_nTextToSpeech;
		ae.status = MyAsyncActionEvent.EventStatus.k_nStarted;
		add(ae);
	}

	/**
	 * The progress value travels in count and is handed to onSliderMoved.
	 */
	void addSeekBarProgress(int progress) {
		MyAsyncActionEvent ae = new MyAsyncActionEvent();
		ae.kind = MyAsyncActionEvent.EventKind.k_nAction;
		ae.status = MyAsyncActionEvent.EventStatus.k_nDesignControlSeekBar_UpdateProgress;
		ae.count = progress;
		add(ae);
	}

	/**
	 * The audio index travels in index, as it does for the other audio events.
	 */
	void addAudioStarted(int index) {
		MyAsyncActionEvent ae = new MyAsyncActionEvent();
		ae.kind = MyAsyncActionEvent.EventKind.k_nAudio;
		ae.status = MyAsyncActionEvent.EventStatus.k_nStarted;
		ae.index = index;
		add(ae);
	}

	void addDateClick() {
		MyAsyncActionEvent ae = new MyAsyncActionEvent();
		ae.kind = MyAsyncActionEvent.EventKind.k_nAction;
		ae.status = MyAsyncActionEvent.EventStatus.k_nDesignControlDate_OnClick;
		add(ae);
	}

	/**
	 * isBlocking is forwarded to activity.onBackButton.
	 */
	void addBackPressed(boolean isBlocking) {
		MyAsyncActionEvent ae = new MyAsyncActionEvent();
		ae.kind = MyAsyncActionEvent.EventKind.k_nAction;
		ae.status = MyAsyncActionEvent.EventStatus.k_nBackButton_Pressed;
		ae.isBlocking = isBlocking;
		add(ae);
	}

	void addAudioCompleted(int index) {
		MyAsyncActionEvent ae = new MyAsyncActionEvent();
		ae.kind = MyAsyncActionEvent.EventKind.k_nAudio;
		ae.status = MyAsyncActionEvent.EventStatus.k_nCompleted;
		ae.index = index;
		add(ae);
	}

	/**
	 * Both index and msg reach onAudioError; the started and completed events carry the index
	 * alone.
	 */
	void addAudioError(int index, final String msg) {
		MyAsyncActionEvent ae = new MyAsyncActionEvent();
		ae.kind = MyAsyncActionEvent.EventKind.k_nAudio;
		ae.status = MyAsyncActionEvent.EventStatus.k_nError;
		ae.index = index;
		ae.message = msg;
		add(ae);
	}

	void addTextToSpeechError(final String msg) {
		MyAsyncActionEvent ae = new MyAsyncActionEvent();
		ae.kind = MyAsyncActionEvent.EventKind.k_nTextToSpeech;
		ae.status = MyAsyncActionEvent.EventStatus.k_nError;
		ae.message = msg;
		add(ae);
	}

	/**
	 * The event's timestamp travels in timestamp. processNext resolves it to an item id before
	 * dispatching.
	 */
	void addVideoStarted(long timestamp) {
		MyAsyncActionEvent ae = new MyAsyncActionEvent();
		ae.kind = MyAsyncActionEvent.EventKind.k_nVideo;
		ae.status = MyAsyncActionEvent.EventStatus.k_nStarted;
		ae.timestamp = timestamp;
		add(ae);
	}

	void addAudioRecordingError(final String msg) {
		MyAsyncActionEvent ae = new MyAsyncActionEvent();
		ae.kind = MyAsyncActionEvent.EventKind.k_nAudioRecording;
		ae.status = MyAsyncActionEvent.EventStatus.k_nError;
		ae.message = msg;
		add(ae);
	}

	/**
	 * As with addVideoStarted, timestamp is the lookup key that processNext turns into an item id
	 * and then clears.
	 */
	void addVideoCompleted(long timestamp) {
		MyAsyncActionEvent ae = new MyAsyncActionEvent();
		ae.kind = MyAsyncActionEvent.EventKind.k_nVideo;
		ae.status = MyAsyncActionEvent.EventStatus.k_nCompleted;
		ae.timestamp = timestamp;
		add(ae);
	}

	void addVideoError(long timestamp, final String msg) {
		MyAsyncActionEvent ae = new MyAsyncActionEvent();
		ae.kind = MyAsyncActionEvent.EventKind.k_nVideo;
		ae.status = MyAsyncActionEvent.EventStatus.k_nError;
		ae.timestamp = timestamp;
		ae.message = msg;
		add(ae);
	}

	/**
	 * The message object is stored as is and writes itself into the API through writeToCoreApi
	 * when it is processed.
	 */
	void addNfcMessageReceived(MobileTogetherNfcMessage nfcMessage) {
		MyAsyncActionEvent ae = new MyAsyncActionEvent();
		ae.kind = MyAsyncActionEvent.EventKind.k_nNFCMessageReceived;
		ae.status = MyAsyncActionEvent.EventStatus.k_nCompleted;
		ae.nfcMessage = nfcMessage;
		add(ae);
	}

	/**
	 * parameters may be null; processNext then skips setPushNotifications but still calls
	 * onPushNotification.
	 */
	void addPushNotification(HashMap<String, String> parameters) {
		MyAsyncActionEvent ae = new MyAsyncActionEvent();
		ae.kind = MyAsyncActionEvent.EventKind.k_nPushNotification;
		ae.status = MyAsyncActionEvent.EventStatus.k_nCompleted;
		ae.parameters = parameters;
		add(ae);
	}

	/**
	 * @return true if something done
	 */
	boolean processNext(MobileTogetherWorkingActivity activity) {
		// remove(0) shifts the rest of the list down, which keeps first-in, first-out order. On an
		// empty queue it throws IndexOutOfBoundsException, so callers must check isEmpty first.
		MyAsyncActionEvent ae = remove(0); // remove first item from list

		// This is checked right after removal, so the delay is reset as soon as the event being
		// taken is the last one, before that event is handled.
		if (isEmpty()) {
			pollDelayMs = 1000L;
		}

		switch(ae.kind) {
			case k_nAction: {
				// This is fetched for every action, including refresh, submit and back, which
				// ignore it. The value is both the id passed to handlers and the key into
				// viewsById.
				final long itemIdAndType = activity.GetApi().loadInstanceDataInfo(1);
				switch(ae.status) {
					case k_nRefreshButton_Pressed:
						activity.onRefreshButton(); break;
					case k_nSubmitButton_Pressed:
						activity.onSubmitButton(); break;
					case k_nBackButton_Pressed: {
						activity.onBackButton(ae.isBlocking);
					} break;
					case k_nDesignControlSeekBar_UpdateProgress: {
						activity.onSliderMoved(itemIdAndType, activity.viewsById.get(itemIdAndType), ae.count);
					} break;
					case k_nDesignControlDate_OnClick:
						activity.onDateClicked(activity.viewsById.get(itemIdAndType));
						break;
					case k_nDesignControlTime_OnClick:
						activity.onTimeClicked(activity.viewsById.get(itemIdAndType));
						break;
					case k_nDesignControlCheckBox_OnClick:
						activity.onCheckBoxClicked(itemIdAndType, activity.viewsById.get(itemIdAndType));
						break;
					case k_nDesignControlRadioButton_OnClick:
						activity.onRadioButtonClicked(itemIdAndType, activity.viewsById.get(itemIdAndType));
						break;
					case k_nDesignControlSwitch_OnClick:
						activity.onToggleClicked(itemIdAndType, activity.viewsById.get(itemIdAndType));
						break;
					case k_nDesignControl_OnClick:
						activity.onControlClicked(itemIdAndType, ae.wasHandled);
						break;
				}
			}
			break;
			case k_nAudio: {
				switch (ae.status) {
					case k_nStarted: {
						// Each API callback in these branches returns a long[] that goes straight
						// to activity.loadItems; the audio callbacks are keyed by the queued
						// index.
						final long[] events = activity.GetApi().onAudioStarted(ae.index);
						activity.loadItems(events);
					} break;
					case k_nCompleted: {
						final long[] events = activity.GetApi().onAudioCompleted(ae.index);
						activity.loadItems(events);
					} break;
					case k_nError: {
						final long[] events = activity.GetApi().onAudioError(ae.index, ae.message);
						activity.loadItems(events);
					} break;
				}
			} break;
			// Text-to-speech has no per-item key, so its callbacks take no id.
			case k_nTextToSpeech: {
				switch(ae.status) {
					case k_nStarted: {
						final long[] events = activity.GetApi().onTextToSpeechStarted();
						activity.loadItems(events);
					} break;
					case k_nCompleted: {
						final long[] events = activity.GetApi().onTextToSpeechCompleted();
						activity.loadItems(events);
					} break;
					case k_nError: {
						final long[] events = activity.GetApi().onTextToSpeechError(ae.message);
						activity.loadItems(events);
					} break;
				}
			} break;
			case k_nAudioRecording: {
				switch(ae.status) {
					case k_nCompleted: {
						final long[] events = activity.GetApi().onAudioRecordingFinished();
						activity.loadItems(events);
					} break;
					case k_nError: {
						final long[] events = activity.GetApi().onAudioRecordingError(ae.message);
						activity.loadItems(events);
					} break;
				}
			} break;
			case k_nVideo: {
				// The id is read first and the mapping is then zeroed, so a timestamp resolves
				// once; a later event with the same timestamp finds 0 unless the id is stored
				// again.
				final long currentItemId = activity.GetApi().loadInstanceDataInfo(ae.timestamp);
				activity.GetApi().saveInstanceDataInfo(ae.timestamp, 0);
				// The event has already been removed from the queue, so returning false drops it
				// rather than retrying it.
				if (currentItemId == 0) return false; // no item found for this timestamp -> do not process this event.

				switch(ae.status) {
					case k_nStarted: {
						final long[] events = activity.GetApi().onVideoStarted(currentItemId);
						activity.loadItems(events);
					} break;
					case k_nCompleted: {
						final long[] events = activity.GetApi().onVideoCompleted(currentItemId);
						activity.loadItems(events);
					} break;
					case k_nError: {
						long[] events = activity.GetApi().onVideoError(currentItemId, ae.message);
						activity.loadItems(events);
					} break;
				}
			} break;
			case k_nNFCPushCompleted: {
				switch (ae.status) {
					case k_nCompleted: {
						final long[] events = activity.GetApi().onNfcPushMessageCompleted();
						activity.loadItems(events);
					} break;
				}
			} break;
			case k_nNFCMessageReceived: {
				switch (ae.status) {
					case k_nCompleted: {
						// The queued message writes its own content into the API and returns the
						// ids for loadItems.
						final long[] events = ae.nfcMessage.writeToCoreApi(activity.GetApi());
						activity.loadItems(events);
					} break;
				}
			} break;
			case k_nPushNotification: {
				switch (ae.status) {
					case k_nCompleted: {
						if (ae.parameters != null) {
							activity.GetApi().setPushNotifications(ae.parameters);
						}
						final long[] pushItems = activity.GetApi().onPushNotification();
						activity.loadItems(pushItems);
					} break;
				}
			} break;
		}

		// Every event that reaches this point returns true, including statuses that matched no
		// case, so only a failed video lookup reports false.
		return true;
	} // processNext
} // ActionEventQueue
