/*
 * Drives the media page, reached by media(), and checks the full-screen image viewer, audio
 * recording and playback, text to speech and video. Besides screen text, it reads the recorder
 * from a static field of MobileTogetherWorkingActivity through its Robolectric shadow, and reads
 * the spoken text from the printed output.
 */
package com.jalnolix.mobiletogether.common;

import android.media.MediaRecorder;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Full-screen image, audio, text to speech and video from the Media page. */
public class MediaTest extends PhoneTest
{
	private String media() throws Exception
	{
		return run("type \"Your name\" Alice", "tap Start", "tap \"Your day\"", "tap Media");
	}

	@Test
	public void fullScreenImageZoomsAndPans() throws Exception
	{
		media();
		assertShows(run("tap 2"), "MobileTogetherFullScreenImageActivity", "Image @imageView1 5000x400 zoom 1.0 at -2140,");
		// Takes the view itself so the zoom can be read as a number rather than from screen text.
		TouchImageView image = Phone.views(phone.activity().getWindow().getDecorView(), TouchImageView.class).get(0);
		run("pinch 2");
		assertTrue(image.getZoom() > 1.1f);
		String zoomed = phone.screen();
		// A drag on the zoomed image must change the screen, so a pan that moves nothing fails
		// here.
		assertTrue(!run("drag -300 0").equals(zoomed));
		assertShows(run("back"), "MobileTogetherWorkingActivity \"Media\"");
	}

	@Test
	public void recordingTakesTheEnginesSettingsAndTheTunePlaysOrFails() throws Exception
	{
		media();
		assertShows(run("tap \"Record your answer\""), "the phone asks: allow SurveyMaker to use RECORD_AUDIO?");
		run("allow");
		// The recorder only exists once recording is allowed; its rate, bit rate, duration and
		// format must match what the solution asked for.
		MediaRecorder recorder = ReflectionHelpers.getStaticField(MobileTogetherWorkingActivity.class, "s_m_oAudioRecorder");
		assertEquals(8000, shadowOf(recorder).getAudioSamplingRate());
		assertEquals(12200, shadowOf(recorder).getAudioEncodingBitRate());
		assertEquals(30000, shadowOf(recorder).getMaxDuration());
		assertEquals(MediaRecorder.OutputFormat.THREE_GPP, shadowOf(recorder).getOutputFormat());
		assertShows(run("tap \"Stop recording\""), "\"Recorded ", "SolutionFiles/answer.3gp\"");
		assertShows(run("tap \"Play the tune\""), "\"The tune plays\"");
		assertShows(run("wait 2"), "\"The tune has ended\"");
		// With the server stopped, the next play fails with the audio error text.
		assertShows(run("server stop", "tap \"Play the tune\""), "\"No tune: Audio error 1\"");
	}

	@Test
	public void questionIsReadAloud() throws Exception
	{
		media();
		assertShows(run("tap \"Read the question\""), "\"Spoken\"");
		assertShows(output.toString("UTF-8"), "speaks: How was your day, Alice?");
	}

	@Test
	public void recordedVideoPlaysToItsEnd() throws Exception
	{
		media();
		// Before any video is recorded there is nothing to play, so the first tap gives the error
		// text.
		assertShows(run("tap \"Play the video\""), "\"No video: Cannot play video");
		assertShows(run("tap \"Record a video\""), "SolutionFiles/video_");
		assertShows(run("tap \"Play the video\""), "playing", "\"The video plays\"");
		assertShows(run("wait 3"), "\"The video has ended\"");
	}
}
