/*
 * Gives every test a fresh phone. Each one gets a temporary store folder named in the
 * surveymaker.store property and a Phone that prints into output, and its commands run one by one
 * with the app settled after each. Robolectric runs every subclass on a 360 by 640 dp
 * extra-high-density screen.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertTrue;

/**
 * Base of the tests that run the app from its start on the phone, server and engine stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class PhoneTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected Phone phone;
	protected final ByteArrayOutputStream output = new ByteArrayOutputStream();

	@Before
	public void startPhone() throws Exception
	{
		// The folder comes from the JUnit rule, so each test gets a new one that JUnit removes
		// afterwards.
		System.setProperty("surveymaker.store", folder.newFolder("store").getPath());
		phone = new Phone(new PrintStream(output, true, "UTF-8"));
		phone.start();
	}

	@After
	public void stopPhone()
	{
		phone.stop();
	}

	/** runs commands as typed on the phone and returns the screen after them */
	protected String run(String... commands) throws Exception
	{
		for (String command : commands)
		{
			phone.command(command);
			// Settling after every command, not once at the end, lets each command act on the
			// screen the one before it left.
			phone.settle();
		}
		return phone.screen();
	}

	protected static void assertShows(String screen, String... texts)
	{
		for (String text : texts)
			assertTrue("expected " + text + " in\n" + screen, screen.contains(text));
	}

	protected static SharedPreferences settings()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences("MobileTogetherSettings", Context.MODE_PRIVATE);
	}

	protected String submissions() throws Exception
	{
		// Gives an empty string when nothing has been submitted yet, so contains checks fail
		// instead of throwing.
		return phone.server.submissions().exists() ? new String(Files.readAllBytes(phone.server.submissions().toPath()), StandardCharsets.UTF_8) : "";
	}
}
