/*
 * Checks that a submit sends the typed values to the server and ends the solution. Save for later
 * sends nothing and brings the typed name back on the next start.
 */
package com.jalnolix.mobiletogether.common;

import org.junit.Test;

import static org.junit.Assert.assertFalse;

/** Submit, and save and exit with the persistent data offered on the next start. */
public class SubmitTest extends PhoneTest
{
	@Test
	public void submittedValuesReachTheServerAndTheWorkflowEnds() throws Exception
	{
		run("type \"Your name\" Alice", "tap Start", "type \"Your age\" 33", "tap \"Your day\"", "tap Details", "type \"Your comment\" Fine", "tap Close");
		assertShows(run("menu Submit"), "Thank you, Alice. Your answers were sent.");
		assertShows(submissions(), "/public/SurveyMaker", "name=Alice", "age=33", "comment=Fine");
		assertShows(run("button OK"), "(no app on screen)");
	}

	@Test
	public void savedAnswersAreOfferedOnTheNextStart() throws Exception
	{
		run("type \"Your name\" Bob", "tap Start", "tap \"Your day\"");
		assertShows(run("tap \"Save for later\""), "Your answers are kept until the next start.");
		assertShows(run("button OK"), "(no app on screen)");
		// Saving for later must not submit, so the server's submissions must not hold the name.
		assertFalse(submissions().contains("name=Bob"));
		phone.restart();
		assertShows(phone.screen(), "\"Welcome\"", "Edit #35000 \"Bob\"");
	}
}
