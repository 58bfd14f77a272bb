/*
 * Checks the first screen and the stored settings after a plain start, and a start after a kill
 * whose notification extras must bring their body text onto the page.
 */
package com.jalnolix.mobiletogether.common;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The start from the launcher; the start from a notification's extras. */
public class StartTest extends PhoneTest
{
	@Test
	public void startWritesTheSettingsAndShowsTheFirstPage() throws Exception
	{
		assertShows(phone.screen(), "MobileTogetherWorkingActivity \"Welcome\"", "\"Welcome to SurveyMaker\"", "Edit", "hint=\"Your name\"", "Button", "\"Start\"");
		// Exactly one server is stored, with its address and first file path under index 0.
		assertEquals(1, settings().getInt("ServerCount", -1));
		assertEquals("server.example", settings().getString("Server_0_Address", null));
		assertEquals("/public/SurveyMaker", settings().getString("Server_0_File_0_Path", null));
		assertEquals(4, settings().getInt("LastStartedAppVersion", -1));
	}

	@Test
	public void notificationStartHandsItsDataToTheSolution() throws Exception
	{
		phone.kill();
		assertShows(run("notification mt_server=server.example mt_workflow=/public/SurveyMaker mt_body=Your_survey_is_waiting"),
				"\"Welcome\"", "\"Your_survey_is_waiting\"");
	}
}
