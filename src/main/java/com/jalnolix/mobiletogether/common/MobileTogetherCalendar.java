/*
 * Moves calendar data between the device's calendar provider and the engine in one call of
 * readWriteCalendar, which reads the engine's mode field and then either writes one event or reads
 * every calendar with its events. Dates cross in both directions as text in the device's time
 * zone, through one shared formatter. Reading adds each calendar and then its events, so the
 * string fields added after an event belong to that event. The engine is told at the end that the
 * read or write is done, also after a caught failure.
 */
package com.jalnolix.mobiletogether.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the device's calendars and their events into the engine, or writes the event the engine
 * describes. The engine's calendar fields: int 0 is the mode (0 read, 1 write); string 1 the
 * calendar, 2 the title, 3 the description, 4 the location, 5 and 6 start and end (or the range
 * to read) as yyyy-MM-dd'T'HH:mm; string array 7 the attendees' e-mail addresses; int 8 the
 * minutes of a reminder before the start, -1 for none. Read elements take their fields through
 * AddCalendarStringField, which fills the element added last.
 */
class MobileTogetherCalendar
{
	static final int FIELD_MODE = 0;
	static final int FIELD_CALENDAR = 1;
	static final int FIELD_TITLE = 2;
	static final int FIELD_DESCRIPTION = 3;
	static final int FIELD_LOCATION = 4;
	static final int FIELD_START = 5;
	static final int FIELD_END = 6;
	static final int FIELD_ATTENDEES = 7;
	static final int FIELD_REMINDER = 8;

	/**
	 * One formatter does both parsing and formatting, so text read from and written to the engine
	 * has the same shape and zone.
	 */
	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);

	void readWriteCalendar(MobileTogetherActivityBase activity)
	{
		MobileTogetherCoreAPI api = activity.GetApi();
		// Any mode other than 1 reads.
		boolean write = api.getCalendarIntField(FIELD_MODE) == 1;
		// Set on each call, so text dates are taken as local time in the zone the device has at
		// that moment.
		format.setTimeZone(TimeZone.getDefault());
		try
		{
			if (write)
				writeEvent(api, activity.getContentResolver());
			else
				readEvents(api, activity.getContentResolver());
		}
		catch (RuntimeException | ParseException e)
		{
			// no calendar provider, no permission or no valid date: the engine gets what was done
		}
		// Reached also after a caught failure, so the engine learns that the operation ended; the
		// flag tells it whether it was the write or the read.
		api.setCalendarReadWriteComplete(write);
	}

	private long parse(String date) throws ParseException
	{
		// An unreadable date throws ParseException, which readWriteCalendar catches, so nothing
		// more is read or written from that point.
		return format.parse(date).getTime();
	}

	private void readEvents(MobileTogetherCoreAPI api, ContentResolver resolver) throws ParseException
	{
		String from = api.getCalendarStringField(FIELD_START);
		String to = api.getCalendarStringField(FIELD_END);
		// A missing or empty start reads from 0 ms and a missing or empty end up to
		// Long.MAX_VALUE, so with neither set every event of every calendar is read.
		long begin = from != null && !from.isEmpty() ? parse(from) : 0;
		long end = to != null && !to.isEmpty() ? parse(to) : Long.MAX_VALUE;
		try (Cursor calendars = resolver.query(CalendarContract.Calendars.CONTENT_URI,
				new String[] { CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME }, null, null, null))
		{
			// A null cursor, when the provider returns none, reads nothing.
			while (calendars != null && calendars.moveToNext())
			{
				// The calendar is added before its events, which follow it in the engine.
				api.addCalendar(calendars.getString(1));
				// Only events whose start lies in the range, both ends included, are read, ordered
				// by start.
				try (Cursor events = resolver.query(CalendarContract.Events.CONTENT_URI,
						new String[] { CalendarContract.Events.TITLE, CalendarContract.Events.DESCRIPTION, CalendarContract.Events.EVENT_LOCATION,
								CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND },
						CalendarContract.Events.CALENDAR_ID + " = ? AND " + CalendarContract.Events.DTSTART + " >= ? AND " + CalendarContract.Events.DTSTART + " <= ?",
						new String[] { calendars.getString(0), String.valueOf(begin), String.valueOf(end) }, CalendarContract.Events.DTSTART))
				{
					while (events != null && events.moveToNext())
					{
						// addEvent opens the element that the following addCalendarStringField
						// calls fill.
						api.addEvent(events.getString(0));
						api.addCalendarStringField(FIELD_DESCRIPTION, events.getString(1));
						api.addCalendarStringField(FIELD_LOCATION, events.getString(2));
						// Start and end go back in the same pattern, so the stored milliseconds
						// lose their seconds.
						api.addCalendarStringField(FIELD_START, format.format(events.getLong(3)));
						api.addCalendarStringField(FIELD_END, format.format(events.getLong(4)));
					}
				}
			}
		}
	}

	private void writeEvent(MobileTogetherCoreAPI api, ContentResolver resolver) throws ParseException
	{
		String calendarName = api.getCalendarStringField(FIELD_CALENDAR);
		// -1 means no calendar has been found yet.
		long calendarId = -1;
		try (Cursor calendars = resolver.query(CalendarContract.Calendars.CONTENT_URI,
				new String[] { CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME }, null, null, null))
		{
			// The first calendar is the default, and each later one whose display name equals the
			// requested name replaces it; e.g. calendars 3 "A" and 7 "B" with the name "B" give 7,
			// while an unknown name gives 3.
			while (calendars != null && calendars.moveToNext())
				if (calendarId == -1 || calendars.getString(1).equals(calendarName))
					calendarId = calendars.getLong(0);
		}
		// Without any calendar nothing is written.
		if (calendarId == -1)
			return;
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
		values.put(CalendarContract.Events.TITLE, api.getCalendarStringField(FIELD_TITLE));
		values.put(CalendarContract.Events.DESCRIPTION, api.getCalendarStringField(FIELD_DESCRIPTION));
		values.put(CalendarContract.Events.EVENT_LOCATION, api.getCalendarStringField(FIELD_LOCATION));
		values.put(CalendarContract.Events.DTSTART, parse(api.getCalendarStringField(FIELD_START)));
		values.put(CalendarContract.Events.DTEND, parse(api.getCalendarStringField(FIELD_END)));
		// The event stores the device's zone id next to its times.
		values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		Uri event = resolver.insert(CalendarContract.Events.CONTENT_URI, values);
		// A failed insert adds no attendees and no reminder.
		if (event == null)
			return;
		// The new event's id is the last segment of the returned URI; attendees and the reminder
		// are tied to it.
		long eventId = Long.parseLong(event.getLastPathSegment());
		String[] attendees = api.getCalendarStringArrayField(FIELD_ATTENDEES);
		if (attendees != null)
			for (String email : attendees)
			{
				ContentValues attendee = new ContentValues();
				attendee.put(CalendarContract.Attendees.EVENT_ID, eventId);
				attendee.put(CalendarContract.Attendees.ATTENDEE_EMAIL, email);
				resolver.insert(CalendarContract.Attendees.CONTENT_URI, attendee);
			}
		int minutes = api.getCalendarIntField(FIELD_REMINDER);
		// A negative value such as -1 adds no reminder; otherwise an alert is set that many
		// minutes before the start.
		if (minutes >= 0)
		{
			ContentValues reminder = new ContentValues();
			reminder.put(CalendarContract.Reminders.EVENT_ID, eventId);
			reminder.put(CalendarContract.Reminders.MINUTES, minutes);
			reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
			resolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder);
		}
	}
}
