/*
 * Login screen where the user edits the user name, password, save-password flag and login provider
 * for the current server. onCreate fills the controls from the settings' current server and then
 * runs the base class's loading and setup. validateAndGetServerDataFromControls writes the edited
 * values back into that server object and returns it, or null when an entry is rejected. Save
 * either opens the base class's confirmation dialog or, when the screen was launched
 * automatically, validates, saves the settings and finishes with RESULT_OK.
 */
package com.jalnolix.mobiletogether.custom;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.jalnolix.mobiletogether.R;
import com.jalnolix.mobiletogether.common.MobileTogetherActivityBase;
import com.jalnolix.mobiletogether.common.MobileTogetherAppBase;
import com.jalnolix.mobiletogether.common.MobileTogetherServerSettingsActivityBase;
import com.jalnolix.mobiletogether.common.MobileTogetherSettings;

public class MobileTogetherCustomAppCredentialsActivity extends MobileTogetherServerSettingsActivityBase {
	/**
	 * Set from the "OpenedAutomatically" intent extra; decides which path the Save item takes.
	 */
	boolean openedAutomatically = false;

	@Override
	protected MobileTogetherSettings.ServerConfig getEditedServer() // overriden from MobileTogetherServerSettingsActivityBase
	{
		// Returns whatever the settings report as the current server, the same lookup that
		// validation uses.
		return getSettings().getCurrentServer();
	}

	@Override
	protected MobileTogetherSettings.ServerConfig validateAndGetServerDataFromControls(boolean abForAutoOpenedLoginDlg) // overriden from MobileTogetherServerSettingsActivityBase
	{
		final String logTag = "MobileTogetherCustomAppCredentialsActivity";
		
		// This screen does not handle the auto-opened login case: it logs and returns null without
		// reading any control.
		if (abForAutoOpenedLoginDlg)
		{
			LogE(logTag, "Invalid argument");
			return null;
		}
		
		final EditText UserNameEditText = (EditText)findViewById(R.id.editUsername);
		final EditText PasswordEditText = (EditText)findViewById(R.id.editPassword);
		final CheckBox CustomAppSavePassword_CheckBox = (CheckBox)findViewById(R.id.mobcore_ServerConnectionDetails_ServerStorePW_CheckBoxLeft);
		final Spinner Provider_Spinner = (Spinner)findViewById(R.id.provider);

		// A password with an empty user name is refused: a message is shown, focus moves to the
		// password field, and null is returned before any setting changes.
		if (UserNameEditText.getText().length() == 0 && PasswordEditText.getText().length() > 0)
		{
			showMessageBox(getString(R.string.no_password_for_anonymous));
			PasswordEditText.requestFocus();
			return null;
		}

		MobileTogetherSettings.ServerConfig currentServer = getSettings().getCurrentServer();
		if (currentServer == null)
		{
			LogE(logTag, "Server not defined");
			return null;
		}
		
		String UserName = UserNameEditText.getText().toString();
		String Password = PasswordEditText.getText().toString();
		
		// An empty password field leaves the stored password untouched, matching the hint set in
		// onCreate.
		if (Password.length() > 0) // If password entered, store it
			currentServer.setPassword(Password, true);

		// The stored user name may still be null.
		boolean userNameChanged = !UserName.equals (currentServer.getUsername());
		
		// A changed user name flags the server to resend the push token, but only when a non-empty
		// token exists.
		if (userNameChanged)
		{
			String pushNotificationToken = MobileTogetherActivityBase.GetApiWithoutWorkflow().GetPushNotificationToken();
			if (pushNotificationToken != null && !pushNotificationToken.isEmpty())
				currentServer.setMustSendPush(true);
		}
		
		currentServer.setUsername (UserName);
		currentServer.setSavePassword (CustomAppSavePassword_CheckBox.isChecked ());

		// The selected spinner position is used directly as an index into providers, so both must
		// list entries in the same order.
		int pos = Provider_Spinner.getSelectedItemPosition();
		currentServer.setLoginProvider(providers.get(pos));

		return currentServer;
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		setResult(RESULT_CANCELED);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Defaults to false when the extra is absent, which makes Save open the confirmation
		// dialog.
		openedAutomatically = getIntent().getBooleanExtra("OpenedAutomatically", false);

		setContentView(R.layout.custom_app_enter_credentials);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		MobileTogetherSettings.ServerConfig currentServer = getSettings().getCurrentServer();
		// Without a current server, only the layout and toolbar are set up; the controls stay
		// empty and no base-class loading runs.
		if (currentServer == null)
		{
			LogE("MobileTogetherCustomAppCredentialsActivity", "No server available");
			return;
		}

		final Spinner Provider_Spinner = (Spinner)findViewById(R.id.provider);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)Provider_Spinner.getLayoutParams();
		lp.setMargins(lp.leftMargin, lp.topMargin + getDpToPx(1.0f), lp.rightMargin, lp.bottomMargin); // move the spinner down by 1dp

		final EditText UserNameEditText = (EditText)findViewById(R.id.editUsername);
		final EditText PasswordEditText = (EditText)findViewById(R.id.editPassword);
		final CheckBox CustomAppSavePassword_CheckBox = (CheckBox)findViewById(R.id.mobcore_ServerConnectionDetails_ServerStorePW_CheckBoxLeft);
	
		UserNameEditText.setText(currentServer.getUsername());
		// When a named user has a saved password, the empty password box shows the
		// R.string.unchanged hint, since leaving it blank keeps the stored password.
		if (currentServer.getUsername() != null && currentServer.getUsername().length() > 0 && currentServer.isSavePassword())
		{
			PasswordEditText.setHint(R.string.unchanged);
		}
		CustomAppSavePassword_CheckBox.setChecked(currentServer.isSavePassword());

		loadServerSettings(currentServer);
		loadProviderSettings(currentServer);
		setupControls();
		setupListeners();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);		
		// The action bar shows an up arrow, handled as back in onOptionsItemSelected, with the
		// app's launcher icon beside it.
		getSupportActionBar().setIcon( MobileTogetherAppBase.GetInstance().GetResourceId_LauncherIcon() );
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.custom_app_enter_credentials, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		// The up arrow behaves exactly like the back button.
		case android.R.id.home:
			onBackPressed();
			break;
		// On the manual path, confirmation is handed to the base class's dialog.
		case R.id.Menu_Cmd_Save:
			// On the automatic path, settings are saved and the activity ends with RESULT_OK only
			// when validation returns a server; otherwise its warning stays on screen.
			if (!openedAutomatically)
				showDialog(CHANGE_AUTHENTICATION_AND_FINISH_WORKFLOW_DIALOG_ID);
			else
			{
				MobileTogetherSettings.ServerConfig serverData = validateAndGetServerDataFromControls(false);
				if (serverData != null) // null if e.g. no server defined
				{
					// Settings are persisted before the caller is told of success.
					getSettings().save(true);

					setResult(RESULT_OK);
					finish();
				}
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	@SuppressWarnings("SameReturnValue")
	protected boolean isNeedsDelegate()
	{
		return true;

	}
	
	@Override
	protected void onResume(){
		super.onResume();
	}

}
