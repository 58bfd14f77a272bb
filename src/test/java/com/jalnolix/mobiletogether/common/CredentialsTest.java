/*
 * Plays server refusals and login outcomes against the survey solution, using "server" commands
 * that change the server between restarts. Each test checks the dialogs and screens the phone then
 * shows, and some also check the stored settings or the server's user file.
 */
package com.jalnolix.mobiletogether.common;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

/** The server's refusals, the log-in dialogs and the credentials screen. */
public class CredentialsTest extends PhoneTest
{
	@Test
	public void reservedSolutionAsksForAUserWhoseWrongPasswordIsRefused() throws Exception
	{
		assertShows(run("server reserve /public/SurveyMaker", "restart"), "The user (anonymous) may not run /public/SurveyMaker.");
		assertShows(run("button OK", "button Yes"), "MobileTogetherCustomAppCredentialsActivity", "Combo @provider \"Survey team\" of (Survey team; Company account)");
		// A password without a user name is refused before anything is saved.
		assertShows(run("type Password wrong", "menu Save", "button Yes"), "A password needs a user name.");
		assertShows(run("button OK", "type \"User name\" anna", "menu Save", "button Yes"), "(no app on screen)");
		assertEquals("anna", settings().getString("Server_0_Username", null));
		// The check is only that the stored password differs from the typed one, whether it is
		// missing or stored in another form.
		assertNotEquals("wrong", settings().getString("Server_0_Password", "wrong"));
		// The saved user name fills the login dialog, and the wrong password earns a retry.
		assertShows(run("restart"), "-- dialog \"Login\"", "Wrong user name or password.", "Edit @username_edit \"anna\"");
		assertShows(run("type @password_edit secret", "button OK"), "MobileTogetherWorkingActivity \"Welcome\"");
	}

	@Test
	public void loginAskedAgainWithoutAUserAfterAWrongPasswordTakesTheNewPassword() throws Exception
	{
		run("server login /public/SurveyMaker", "restart", "type @username_edit anna", "type @password_edit wrong", "button OK");
		// Clearing the user name after a failed login asks again instead of accepting an empty
		// login.
		assertShows(run("type @username_edit", "button OK"), "Please log in again.");
		assertShows(run("type @username_edit anna", "type @password_edit secret", "button OK"), "MobileTogetherWorkingActivity \"Welcome\"");
	}

	@Test
	public void logInThenChangeTheExpiredPassword() throws Exception
	{
		run("server login /public/SurveyMaker", "server expire-password anna");
		assertShows(run("restart"), "-- dialog \"Login\"", "Please log in again.");
		assertShows(run("type @username_edit anna", "type @password_edit secret", "button OK"), "-- dialog \"Change password\"");
		// The retyped password differs by one letter, so the change is refused before it reaches
		// the server.
		assertShows(run("type @oldpassword_edit secret", "type @newpassword_edit better", "type @retype_password_edit bettr", "button OK"),
				"The passwords do not match.");
		assertShows(run("button OK", "type @retype_password_edit better", "button OK"), "The password has been changed.");
		// The server's user file has to hold the new password, which proves the change reached the
		// server and not just the dialog.
		assertShows(new String(Files.readAllBytes(Paths.get(System.getProperty("surveymaker.store"), "users.txt")), StandardCharsets.UTF_8), "anna:better:");
	}

	@Test
	public void untrustedCertificateOffersTheCredentialsScreen() throws Exception
	{
		assertShows(run("server certificate self-signed", "restart"), "-- dialog \"Untrusted certificate\"", "could not be verified", "(Settings)");
		assertShows(run("button Settings"), "MobileTogetherCustomAppCredentialsActivity");
	}

	@Test
	public void expiredSessionEndsTheSolution() throws Exception
	{
		// The session is ended on the server after the name is entered, so the Submit that follows
		// fails.
		assertShows(run("type \"Your name\" Alice", "tap Start", "server expire", "menu Submit"), "The session on the server has ended.");
		assertShows(run("button OK"), "(no app on screen)");
		// Nothing entered before the session ended may reach the server.
		assertFalse(submissions().contains("name=Alice"));
	}

	@Test
	public void removedSolutionIsClosed() throws Exception
	{
		assertShows(run("server remove /public/SurveyMaker", "restart"), "does not exist on the server", "(Close)", "(Restart)");
		assertShows(run("button Close"), "(no app on screen)");
	}

	@Test
	public void damagedPersistentDataIsReset() throws Exception
	{
		// The saved state is damaged only after "Save for later", so the next restart finds stored
		// data that it cannot read.
		run("type \"Your name\" Bob", "tap Start", "tap \"Your day\"", "tap \"Save for later\"", "button OK", "corrupt PersistentXML.xml");
		assertShows(run("restart"), "The stored data of the solution is damaged and was reset.");
		run("button OK", "restart");
		// After the reset, the name field starts empty instead of holding the name entered before.
		assertShows(phone.screen(), "Edit #35000 \"\"");
	}
}
