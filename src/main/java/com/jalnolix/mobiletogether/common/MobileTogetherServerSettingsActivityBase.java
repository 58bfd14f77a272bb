package com.jalnolix.mobiletogether.common;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.jalnolix.mobiletogether.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the screens that edit a server's connection: it loads the server's login providers
 * from the server and offers them in the provider spinner.
 */
public class MobileTogetherServerSettingsActivityBase extends MobileTogetherActivityBase
{
	/** a login provider as the server lists it */
	public static class LoginProvider
	{
		public String displayName;
		public String namePrefix;
		public String nameSuffix;
	}

	/** a login provider as a server's settings keep it */
	public static class LoginProviderInfo
	{
		public String displayName;
		public String prefix;
		public String suffix;

		LoginProviderInfo(String displayName, String prefix, String suffix)
		{
			this.displayName = displayName != null ? displayName : "";
			this.prefix = prefix != null ? prefix : "";
			this.suffix = suffix != null ? suffix : "";
		}
	}

	/** in the order of the provider spinner's entries */
	protected List<LoginProviderInfo> providers = new ArrayList<LoginProviderInfo>();
	private int m_nSelectedProvider = 0;

	protected MobileTogetherSettings.ServerConfig getEditedServer()
	{
		return getSettings().getCurrentServer();
	}

	/**
	 * Subclasses read their controls into the edited server; null means the input is not valid.
	 */
	protected MobileTogetherSettings.ServerConfig validateAndGetServerDataFromControls(boolean abForAutoOpenedLoginDlg)
	{
		return getEditedServer();
	}

	/** the screen handles this server: its dialogs and tasks act on it */
	protected void loadServerSettings(MobileTogetherSettings.ServerConfig server)
	{
		SetServerNameToHandle(server.getName());
		setTitle(server.getName());
	}

	/**
	 * Offers the server's stored provider at once and asks the server for its providers.
	 */
	protected void loadProviderSettings(MobileTogetherSettings.ServerConfig server)
	{
		providers.clear();
		providers.add(new LoginProviderInfo(server.loginDisplayName, server.loginPrefix, server.loginSuffix));
		m_nSelectedProvider = 0;
		onExecuteAsyncTask(new ProgressTask(this, server.getName()));
	}

	@Override
	void OnAfterAsyncTaskGetLoginProviders(long nParam)
	{
		MobileTogetherSettings.ServerConfig server = getEditedServer();
		if (nParam < 1 || server == null)
			return;
		String current = server.loginDisplayName != null ? server.loginDisplayName : "";
		providers.clear();
		m_nSelectedProvider = 0;
		for (int i = 0; i < nParam; ++i)
		{
			LoginProvider provider = GetApiWithoutWorkflow().getLoginProvider(i);
			providers.add(new LoginProviderInfo(provider.displayName, provider.namePrefix, provider.nameSuffix));
			if (current.equals(provider.displayName))
				m_nSelectedProvider = i;
		}
		setupControls();
	}

	/** shows the providers in the spinner, which is hidden while there is no choice */
	protected void setupControls()
	{
		Spinner spinner = (Spinner)findViewById(R.id.provider);
		if (spinner == null)
			return;
		ArrayList<String> names = new ArrayList<String>();
		for (LoginProviderInfo provider : providers)
			names.add(provider.displayName);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(m_nSelectedProvider);
		spinner.setVisibility(providers.size() > 1 ? View.VISIBLE : View.GONE);
	}

	/** the user name field shows the login form of the chosen provider as its hint */
	protected void setupListeners()
	{
		Spinner spinner = (Spinner)findViewById(R.id.provider);
		if (spinner == null)
			return;
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				m_nSelectedProvider = position;
				EditText userName = (EditText)findViewById(R.id.editUsername);
				LoginProviderInfo provider = providers.get(position);
				if (userName != null)
					userName.setHint(provider.prefix.isEmpty() && provider.suffix.isEmpty() ? getString(R.string.label_user_name)
							: provider.prefix + "/" + getString(R.string.label_user_name) + provider.suffix);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
	}
}
