/*
 * Builds its screen in code: a line with the current path, a list of the folder, and in save mode
 * a name field with a save button. showDirectory refills the list's adapter and m_arrEntries in
 * step, so a tapped position finds its file. Tapping a folder opens it; tapping a file finishes at
 * once in open mode, or copies the file's name into the name field in save mode. finishWith
 * returns the absolute path with RESULT_OK; leaving any other way sets no result.
 */
package com.jalnolix.mobiletogether.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnolix.mobiletogether.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Lets the user pick a file to open, or a folder and name to save to, below the start folder.
 * Extras: OpenMode, CurrentDirectory, FileExtensionsLowerCase (";"-separated, empty for all) and
 * SaveFileName. The chosen path comes back as the result's FilePath.
 */
public class MobileTogetherOpenOrSaveFileActivity extends Activity
{
	private boolean m_bOpenMode;
	/**
	 * The start folder; at this folder the list offers no "..", so the ".." rows never lead above
	 * it.
	 */
	private File m_oRoot;
	private File m_oDirectory;
	/**
	 * Empty means every file is listed.
	 */
	private String[] m_arrExtensions;
	private TextView m_oPath;
	private EditText m_oName;
	private ArrayAdapter<String> m_oAdapter;
	/**
	 * Parallel to the adapter's rows, so a row's position indexes its file.
	 */
	private final ArrayList<File> m_arrEntries = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Without the extra the activity opens files.
		m_bOpenMode = intent.getBooleanExtra("OpenMode", true);
		String directory = intent.getStringExtra("CurrentDirectory");
		// Without a start folder the app's private files folder is used.
		m_oRoot = new File(directory != null ? directory : getFilesDir().getAbsolutePath());
		m_oDirectory = m_oRoot;
		String extensions = intent.getStringExtra("FileExtensionsLowerCase");
		// Split on ";", e.g. "*.jpg;png" gives the two patterns "*.jpg" and "png".
		m_arrExtensions = extensions == null || extensions.isEmpty() ? new String[0] : extensions.split(";");

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		m_oPath = new TextView(this);
		layout.addView(m_oPath);
		ListView list = new ListView(this);
		m_oAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(m_oAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				File file = m_arrEntries.get(position);
				if (file.isDirectory())
					showDirectory(file);
				else if (m_bOpenMode)
					finishWith(file);
				else
					m_oName.setText(file.getName());
			}
		});
		// Weight 1 with height 0 lets the list take the height left over by the path, name and
		// button.
		layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		if (!m_bOpenMode)
		{
			m_oName = new EditText(this);
			m_oName.setSingleLine(true);
			// A missing name extra leaves the field empty.
			m_oName.setText(intent.getStringExtra("SaveFileName"));
			layout.addView(m_oName);
			Button save = new Button(this);
			save.setText(R.string.menu_save);
			save.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Surrounding spaces are dropped, and an empty name does nothing, so the
					// activity stays open.
					String name = m_oName.getText().toString().trim();
					if (!name.isEmpty())
						finishWith(new File(m_oDirectory, name));
				}
			});
			layout.addView(save);
		}
		setContentView(layout);
		showDirectory(m_oDirectory);
	}

	/** folders first, then the files that match the extensions; ".." leads up to the start folder */
	private void showDirectory(File directory)
	{
		m_oDirectory = directory;
		m_oPath.setText(directory.getAbsolutePath());
		m_arrEntries.clear();
		m_oAdapter.clear();
		// Only below the start folder, and only where a parent exists, is a ".." row added first.
		if (!directory.equals(m_oRoot) && directory.getParentFile() != null)
		{
			m_arrEntries.add(directory.getParentFile());
			m_oAdapter.add("..");
		}
		File[] files = directory.listFiles();
		// A folder that cannot be listed shows as empty.
		if (files == null)
			files = new File[0];
		// File.compareTo orders by path, so each group below is in path order.
		Arrays.sort(files);
		// Folders come first, marked with a trailing "/"; files follow in a second pass.
		for (File file : files)
			if (file.isDirectory())
			{
				m_arrEntries.add(file);
				m_oAdapter.add(file.getName() + "/");
			}
		for (File file : files)
			if (file.isFile() && matches(file.getName()))
			{
				m_arrEntries.add(file);
				m_oAdapter.add(file.getName());
			}
	}

	private boolean matches(String name)
	{
		// No patterns means every file matches.
		if (m_arrExtensions.length == 0)
			return true;
		String lower = name.toLowerCase(Locale.ROOT);
		for (String extension : m_arrExtensions)
		{
			// A leading "*" is dropped and a missing dot added, so "*.jpg", ".jpg" and "jpg" all
			// test for ".jpg", while "*" alone matches everything; only the file name is
			// lowercased, so patterns must be lowercase to match.
			String suffix = extension.startsWith("*") ? extension.substring(1) : extension;
			if (suffix.isEmpty() || lower.endsWith(suffix.startsWith(".") ? suffix : "." + suffix))
				return true;
		}
		return false;
	}

	private void finishWith(File file)
	{
		// The absolute path goes back in the extra "FilePath".
		setResult(RESULT_OK, new Intent().putExtra("FilePath", file.getAbsolutePath()));
		finish();
	}
}
