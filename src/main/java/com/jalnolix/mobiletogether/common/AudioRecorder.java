/*
 * Configures this MediaRecorder from the recording settings exposed by the active working
 * activity's API, starts capture and reports failures to the user. startRecording reads the target
 * path, format, limits, codec, sampling rate and bit rate in the order the platform recorder
 * expects. It then installs error and info listeners before prepare and start. Each failure path,
 * and reaching a size or duration limit, releases the activity's recorder through
 * clearWorkingState before anything else happens.
 */
package com.jalnolix.mobiletogether.common;

import android.media.MediaRecorder;

import com.jalnolix.mobiletogether.R;

import java.io.IOException;

@SuppressWarnings("JniMissingFunction")
class AudioRecorder extends MediaRecorder {
	/**
	 * Codes the API returns for the audio encoder, mapped one to one onto
	 * MediaRecorder.AudioEncoder constants in startRecording; 3, for example, selects AAC.
	 */
	static final int AUDIO_ENCODER_DEFAULT = 0;
	static final int AUDIO_ENCODER_AMR_NB = 1;
	static final int AUDIO_ENCODER_AMR_WB = 2;
	static final int AUDIO_ENCODER_AAC = 3;
	static final int AUDIO_ENCODER_HE_AAC = 4;
	static final int AUDIO_ENCODER_AAC_ELD = 5;
	
	/**
	 * Codes the API returns for the container format, mapped onto MediaRecorder.OutputFormat
	 * constants; 2, for example, selects MPEG_4.
	 */
	static final int OUTPUT_FORMAT_DEFAULT = 0;
	static final int OUTPUT_FORMAT_THREE_GPP = 1;
	static final int OUTPUT_FORMAT_MPEG_4 = 2;
	static final int OUTPUT_FORMAT_AMR_NB = 3;
	static final int OUTPUT_FORMAT_AMR_WB = 4;
	static final int OUTPUT_FORMAT_AAC_ADTS = 5;
	
	/**
	 * Releases the recorder held by the working activity; called on each error path and when a
	 * size or duration limit is reached.
	 */
	static void clearWorkingState()
	{
		MobileTogetherWorkingActivity.releaseMediaRecorder();
	}

	/**
	 * Looks up the active activity on every call instead of caching it, so each step and each
	 * listener uses whichever instance is current.
	 */
	MobileTogetherWorkingActivity getWorkingActivity()
	{
		return MobileTogetherWorkingActivity.getActiveInstance();
	}

