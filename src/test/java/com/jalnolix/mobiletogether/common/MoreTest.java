/*
 * Drives the page reached by more(), and the menu: push messages, hand-offs to other apps,
 * downloads, helper callbacks, and the About and intermediate-build menus. Hand-offs and
 * notifications are checked as printed lines read back by printed(); files are checked on disk.
 */
package com.jalnolix.mobiletogether.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages, other apps, downloads and helpers from the "Share and more" page, and the menu. */
public class MoreTest extends PhoneTest
{
	private String more() throws Exception
	{
		return run("type \"Your name\" Alice", "tap Start", "tap \"Your day\"", "slide slider 8", "tap \"Share and more\"");
	}

	private String printed() throws Exception
	{
		// The output keeps growing during a test, so a check here sees every line printed since
		// the test began.
		return output.toString("UTF-8");
	}

	@Test
	public void pushMessagesReachTheSolutionOrTheNotificationArea() throws Exception
	{
		more();
		// While the solution is on screen, a push reaches it directly as a message.
		assertShows(run("push mt_server=server.example mt_workflow=/public/SurveyMaker mt_body=\"Thanks for taking part\""), "\"Message: Thanks for taking part\"");
		// After home, a push with a title, a button and big text goes to the notification area
		// instead; the button tap below then opens its message.
		run("home", "push mt_server=server.example mt_workflow=/public/SurveyMaker mt_title=SurveyMaker mt_body=\"A new survey is ready\" mt_btn_text_1=Later mt_big_text=\"Take five minutes.\"");
		assertShows(printed(), "notification: SurveyMaker / A new survey is ready / Take five minutes. (Later)");
		assertShows(run("notification tap Later"), "\"Message: A new survey is ready\"");
		run("token tok-123");
		// The token is written to push-tokens.txt in the folder PhoneTest puts in
		// surveymaker.store.
		assertShows(new String(Files.readAllBytes(Paths.get(System.getProperty("surveymaker.store"), "push-tokens.txt")), StandardCharsets.UTF_8), "token=tok-123");
		// notifications with different tags open with their own message
		run("home", "push mt_server=server.example mt_workflow=/public/SurveyMaker mt_tag=news mt_body=First", "push mt_server=server.example mt_workflow=/public/SurveyMaker mt_tag=tips mt_body=Second");
		// Each notification's text must equal the mt_body extra of its own content intent, so the
		// two pushes with different tags must not end up sharing one intent.
		for (Notification shown : shadowOf((NotificationManager)RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			assertEquals(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString(), shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("mt_body"));
	}

	@Test
	public void callTextMailShareAndBrowserGoToTheOtherApps() throws Exception
	{
		// The answers file is saved first because the mail step attaches it, and more() does not
		// save it.
		run("type \"Your name\" Alice", "tap Start", "tap \"Your day\"", "slide slider 8", "tap \"Your phone\"", "tap \"Save your answers\"", "button Save", "back", "tap \"Share and more\"");
		run("tap \"Call us\"", "tap \"Text us\"", "tap \"Mail your answers\"", "tap \"Share your day\"", "tap \"Open the website\"");
		// Each hand-off is printed as action, data and extras; the numbers are URL-encoded, with +
		// as %2B and spaces as %20.
		assertShows(printed(), ">> other app: android.intent.action.DIAL tel:%2B43%201%202345678",
				">> other app: android.intent.action.SENDTO smsto:%2B43%20660%201234567 sms_body=My day was a 8 of 10.",
				">> other app: android.intent.action.SEND type=message/rfc822 BCC=[archive@example.org] CC=[anna@example.org] EMAIL=[survey@example.org] "
						+ "STREAM=content://com.jalnolix.surveymaker.fileprovider/files/Temp/Attachments/answers.txt SUBJECT=My answers TEXT=Alice rated the day 8 of 10.",
				"android.intent.action.CHOOSER INTENT=[android.intent.action.SEND type=text/plain TEXT=My day: 8 of 10] TITLE=Share your day",
				">> other app: android.intent.action.VIEW http://survey.example/");
	}

	@Test
	public void filesAreDownloadedCopiedOrReportedAndACancelledOneIsRemoved() throws Exception
	{
		more();
		assertShows(run("tap \"Download the guide\""), "SolutionFiles/guide.txt\"");
		File guide = new File(MobileTogetherActivity.getDeviceDirectory(0), "guide.txt");
		assertShows(new String(Files.readAllBytes(guide.toPath()), StandardCharsets.UTF_8), "SurveyMaker guide");
		assertShows(run("tap \"Copy the guide\""), "SolutionFiles/guide-copy.txt\"");
		assertShows(run("tap \"Download the guide again\""), "SolutionFiles/guide-again.txt\"");
		// A missing file gives an error dialog with the URL and status 404; the port changes from
		// run to run, so the check is split around it.
		assertShows(run("tap \"Download the old guide\""), "Error downloading http://127.0.0.1:", "/files/old-guide.txt. Error 404");
		run("button OK", "tap \"Download the export\"");
		// Going back during the slow download cancels it, and the check below requires that no
		// partial file is left.
		assertShows(run("back"), "Download of http://127.0.0.1:", "/files/slow/160 was cancelled.");
		assertFalse(new File(MobileTogetherActivity.getDeviceDirectory(0), "export.txt").exists());
	}

	@Test
	public void helperCallbacksWorkOutTheValues() throws Exception
	{
		more();
		// One tap runs every helper; the UUID differs on each run, so it is matched by a pattern
		// below.
		String screen = run("tap \"Work it out\"");
		assertShows(screen, "\"SHA-256 3BC51062973C458D5A6F2D8D64A023246354AD7E064B1E4E009EC8A0699A3043\"", "\"Hex 416C696365 back Alice\"",
				"Downloads /", "/Download\"", "\"About: About, labels #", " 160x80 \"Recoloured logo\"", " 80x160 \"Turned logo\"");
		assertTrue(screen.matches("(?s).*UUID [0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}.*"));
		Object[] recoloured = (Object[])MobileTogetherActivity.getChangedColorImage("not an image".getBytes(StandardCharsets.UTF_8), new int[] { 0, 0, 0 }, new int[] { 255, 255, 255 }, 100);
		assertNotNull(recoloured[0]);
	}

	@Test
	public void aboutAndWhatAnIntermediateBuildOffers() throws Exception
	{
		assertShows(run("menu About"), "-- dialog \"About SurveyMaker\"", "\"SurveyMaker version 4\"");
		// The statistics item only appears in an intermediate build, which the property switches
		// on at the restart below.
		assertFalse(phone.screen().contains("Dump statistics"));
		System.setProperty("surveymaker.intermediate", "true");
		try
		{
			phone.restart();
			assertShows(run("menu \"Dump statistics\""), "-- dialog \"ExecutionDump\"", "GET /solution: 1 x");
			run("button OK", "crash Something went wrong");
			assertShows(printed(), ">> other app: android.intent.action.SEND type=message/rfc822 EMAIL=[crash-reports@mail.example] SUBJECT=MobileTogether crash");
		}
		finally
		{
			// Cleared in finally so the property cannot leak into later tests in the same JVM.
			System.clearProperty("surveymaker.intermediate");
		}
	}
}
