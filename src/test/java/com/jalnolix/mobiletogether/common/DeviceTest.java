/*
 * Drives the solution's device page through PhoneTest's command runner and checks what each phone
 * feature hands back: NFC tags, contacts and calendar behind permission prompts, a saved and
 * reopened file, camera and code scan, pickers and location. Each test first calls phonePage, then
 * checks the returned screen text or the printed lines collected in output.
 */
package com.jalnolix.mobiletogether.common;

import org.junit.Test;

import static org.junit.Assert.assertFalse;

/** What the phone gives the solution, from the "Your phone" page. */
public class DeviceTest extends PhoneTest
{
	/**
	 * Reaches the page from a fresh start by entering a name, starting, setting the slider to 8 on
	 * the second tab and opening the phone page; the name and the 8 reappear later in the written
	 * tag and the saved file.
	 */
	private String phonePage() throws Exception
	{
		return run("type \"Your name\" Alice", "tap Start", "tap \"Your day\"", "slide slider 8", "tap \"Your phone\"");
	}

	@Test
	public void tagsAreReadAndWrittenWhileNfcIsOn() throws Exception
	{
		phonePage();
		// With NFC off, the read gives a message with a settings choice; the Cancel that opens the
		// next step closes that dialog before NFC is switched back on.
		assertShows(run("nfc off", "tap \"Read a tag\""), "NFC is switched off.", "(Settings)");
		assertShows(run("button Cancel", "nfc on", "tap \"Read a tag\"", "tag text Hello from the tag"), "\"Hello from the tag\"", "\"Tag 04521A7C\"");
		assertShows(run("tap \"Write a tag\"", "tag uri http://old.example"), "\"written\"");
		// What was written to the tag never shows on screen, so it is checked in the printed
		// output; the uri the tag held before is not what gets written.
		assertShows(output.toString("UTF-8"), "tag written: SurveyMaker by Alice", "tag written: http://survey.example/s");
	}

	@Test
	public void contactsAndCalendarComeWithPermission() throws Exception
	{
		phonePage();
		// A denied permission leaves the contacts unread, so the same tap followed by allow must
		// then show them.
		assertFalse(run("tap \"Read contacts\"", "deny").contains("Anna Berg"));
		assertShows(run("tap \"Read contacts\"", "allow"), "Anna Berg (+43 660 1234567, +43 1 2345678, anna@example.org); Ben Cole");
		assertShows(run("tap \"Read the calendar\"", "allow"), "Personal: Team breakfast (Cafe Central, 2026-12-18T08:00)", "Work: Release review");
		assertFalse(phone.screen().contains("Planning"));
		assertShows(run("tap \"Add a follow-up\""), "\"Added Survey follow-up\"");
		assertShows(run("tap \"Read the calendar\""), "Personal: Survey follow-up (Online, 2026-12-21T10:00)");
	}

	@Test
	public void answersAreSavedToAFileAndOpenedAgain() throws Exception
	{
		phonePage();
		assertShows(run("tap \"Save your answers\""), "MobileTogetherOpenOrSaveFileActivity", "\"answers.txt\"");
		assertShows(run("button Save"), "SolutionFiles/answers.txt\"");
		assertShows(run("tap \"Open a file\""), "Item \"answers.txt\"");
		assertShows(run("tap answers.txt"), "\"Alice rated the day 8 of 10.\"");
	}

	@Test
	public void photoAndCodeComeFromTheOtherApps() throws Exception
	{
		phonePage();
		assertShows(run("tap \"Take a photo\""), " 320x240 \"Your photo\"");
		assertFalse(run("tap \"Scan a code\"").contains("survey.example/code"));
		assertShows(run("code QR_CODE https://survey.example/code", "tap \"Scan a code\""), "\"https://survey.example/code\"");
		assertShows(output.toString("UTF-8"), ">> other app: com.google.zxing.client.android.SCAN SCAN_FORMATS=QR_CODE,EAN_13");
	}

	@Test
	public void pickersAndLocationGiveTheirValues() throws Exception
	{
		phonePage();
		assertShows(run("tap \"Pick a day\"", "date 2026-12-24", "tap \"Pick a time\"", "time 18:30"), "\"2026-12-24\"", "\"18:30\"");
		assertShows(run("location off", "tap \"Where am I?\"", "allow"), "Location services are switched off.");
		assertShows(run("button Cancel", "location on", "tap \"Where am I?\"", "location 48.2082 16.3738"), "\"48.2082, 16.3738\"");
		assertShows(run("tap \"Stop locating\"", "location 47.0 15.0"), "\"48.2082, 16.3738\"");
	}
}