	@SuppressWarnings("UnusedAssignment")
	void startRecording()
	{
		String filepath = null;
		try
		{
			filepath = getWorkingActivity().GetApi().getLastAudioRecordingUrl();
			// A null or empty path stops before any recorder setup, and the error text gets an
			// empty file name.
			if (filepath == null || filepath.isEmpty())
			{
				clearWorkingState();
				final String msg = MobileTogetherActivityBase.getResourceString(R.string.error_onstartingaudiorecording).replace("{file}", "");
				getWorkingActivity().showErrorMessage(msg);
				return;
			}

			// The audio source is set before the output format, which in turn precedes the output
			// file, encoder and prepare calls, as the platform recorder requires.
			setAudioSource(AudioSource.MIC);

			// Values outside the known range leave the output format unset
			switch (getWorkingActivity().GetApi().getLastAudioRecordingFormatAndroid())
			{
			case OUTPUT_FORMAT_DEFAULT:
				setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
				break;
			case OUTPUT_FORMAT_THREE_GPP:
				setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				break;
			case OUTPUT_FORMAT_MPEG_4:
				setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				break;
			case OUTPUT_FORMAT_AMR_NB:
				setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				break;
			case OUTPUT_FORMAT_AMR_WB:
				setOutputFormat(MediaRecorder.OutputFormat.AMR_WB);
				break;
			case OUTPUT_FORMAT_AAC_ADTS:
				setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
				break;
			}

			// Negative limits skip the setter and keep the recorder's default; the duration is
			// narrowed to int, so values above Integer.MAX_VALUE wrap.
			final long size = getWorkingActivity().GetApi().getLastAudioRecordingMaxFileSize();
			if (size >= 0)
				setMaxFileSize(size);
			final long duration = getWorkingActivity().GetApi().getLastAudioRecordingMaxDuration();
			if (duration >= 0)
				setMaxDuration((int)duration);

			setOutputFile(filepath);

			// Values outside the known range leave the audio encoder unset
			switch (getWorkingActivity().GetApi().getLastAudioRecordingCodecAndroid())
			{
			case AUDIO_ENCODER_DEFAULT:
				setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
				break;
			case AUDIO_ENCODER_AMR_NB:
				setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				break;
			case AUDIO_ENCODER_AMR_WB:
				setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
				break;
			case AUDIO_ENCODER_AAC:
				setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				break;
			case AUDIO_ENCODER_HE_AAC:
				setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
				break;
			case AUDIO_ENCODER_AAC_ELD:
				setAudioEncoder(MediaRecorder.AudioEncoder.AAC_ELD);
				break;
			}

			final long sampling_rate = getWorkingActivity().GetApi().getLastAudioRecordingSamplingRate();
			if (sampling_rate >= 0)
				setAudioSamplingRate((int)sampling_rate);
			// Unlike the sampling rate, a bit rate of zero is skipped as well.
			final long enc_bit_rate = getWorkingActivity().GetApi().getLastAudioRecordingEncodingBitRate();
			if (enc_bit_rate > 0)
				setAudioEncodingBitRate((int)enc_bit_rate);

			setOnErrorListener
				(
					new OnErrorListener()
					{
						@Override
						public void onError(MediaRecorder mr, int what, int extra)
						{
							// Any reported error releases the recorder first; only a dead media
							// server gets its own message.
							clearWorkingState();
							String s;
							if (what == MediaRecorder.MEDIA_ERROR_SERVER_DIED)
								s = "Media server died";
							else
								s = "Unspecified media recorder error";

							getWorkingActivity().showErrorMessage(s);
				        }
					}
				);

			setOnInfoListener
				(
					new OnInfoListener()
					{
						@Override
						public void onInfo(MediaRecorder mr, int what, int extra) {
							// Other info codes are ignored; reaching either limit ends the
							// recording and the design controls are refreshed to reflect it.
							if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ||
									what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
								clearWorkingState();
								getWorkingActivity().refreshDesignControls();
							}
						}
					}
				);

			// prepare must complete before start; an exception from either lands in the handlers
			// below.
			prepare();
			start();
		}
		catch (IllegalStateException ise)
		{
			clearWorkingState();
			String s = MobileTogetherActivityBase.getResourceString(R.string.error_onstartingaudiorecording).replace("{file}", filepath);
			if (ise.getLocalizedMessage() != null)
				s += "\n" + ise.getLocalizedMessage();

			getWorkingActivity().showErrorMessage(s);
		}
		catch (IOException ioe)
		{
			clearWorkingState();
			// IOException, raised by prepare, shows only the file name, without the exception
			// text.
			String s = MobileTogetherActivityBase.getResourceString(R.string.error_onstartingaudiorecording).replace("{file}", filepath);
			getWorkingActivity().showErrorMessage(s);
		}
		catch (IllegalArgumentException iae)
		{
			clearWorkingState();
			String s = MobileTogetherActivityBase.getResourceString(R.string.error_onstartingaudiorecording).replace("{file}", filepath);
			if (iae.getLocalizedMessage() != null)
				s += "\n" + iae.getLocalizedMessage();

			getWorkingActivity().showErrorMessage(s);
		}
		catch (Exception e)
		{
			clearWorkingState();
			String s = MobileTogetherActivityBase.getResourceString(R.string.error_onstartingaudiorecording).replace("{file}", filepath);
			if (e.getLocalizedMessage() != null)
				s += "\n" + e.getLocalizedMessage();

			getWorkingActivity().showErrorMessage(s);
		}
	}

	/**
	 * Swallows IllegalStateException, so calling stop on a recorder that is not recording has no
	 * visible effect.
	 */
	@Override
	public void stop()
	{
		try
		{
			super.stop(); // may throw IllegalStateException
		}
		catch (IllegalStateException e)
		{
			// ignored
		}
	}
}
