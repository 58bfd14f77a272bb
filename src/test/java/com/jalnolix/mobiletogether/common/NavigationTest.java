package com.jalnolix.mobiletogether.common;

import org.junit.Test;

/** Job 5: next page, sub pages, back, refresh and the reloads on timer and reshow. */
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
		assertShows(run("tap Household", "tap +", "tap +", "type Name Tom"), "\"Household\"", "Edit #99001 \"Tom\"", "Edit #99002");
		String screen = run("tap −", "scroll Egypt 2000", "wait 6");
		assertShows(screen, "Edit #99001 \"\"", "Cell \"Finland\"", "Text #108000 \"0|\"");
		assertShows(run("back"), "Tab \"Your day\" (selected)");
	}
}
