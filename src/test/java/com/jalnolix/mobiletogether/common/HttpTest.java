/*
 * Checks the engine's HTTP through MobileTogetherActivity.MakeHttpRequest: the solution load and
 * the submit in the server's request log, a large body sent in chunks, and an unreachable server
 * ending the start with a dialog.
 */
package com.jalnolix.mobiletogether.common;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The engine's HTTP through the app's HttpRequester. */
public class HttpTest extends PhoneTest
{
	@Test
	public void solutionComesByRedirectInGzipAndTheCookieGoesBack() throws Exception
	{
		// the push token's answer sets no cookie
		run("type \"Your name\" Alice", "tap Start", "token tok-1", "tap \"Your day\"", "tap Send", "button Yes");
		// The log holds one line per request in order, so the cookie is looked for only from the
		// submit onward.
		String log = String.join("\n", phone.server.log);
		assertShows(log, "GET /solution/public/SurveyMaker", "GET /files/SurveyMaker.xml", "POST /submit/public/SurveyMaker body=");
		assertShows(log.substring(log.indexOf("POST /submit")), "cookie=session=");
		assertShows(submissions(), "name=Alice");
	}

	@Test
	public void requestBodyOverTheThresholdIsSentInChunks() throws Exception
	{
		byte[] body = new byte[600 * 1024];
		java.util.Arrays.fill(body, (byte)'x');
		// as the engine sends it, through the app's HTTP callback
		Object[] result = (Object[])MobileTogetherActivity.MakeHttpRequest(1, phone.server.url() + "/submit/public/SurveyMaker", "POST", body, 20);
		assertEquals("200", result[2]);
		// 600 KiB is 600 × 1024 = 614400 bytes; the last log line must show that full length and
		// the chunked transfer.
		assertShows(phone.server.log.get(phone.server.log.size() - 1), "body=614400", "chunked");
		assertTrue(submissions().contains(new String(body, "UTF-8")));
	}

	@Test
	public void serverThatCannotBeReachedEndsTheStartWithItsMessage() throws Exception
	{
		phone.server.stop();
		phone.restart();
		assertShows(phone.screen(), "-- dialog", "Cannot connect to 127.0.0.1");
		assertShows(run("button OK"), "(no app on screen)");
	}
}
