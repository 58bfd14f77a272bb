/*
 * Checks that every kind of control the solution uses appears in the screen text. It also checks
 * that turning the screen keeps the tab and the slider value, while the engine session records the
 * new orientation.
 */
package com.jalnolix.mobiletogether.common;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Every control kind shows; a turned screen keeps the page and redraws the charts. */
public class PageTest extends PhoneTest
{
	@Test
	public void everyControlKindShows() throws Exception
	{
		assertShows(run("type \"Your name\" Alice", "tap Start"), "Tab \"About you\" (selected)", "Tab \"Your day\"", "Text #", "\"Alice\"",
				"Edit #", "Radio #", "[ ] \"Female\"", "Combo #", "\"Austria\" of (Austria; Brazil; Canada; Japan; Kenya)", "\"Your hobbies\"",
				"Check #", "\"Your birthday\"", "\"When did you get up?\"");
		assertShows(run("tap \"Your day\""), "Slider #", "0/10", "Switch #", "Line ———", "RichText #", "\"Tip: a short walk helps.\"",
				"Image #", "600x240", "Table #", "Cell \"Sleep\"", "Line |", "Button #", "\"Details\"");
		((IconButton)phone.find("Details")).setTextSize(12); // a style change rescales the icon from the one it was given
		assertShows(run("tap Household"), "RowButton #", "\"+\"", "Cell \"Argentina\"", "Loading #");
	}

	@Test
	public void turnedScreenKeepsTabAndValuesAndRedrawsTheCharts() throws Exception
	{
		run("type \"Your name\" Alice", "tap Start", "tap \"Your day\"", "slide slider 7");
		String screen = run("rotate");
		assertShows(screen, "Tab \"Your day\" (selected)", "Slider #62000 7/10", "Image #71000");
		// Picks the last session with a loaded solution; the canvas.portrait value it last
		// received must be false after the turn.
		EngineSession session = null;
		for (EngineSession s : Engine.sessions.values())
			if (s.solution != null)
				session = s;
		assertEquals("false", session.last.get("canvas.portrait"));
	}
}
