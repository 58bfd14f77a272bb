/*
 * Walks one path through the solution's pages in a single test, since each step starts from the
 * screen the last one left: sub page, help page, refresh, household rows, a scroll and a wait that
 * bring reloads, and back.
 */
package com.jalnolix.mobiletogether.common;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** Next page, sub pages, back, refresh and the reloads on timer and reshow. */
public class NavigationTest extends PhoneTest
{
	@Test
	public void pagesSubPagesAndReloads() throws Exception
	{
		run("type \"Your name\" Alice", "tap Start", "tap \"Your day\"");
		assertShows(run("tap Details"), "MobileTogetherWorkingSubActivity \"Details\"", "hint=\"Your comment\"");
		assertShows(run("type \"Your comment\" Fine", "tap Close"), "MobileTogetherWorkingActivity \"Your day\"", "\"Visits: 0+\"");
		assertShows(run("tap Help"), "MobileTogetherWorkingActivity \"Help\"", "\"Close help\"");
		assertShows(run("tap \"Close help\"", "menu Refresh"), "Tab \"Your day\" (selected)", "\"Refreshed\"");
		String rows = run("tap Household", "tap +", "tap +", "type Name Tom");
		assertShows(rows, "\"Household\"", "001 \"Tom\" hint=\"Name\"", "002 \"\" hint=\"Name\"");
		// Removing a row drops its entry, and the six-second wait lets the timed reload run; after
		// it, the typed name and the second row must be gone.
		String screen = run("tap −", "scroll Egypt 2000", "wait 6");
		assertShows(screen, "001 \"\" hint=\"Name\"", "Cell \"Finland\"", "\"0|\"");
		assertTrue(!screen.contains("Tom") && !screen.contains("002 \"\" hint=\"Name\""));
		assertShows(run("back"), "Tab \"Your day\" (selected)");
	}
}
