/*
 * Drives the survey solution through scripted taps, typing and dialog buttons on a simulated
 * phone. Each test checks the screen text, the output of other apps and the submissions the server
 * received.
 */
package com.jalnolix.mobiletogether.common;

import org.junit.Test;

import static org.junit.Assert.assertFalse;

/** Values and actions go to the engine, and the page and its message boxes follow. */
public class ActionTest extends PhoneTest
{
	@Test
	public void changedValuesReachTheEngineAndTheMessageBoxAnswersIt() throws Exception
	{
		run("type \"Your name\" Alice", "tap Start", "type \"Your age\" 33", "tap Female", "select Austria Japan", "check newsletter");
		run("tap \"Your hobbies\"", "check Music", "check Travel", "button OK", "tap \"Your birthday\"", "date 1990-05-17", "tap \"When did you get up?\"", "time 07:30");
		run("tap \"Privacy notice\"");
		// The privacy link leaves the solution and is shown as a view intent handed to another
		// app.
		assertShows(output.toString("UTF-8"), ">> other app: android.intent.action.VIEW http://survey.example/privacy");
		assertShows(phone.screen(), "[x] \"Female\"", "\"Japan\" of", "[x] \"Send me the newsletter\"", "\"Music, Travel\"", "\"1990-05-17\"", "\"07:30\"");
		String screen = run("tap \"Your day\"", "slide slider 0");
		assertShows(screen, "-- dialog \"Really?\"", "That bad? We hope tomorrow is better.", "(OK)");
		assertShows(run("button OK", "tap Send"), "-- dialog \"Send\"", "(Yes)", "(No)");
		assertShows(run("button No"), "Tab \"Your day\" (selected)");
		// Answering No closes the dialog without sending and leaves the user on the same tab.
		assertFalse(submissions().contains("name=Alice"));
		run("tap Send", "button Yes");
		assertShows(submissions(), "age=33", "gender=female", "country=Japan", "newsletter=true", "hobbies=Music;Travel", "birthday=1990-05-17", "wakeup=07:30", "rating=0");
	}

	@Test
	public void emptyAndInvalidValuesAreRefused() throws Exception
	{
		// Tapping Start with no name gives a dialog rather than an advance, so every later step
		// dismisses it with OK first.
		assertShows(run("tap Start"), "-- dialog \"Name missing\"", "Please enter your name first.");
		assertShows(run("button OK", "type \"Your name\" Alice", "tap Start", "type \"Your age\" abc"), "-- dialog \"Error\"", "Please enter a number.");
		// A page that opens on a Details tap runs as a sub activity, which the screen shows by its
		// class name.
		assertShows(run("button OK", "type \"Your age\" 33", "tap \"Your day\"", "tap Details"), "MobileTogetherWorkingSubActivity \"Details\"");
	}
}
