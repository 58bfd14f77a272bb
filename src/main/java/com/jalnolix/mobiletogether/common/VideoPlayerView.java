/*
 * A VideoView for one item that persists its playback state through the API's serialized external
 * info. saveState writes the path, the play-from and play-to positions, the playing and controller
 * flags, and the view size. loadState reads them back from the constructor and calls
 * setWasPlaying, which stops playback and restarts loading only if the video was playing. On
 * prepare, PlaybackListener seeks to seekPosition and starts or pauses according to resumePending
 * and wasPlaying. When a stop position is set, it schedules a ticker that stops playback and
 * reports the video finished once that position is reached. Until preparation the view measures to
 * the saved size or 400x200 and shows a loading text. setPaused(false) fetches the latest URL and
 * range from the API and restarts.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.jalnolix.mobiletogether.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

class VideoPlayerView extends VideoView {

	static final int NO_POSITION = -1;

	MobileTogetherWorkingActivity getActivity() {
		return (MobileTogetherWorkingActivity)getContext();
	}

	long itemId;

	/**
	 * Created in onPrepared when a stop position exists, and the ticker reschedules itself on it.
	 */
	Handler handler = null;
	String videoPath = null;
	/**
	 * seekPosition is where the next prepare seeks, and it is consumed there. stopPosition is the
	 * millisecond at which playback is cut off. NO_POSITION means none for either.
	 */
	int seekPosition = NO_POSITION, stopPosition = NO_POSITION;
	/**
	 * resumePending is set by saveState and setPaused(true). Together with wasPlaying it decides
	 * whether the next prepare starts or pauses, and both are cleared after that prepare.
	 */
	boolean resumePending = false, wasPlaying = false;
	int videoWidth = 0, videoHeight = 0;
	/**
	 * prepared switches measuring and focus to normal behavior, loading shows the loading text,
	 * and hasMedia records whether a media controller is attached.
	 */
	boolean prepared = false, loading = false, hasMedia = true;
	/**
	 * The placeholder size used before preparation comes from saved state or from fixed absolute
	 * layout params. A value of -1 means unknown.
	 */
	int savedWidth = -1, savedHeight = -1;
	Paint textPaint = new Paint();

	VideoPlayerView(Context context, long itemId) {
		super(context);
		this.itemId = itemId;
		textPaint.setColor(MobileTogetherActivityBase.s_m_LabelTextColor);
		textPaint.setTextSize(getActivity().getSpToPx(getActivity().getBaseTextSize()));
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAntiAlias(true);

		PlaybackListener listener = new PlaybackListener();
		setOnPreparedListener(listener);
		setOnCompletionListener(listener);
		setOnErrorListener(listener);

		loadState();
		if (hasMedia)
			setMediaController(new MediaController(context));
	}

	void loadState() {
		String path = getActivity().GetApi().getExternalInfoToSerialize(itemId, "Video_sPath");
		// The path is stored even when empty. An empty or missing path returns early, leaving
		// hasMedia true and starting nothing.
		videoPath = path;
		if (path == null || path.length() <= 0)
			return;

		String playFrom = getActivity().GetApi().getExternalInfoToSerialize(itemId, "Video_nPlayFrom");
		String playTo = getActivity().GetApi().getExternalInfoToSerialize(itemId, "Video_nPlayTo");
		String isPlaying = getActivity().GetApi().getExternalInfoToSerialize(itemId, "Video_isPlaying");
		String hasMedia = getActivity().GetApi().getExternalInfoToSerialize(itemId, "Video_hasMedia");
		String width = getActivity().GetApi().getExternalInfoToSerialize(itemId, "Video_width");
		String height = getActivity().GetApi().getExternalInfoToSerialize(itemId, "Video_height");
		// All positions and flags are set before setWasPlaying, because it may start playback, and
		// onPrepared reads them.
		boolean wasPlaying = Boolean.valueOf(isPlaying);
		this.hasMedia = Boolean.valueOf(hasMedia);
		this.seekPosition = Integer.valueOf(playFrom).intValue();
		this.stopPosition = Integer.valueOf(playTo).intValue();
		savedWidth = Integer.valueOf(width);
		savedHeight = Integer.valueOf(height);
		setWasPlaying(wasPlaying);
	}

	void saveState() {
		seekPosition = getCurrentPosition();
		// With resumePending set, the next prepare honors wasPlaying. A video still loading counts
		// as playing, so it resumes after restore.
		resumePending = true;
		wasPlaying = isVideoPlaying() || loading;
		getActivity().GetApi( ).setExternalInfoToSerialize( itemId, "Video_sPath", videoPath );
		getActivity().GetApi().setExternalInfoToSerialize(itemId, "Video_nPlayFrom", String.valueOf(seekPosition));
		getActivity().GetApi().setExternalInfoToSerialize(itemId, "Video_nPlayTo", String.valueOf(stopPosition));
		getActivity().GetApi().setExternalInfoToSerialize(itemId, "Video_isPlaying", String.valueOf(wasPlaying));
		getActivity().GetApi().setExternalInfoToSerialize(itemId, "Video_hasMedia", String.valueOf(hasMedia));
		// The current view size is saved so that a restored view measures the same before its
		// video is prepared.
		getActivity().GetApi().setExternalInfoToSerialize(itemId, "Video_width", String.valueOf(getWidth()));
		getActivity().GetApi().setExternalInfoToSerialize(itemId, "Video_height", String.valueOf(getHeight()));
	}

	boolean isVideoPlaying() {
		try {
			// isPlaying can throw IllegalStateException when the player is in a wrong state, and
			// that case counts as not playing.
			return isPlaying();
		} catch (IllegalStateException x) {
			x.printStackTrace();
			return false;
		}
	}

	class PlaybackListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

		/**
		 * A positive interval yields a runnable that, while playing with a stop set, reschedules
		 * itself for the remaining time. Example: stop 10000 and start 4000 fire after 6000ms. If
		 * the position is then 9950, it fires again after 50ms. A non-positive interval stops and
		 * reports immediately and returns null.
		 */
		Runnable createProgressTicker(long interval) {
			if (interval > 0) {
				return new Runnable() {
					@Override
					public void run() {
						if (isVideoPlaying() && stopPosition > 0) {
							long nextInterval = stopPosition - getCurrentPosition();
							Runnable ticker = createProgressTicker(nextInterval);
							if (ticker != null)
								handler.postDelayed(ticker, nextInterval);
						}
					}
				};
			}

			if (isVideoPlaying() && stopPosition > 0) {
				resetPlayback();
				getActivity().onVideoFinished(itemId);
			}
			return null;
		}

		@Override
		public void onCompletion(MediaPlayer media) {
			getActivity().onVideoFinished(itemId);
		}

		@Override
		public boolean onError(MediaPlayer player, int what, int extra) {
			// The loading flag is cleared so the loading text disappears on the redraw.
			player.reset();
			loading = false;
			invalidate();

			String message = getResourceString(R.string.error_onstartingvideo).replace("{file}", videoPath);
			// The detailed cause is in extra, and it selects which explanation is appended to the
			// message.
			switch (extra) {
			case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
				message += getResourceString(R.string.media_error_timed_out);
				break;
			case MediaPlayer.MEDIA_ERROR_IO:
				message += getResourceString(R.string.media_error_io);
				break;
			case MediaPlayer.MEDIA_ERROR_MALFORMED:
				message += getResourceString(R.string.media_error_malformed);
				break;
			case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
				message += getResourceString(R.string.media_error_unsupported);
				break;
			default:
				// probe the data source to obtain a more detailed error message
				try {
					// A throwaway player is given the same data source only to capture the
					// exception text, and it is released afterwards.
					player = new MediaPlayer();
					player.setDataSource(videoPath);
				} catch (IllegalArgumentException x) {
					if (x.getLocalizedMessage() != null)
						message += "\n" + x.getLocalizedMessage();
				} catch (SecurityException x) {
					if (x.getLocalizedMessage() != null)
						message += "\n" + x.getLocalizedMessage();
				} catch (IllegalStateException x) {
					if (x.getLocalizedMessage() != null)
						message += "\n" + x.getLocalizedMessage();
				} catch (IOException x) {
					if (x.getLocalizedMessage() != null)
						message += "\n" + x.getLocalizedMessage();
				}
				player.release(); // the probe
				break;
			}

			setVideoURI(null);
			stopPlayback();
			getActivity().onVideoError(itemId, message);
			// Returning true marks the error as handled, so the completion listener is not called
			// for it.
			return true;
		}

		@Override
		public void onPrepared(MediaPlayer media) {
			prepared = true;
			loading = false;
			videoWidth = media.getVideoWidth();
			videoHeight = media.getVideoHeight();
			int start = seekPosition;
			// The seek position is consumed so a later prepare does not seek again.
			seekPosition = NO_POSITION;
			if (start >= 0)
				seekTo(start);
			boolean notify = true;
			// A fresh start, or a resume of a video that was playing, starts playback. Otherwise
			// the video stays paused and onVideoStarted is not sent.
			if (!resumePending || wasPlaying) {
				start();
			} else {
				pause();
				notify = false;
			}
			// Now that the real video size replaces the placeholder, the enclosing table is
			// remeasured, or the view itself is laid out again when there is none.
			OnDemandTableLayout group = MobileTogetherWorkingActivity.findTableOf(VideoPlayerView.this);
			if (group != null)
				group.remeasure();
			else requestLayout();
			invalidate();
			resumePending = false;
			wasPlaying = false;
			if (stopPosition >= 0) {
				// Example: stop 10000 with start 4000 gives 6000. Without a seek, the current
				// position is used. A result of 0 or less is handled at once by
				// createProgressTicker.
				long interval = stopPosition - (start < 0 ? getCurrentPosition() : start);
				Runnable ticker = createProgressTicker(interval);
				if (ticker != null) {
					handler = new Handler();
					handler.postDelayed(ticker, interval);
				}
			}

			if (notify) {
				// Posted so that onVideoStarted runs after this callback has returned.
				post(new Runnable() {
					@Override
					public void run() {
						getActivity().onVideoStarted( itemId );
					}
				});
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (prepared) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			// Nothing saved gives 400x200, and saved sizes of 0 are raised to 1, so the size is
			// never below 1x1.
			setMeasuredDimension(
					Math.max(1, savedWidth == -1 ? 400 : savedWidth),
					Math.max(1, savedHeight == -1 ? 200 : savedHeight));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The surface holder follows the view's layout size whenever that changes, and always
		// before preparation.
		if (changed || !prepared)
			getHolder().setSizeFromLayout();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (loading)
			canvas.drawText(getActivity().getString(R.string.mobcore_LoadingVideo), canvas.getWidth() / 2, canvas.getHeight() / 2, textPaint);
	}

	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		if(!prepared)
			return false;
		return super.requestFocus(direction, previouslyFocusedRect);
	}

	void startPlayback() {
		// Files under the device directory are made readable for all users, not only the owner.
		if (videoPath != null && videoPath.startsWith(MobileTogetherActivityBase.GetDeviceDirectoryBase())) {
			File file = new File(videoPath);
			if (file.exists())
				file.setReadable(true, false);
		}

		// A null path becomes an empty string.
		if (videoPath == null)
			videoPath = "";

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			HashMap< String, String > headers = null;
			Uri uri = Uri.parse(videoPath);
			// User info in the URI is sent as a Basic Authorization header, base64 of the
			// user:password part. The headers overload is used only from API 21.
			if (uri.getUserInfo() != null) {
				String basicAuth = "Basic " + Base64.encodeToString(uri.getUserInfo().getBytes(), Base64.NO_WRAP);
				headers = new HashMap<String, String>();
				headers.put("Authorization", basicAuth);
			}
			// loading is set only when onPrepared will actually start playback, using the same
			// condition.
			if (!resumePending || wasPlaying)
				loading = true;
			setVideoURI(uri, headers);
		} else {
			if (!resumePending || wasPlaying)
				loading = true;
			setVideoPath(videoPath);
		}
		start();
	}

	void resetPlayback() {
		// This clears the range, so a pending ticker finds stopPosition not positive and does
		// nothing when it fires.
		super.stopPlayback();
		handler = null;
		seekPosition = NO_POSITION;
		stopPosition = NO_POSITION;
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
		if (params != null && params instanceof AbsoluteLayout.LayoutParams) {
			AbsoluteLayout.LayoutParams layout = (AbsoluteLayout.LayoutParams)params;
			// Only explicit pixel sizes, not WRAP_CONTENT or MATCH_PARENT, are remembered as the
			// placeholder size.
			if (layout.width != AbsoluteLayout.LayoutParams.WRAP_CONTENT
					&& layout.height != AbsoluteLayout.LayoutParams.WRAP_CONTENT
					&& layout.width != AbsoluteLayout.LayoutParams.MATCH_PARENT
					&& layout.height != AbsoluteLayout.LayoutParams.MATCH_PARENT) {
				savedWidth = layout.width;
				savedHeight = layout.height;
			}
		}
	}

	@Override
	public void setMediaController(MediaController controller) {
		super.setMediaController(controller);
		// saveState persists this flag, and the constructor attaches a controller only when the
		// restored flag is true.
		hasMedia = (controller != null);
	}

	String getResourceString(int resId) {
		return MobileTogetherActivityBase.getResourceString(resId);
	}

	void setWasPlaying(boolean wasPlaying) {
		this.wasPlaying = wasPlaying;
		// This always stops playback, and it restarts loading only when wasPlaying is true.
		this.setPaused(true);
	}

	int scheduledIndex = -1;
	
	void setItemId(long itemId)
	{
		this.itemId = itemId;
		scheduledIndex = -1;
	}

	void setPaused(boolean paused) {
		// false stops playback, loads the latest URL (falling back to the cache URL) and the play
		// range from the API, and always starts. true stops playback and restarts only if
		// wasPlaying.
		resumePending = paused;
		if (!paused) {
			resetPlayback(); // implicit stopPlayback
			videoPath = getActivity().GetApi().getLastVideoUrl();
			if (videoPath == null)
				videoPath = getActivity().GetApi().getLastVideoCacheUrl();
			seekPosition = getActivity().GetApi().getLastVideoPlayFrom();
			stopPosition = getActivity().GetApi().getLastVideoPlayTo();
		} else stopPlayback();
		if (!resumePending || wasPlaying) {
			startPlayback();			
		}
	}

	void seekToPosition(int position) {
		seekTo(position);
		// A manual seek cancels the play range, so any pending ticker ends when it next fires.
		handler = null;
		seekPosition = NO_POSITION;
		stopPosition = NO_POSITION;
	}
}
