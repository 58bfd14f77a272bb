package com.jalnolix.mobiletogether.common;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 1: the start from the launcher. */
public class StartTest extends PhoneTest
{
	@Test
	public void startWritesTheSettingsAndShowsTheFirstPage() throws Exception
	{
		assertShows(phone.screen(), "MobileTogetherWorkingActivity \"Welcome\"", "\"Welcome to SurveyMaker\"", "Edit", "hint=\"Your name\"", "Button", "\"Start\"");
		assertEquals(1, settings().getInt("ServerCount", -1));
		assertEquals("server.example", settings().getString("Server_0_Address", null));
		assertEquals("/public/SurveyMaker", settings().getString("Server_0_File_0_Path", null));
		assertEquals(4, settings().getInt("LastStartedAppVersion", -1));
	}
}
