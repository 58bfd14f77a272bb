/*
 * Serves fixed contact and calendar tables through Android's content-provider calls, reading the
 * rows from text files under stubs/phone; each subclass fills the shared tables map in onCreate,
 * and query and insert pick a table by its URI path prefix.
 */
package com.jalnolix.mobiletogether.common;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the phone stand-in (see Phone): the phone's contacts and calendar, which Robolectric
 * lacks, as content providers over plain tables. Contacts come from stubs/phone/contacts.txt
 * (name|type:number,...|e-mail,...), calendar events from stubs/phone/calendar.txt
 * (calendar|title|start|end|location|description, times as yyyy-MM-dd'T'HH:mm). Queries take the
 * selections the app writes ("column = ?", ">=", "<=", joined by AND); inserts add rows.
 */
public class PhoneData extends ContentProvider
{
	/** the tables by the first path segments of their URIs */
	protected final Map<String, List<Map<String, Object>>> tables = new HashMap<String, List<Map<String, Object>>>();

	@Override
	public boolean onCreate()
	{
		return true;
	}

	private List<Map<String, Object>> table(Uri uri)
	{
		String path = String.join("/", uri.getPathSegments());
		for (String name : tables.keySet())
			if (path.equals(name) || path.startsWith(name + "/"))
				return tables.get(name);
		throw new IllegalArgumentException("no table for " + uri);
	}

	protected static Map<String, Object> row(Object... pairs)
	{
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2)
			row.put((String)pairs[i], pairs[i + 1]);
		return row;
	}

	protected static List<String[]> lines(String file)
	{
		List<String[]> lines = new ArrayList<String[]>();
		try
		{
			for (String line : Files.readAllLines(new File("stubs/phone", file).toPath(), StandardCharsets.UTF_8))
				if (!line.trim().isEmpty() && !line.startsWith("#"))
					lines.add(line.split("\\|", -1));
		}
		catch (java.io.IOException e)
		{
			throw new IllegalStateException(e);
		}
		return lines;
	}

	private static boolean matches(Map<String, Object> row, String selection, String[] args)
	{
		if (selection == null || selection.trim().isEmpty())
			return true;
		int arg = 0;
		for (String condition : selection.split("(?i)\\s+AND\\s+"))
		{
			String[] parts = condition.trim().split("\\s+");
			Object value = row.get(parts[0]);
			String wanted = args[arg++];
			int compare;
			try
			{
				compare = Long.compare(Long.parseLong(String.valueOf(value)), Long.parseLong(wanted));
			}
			catch (NumberFormatException e)
			{
				compare = String.valueOf(value).compareTo(wanted);
			}
			boolean ok = parts[1].equals("=") ? compare == 0 : parts[1].equals(">=") ? compare >= 0 : parts[1].equals("<=") && compare <= 0;
			if (!ok)
				return false;
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : table(uri))
			if (matches(row, selection, selectionArgs))
				found.add(row);
		if (sortOrder != null)
		{
			final String column = sortOrder.split("\\s+")[0];
			// Rows sort by the column's text, and any ASC or DESC is dropped, so 10 comes before
			// 9; Android's SQLite-backed providers order numbers by value and honour DESC.
			found.sort(Comparator.comparing(row -> String.valueOf(row.get(column))));
		}
		MatrixCursor cursor = new MatrixCursor(projection);
		for (Map<String, Object> row : found)
		{
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; ++i)
				values[i] = row.get(projection[i]);
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		List<Map<String, Object>> table = table(uri);
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("_id", (long)table.size() + 1);
		for (String key : values.keySet())
			row.put(key, values.get(key));
		table.add(row);
		return ContentUris.withAppendedId(uri, (Long)row.get("_id"));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		// Nothing changes and the count is 0, unlike Android's contacts and calendar providers,
		// which update the matching rows; delete below does the same.
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public String getType(Uri uri)
	{
		// Gives no MIME type, where Android's providers return one for their URIs.
		return null;
	}

	/** the phone's contacts, with their numbers and e-mail addresses */
	public static class Contacts extends PhoneData
	{
		@Override
		public boolean onCreate()
		{
			List<Map<String, Object>> contacts = new ArrayList<Map<String, Object>>();
			List<Map<String, Object>> phones = new ArrayList<Map<String, Object>>();
			List<Map<String, Object>> emails = new ArrayList<Map<String, Object>>();
			for (String[] line : lines("contacts.txt"))
			{
				long id = contacts.size() + 1;
				contacts.add(row("_id", id, "display_name", line[0]));
				for (String phone : line[1].split(","))
					if (phone.contains(":"))
						phones.add(row("contact_id", id, "data1", phone.substring(phone.indexOf(':') + 1), "data2", Integer.parseInt(phone.substring(0, phone.indexOf(':')))));
				for (String email : line[2].split(","))
					if (!email.isEmpty())
						emails.add(row("contact_id", id, "data1", email, "data2", 1));
			}
			tables.put("contacts", contacts);
			tables.put("data/phones", phones);
			tables.put("data/emails", emails);
			return true;
		}
	}

	/** the phone's calendars and their events; what the app adds stays while the phone runs */
	public static class Calendar extends PhoneData
	{
		@Override
		public boolean onCreate()
		{
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
			List<Map<String, Object>> calendars = new ArrayList<Map<String, Object>>();
			List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
			Map<String, Long> ids = new HashMap<String, Long>();
			for (String[] line : lines("calendar.txt"))
			{
				if (!ids.containsKey(line[0]))
				{
					ids.put(line[0], (long)ids.size() + 1);
					calendars.add(row("_id", ids.get(line[0]), "calendar_displayName", line[0]));
				}
				try
				{
					events.add(row("_id", (long)events.size() + 1, "calendar_id", ids.get(line[0]), "title", line[1], "dtstart", format.parse(line[2]).getTime(),
							"dtend", format.parse(line[3]).getTime(), "eventLocation", line[4], "description", line[5]));
				}
				catch (java.text.ParseException e)
				{
					throw new IllegalStateException(e);
				}
			}
			tables.put("calendars", calendars);
			tables.put("events", events);
			tables.put("attendees", new ArrayList<Map<String, Object>>());
			tables.put("reminders", new ArrayList<Map<String, Object>>());
			return true;
		}
	}
}
