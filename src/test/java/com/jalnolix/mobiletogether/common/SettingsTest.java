/*
 * Checks what survives a restart or a kill: the stored server password, the page and values of a
 * paused solution, saved control colours, and the ending of running solutions when the stored app
 * version is older.
 */
package com.jalnolix.mobiletogether.common;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Settings and the state of a running solution survive a new start. */
public class SettingsTest extends PhoneTest
{
	@Test
	public void storedPasswordIsEncryptedAndReadBack() throws Exception
	{
		MobileTogetherSettings.getInstance().getCurrentServer().setPassword("s3cret", true);
		MobileTogetherSettings.getInstance().save(true);
		String stored = settings().getString("Server_0_Password", null);
		assertNotNull(stored);
		// The stored form must differ from the plain password, yet it must read back unchanged
		// after the restart.
		assertNotEquals("s3cret", stored);
		phone.restart();
		assertEquals("s3cret", MobileTogetherSettings.getInstance().getCurrentServer().password);
	}

	@Test
	public void pausedSolutionResumesWhereItWasFromAShortcut() throws Exception
	{
		run("type \"Your name\" Alice", "tap Start", "tap \"Your day\"", "slide slider 4", "home", "kill");
		String screen = run("shortcut Server /public/SurveyMaker");
		assertShows(screen, "Tab \"Your day\" (selected)", "Slider #62000 4/10");
	}

	@Test
	public void savedControlColoursAreReadBack()
	{
		int[] first = new int[21], second = new int[21];
		Arrays.fill(second, 200);
		// Each array holds 21 values; saving the zeros, loading them, then saving the 200s checks
		// that a later save replaces what an earlier load returned.
		MobileTogetherSettings.saveRgbValues(MobileTogetherActivityBase.s_m_oApplicationContext, first);
		MobileTogetherSettings.loadRgbValues(MobileTogetherActivityBase.s_m_oApplicationContext);
		MobileTogetherSettings.saveRgbValues(MobileTogetherActivityBase.s_m_oApplicationContext, second);
		assertArrayEquals(second, MobileTogetherSettings.loadRgbValues(MobileTogetherActivityBase.s_m_oApplicationContext));
	}

	@Test
	public void newVersionEndsTheRunningSolutions() throws Exception
	{
		run("type \"Your name\" Alice", "tap Start", "home");
		assertNotNull(Engine.runningSolutions());
		// Storing 3 makes the restart see an older version, so the running solutions end and 4 is
		// stored in its place.
		settings().edit().putInt("LastStartedAppVersion", 3).commit();
		phone.restart();
		assertNull(Engine.runningSolutions());
		assertEquals(4, settings().getInt("LastStartedAppVersion", -1));
	}
}
