/*
 * Runs the app's activities under Robolectric as a phone driven by a script: main starts Run
 * through JUnit, and Run starts the server, launches MainActivity and passes each script line to
 * command(). After every command, settle() runs the main looper, queued background tasks, new
 * notifications and media until the app waits again. print() then renders the top activity as text
 * with numbered targets, which the next command's find() looks up in targets and labels.
 * Activities live in the stack of Screen entries, and startScreen, finishedActivities and close
 * move them through their lifecycle. Intents for other packages go to otherApp, which answers some
 * of them itself, and while a dialog shows, m_nDialogTargets limits find to that dialog's targets.
 */
package com.jalnolix.mobiletogether.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone: the start of the app. It runs MainActivity under Robolectric with the
 * server stand-in (SurveyServer) up, starts the activities the app starts and hands back their
 * results, prints each screen as text and takes commands from a script file or standard input:
 *
 *   show | tap T | type T text | select T item | check item | slide T n | scroll T dy | button label
 *   date yyyy-mm-dd | time hh:mm | back | menu label | rotate | wait seconds
 *   home | open | kill | restart | shortcut server path | notification key=value... | screenshot file.png
 *   server stop|start | server reserve|login|open|remove path | server expire | server expire-password user
 *   server certificate self-signed|signed | corrupt file-name | pinch factor | drag dx dy | allow | deny
 *   tag text|uri content | nfc on|off | location lat lon | location on|off | code FORMAT text
 *   push key=value... | token text | notification tap [button] | crash [message] | quit
 *
 * The server commands are its administrator's: reserve a solution for named users, ask for a log-in,
 * open it again, take it off, end the sessions, make a user change the password, serve over HTTPS
 * with a certificate no one signed. corrupt cuts each file of the app's data of that name in half.
 *
 * T is a number shown in brackets on the screen, a text on it, or an @id. Intents for other apps are
 * printed; see answer() for the results the phone gives them.
 */
public class Phone
{
	public static void main(String[] args)
	{
		if (args.length > 0)
			System.setProperty("phone.script", args[0]);
		Result result = JUnitCore.runClasses(Run.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** the phone's run under Robolectric */
	@RunWith(RobolectricTestRunner.class)
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public static class Run
	{
		@Test
		public void run() throws Exception
		{
			String script = System.getProperty("phone.script");
			Phone phone = new Phone(System.out);
			phone.start();
			try (BufferedReader in = new BufferedReader(script != null ? new FileReader(script) : new InputStreamReader(System.in)))
			{
				phone.run(in);
			}
			finally
			{
				phone.stop();
			}
		}
	}

	/** an activity on the phone's stack */
	static class Screen
	{
		ActivityController<? extends Activity> controller;
		Intent intent;
		int requestCode = -1;
		Screen caller;
		boolean stopped;

		Activity activity()
		{
			return controller.get();
		}
	}

	final PrintStream out;
	SurveyServer server;
	final File storeDirectory;
	private final ExecutorService m_oBackground = Executors.newSingleThreadExecutor();
	private final AtomicInteger m_nRunning = new AtomicInteger();
	final List<Screen> stack = new ArrayList<Screen>();
	/** what the last screen showed: the views and cells a command can name */
	final List<Object> targets = new ArrayList<Object>();
	final List<String> labels = new ArrayList<String>();
	/** intents for other apps, as printed */
	final List<Intent> otherApps = new ArrayList<Intent>();
	private int m_nToasts = 0;
	private String m_sLastScreen = "";

	public Phone(PrintStream out)
	{
		this.out = out;
		storeDirectory = new File(System.getProperty("surveymaker.store", "target/server-store"));
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// starting and stopping

	private static boolean s_bHttpInstalled = false;

	/** the phone's HTTP stack is Android's: HttpURLConnection by OkHttp */
	@SuppressWarnings("deprecation")
	static synchronized void installHttp()
	{
		if (!s_bHttpInstalled)
			java.net.URL.setURLStreamHandlerFactory(new okhttp3.OkUrlFactory(new okhttp3.OkHttpClient()));
		s_bHttpInstalled = true;
	}

	/** starts the server stand-in and the app from the launcher */
	public void start() throws Exception
	{
		installHttp();
		installApps();
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(Phone::mediaInfo);
		org.robolectric.shadows.ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		org.robolectric.shadows.ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
		Robolectric.setupContentProvider(PhoneData.Contacts.class, "com.android.contacts");
		Robolectric.setupContentProvider(PhoneData.Calendar.class, "com.android.calendar");
		org.robolectric.shadows.ShadowNfcAdapter.setNfcHardwareExists(true);
		nfc(true);
		location(true);
		server = SurveyServer.start(new File("stubs/server"), storeDirectory);
		System.setProperty("surveymaker.server", server.url());
		freshProcess();
		ShadowPausedAsyncTask.overrideExecutor(command -> {
			m_nRunning.incrementAndGet();
			m_oBackground.execute(() -> {
				try
				{
					command.run();
				}
				finally
				{
					m_nRunning.decrementAndGet();
				}
			});
		});
		launch();
	}

	/** the storage fails: the first half of each file of that name in the app's data stays */
	private void corrupt(File folder, String name) throws Exception
	{
		File[] files = folder.listFiles();
		for (File file : files != null ? files : new File[0])
			if (file.isDirectory())
				corrupt(file, name);
			else if (file.getName().equals(name))
			{
				byte[] content = java.nio.file.Files.readAllBytes(file.toPath());
				java.nio.file.Files.write(file.toPath(), java.util.Arrays.copyOf(content, content.length / 2));
				out.println("corrupted " + file);
			}
	}

	/** what the server's administrator does; see the commands at the top */
	private void server(String[] args) throws Exception
	{
		String arg = args.length > 1 ? args[1] : "";
		switch (args[0])
		{
			case "stop":
				server.stop();
				break;
			case "start":
				server = SurveyServer.start(new File("stubs/server"), storeDirectory);
				System.setProperty("surveymaker.server", server.url());
				break;
			case "reserve":
			case "login":
				server.access.put(arg, args[0].equals("reserve") ? "named" : "login");
				break;
			case "open":
				server.access.remove(arg);
				server.removed.remove(arg);
				break;
			case "remove":
				server.removed.add(arg);
				break;
			case "expire":
				server.expireSessions();
				break;
			case "expire-password":
				server.mustChangePassword.add(arg);
				break;
			case "certificate":
				System.setProperty("surveymaker.server", arg.equals("self-signed") ? server.selfSignedUrl() : server.url());
				break;
			default:
				throw new IllegalArgumentException("unknown server command " + args[0]);
		}
	}

	/** the other apps of the phone, found by the intents they take: browser, camera, gallery, settings, dialer, messages, mail, chooser, code scanner */
	private static void installApps()
	{
		android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		filter.addDataScheme("https");
		installApp("phone.browser", filter);
		filter = new android.content.IntentFilter(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
		filter.addAction(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		installApp("phone.camera", filter);
		filter = new android.content.IntentFilter(Intent.ACTION_GET_CONTENT);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		try
		{
			filter.addDataType("image/*");
		}
		catch (android.content.IntentFilter.MalformedMimeTypeException e)
		{
			throw new IllegalStateException(e);
		}
		installApp("phone.gallery", filter);
		filter = new android.content.IntentFilter(android.provider.Settings.ACTION_NFC_SETTINGS);
		filter.addAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		installApp("phone.settings", filter);
		filter = new android.content.IntentFilter(Intent.ACTION_DIAL);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("tel");
		installApp("phone.dialer", filter);
		filter = new android.content.IntentFilter(Intent.ACTION_SENDTO);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("smsto");
		installApp("phone.messages", filter);
		filter = new android.content.IntentFilter(Intent.ACTION_SEND);
		filter.addAction(Intent.ACTION_SEND_MULTIPLE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		try
		{
			filter.addDataType("message/rfc822");
			filter.addDataType("text/*");
		}
		catch (android.content.IntentFilter.MalformedMimeTypeException e)
		{
			throw new IllegalStateException(e);
		}
		installApp("phone.mail", filter);
		filter = new android.content.IntentFilter(Intent.ACTION_CHOOSER);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		installApp("phone.chooser", filter);
		filter = new android.content.IntentFilter("com.google.zxing.client.android.SCAN");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		installApp("phone.scanner", filter);
	}

	/** NFC switched on or off in the phone's settings */
	void nfc(boolean on)
	{
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
		shadowOf(android.nfc.NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(on);
	}

	/** the phone's location services switched on or off */
	void location(boolean on)
	{
		android.location.LocationManager manager = (android.location.LocationManager)RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(manager).setLocationEnabled(on);
		shadowOf(manager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, on);
		shadowOf(manager).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, on);
	}

	/** the phone is at this place */
	void location(double latitude, double longitude)
	{
		android.location.Location location = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		android.location.LocationManager manager = (android.location.LocationManager)RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
	}

	/**
	 * An NFC tag with one text or URI record comes near the phone: the activity that listens for
	 * tags gets it. What the app writes to it is printed.
	 */
	void tag(String kind, String content) throws Exception
	{
		android.nfc.NdefRecord record = kind.equals("uri") ? android.nfc.NdefRecord.createUri(content) : android.nfc.NdefRecord.createTextRecord("en", content);
		final android.nfc.NdefMessage[] message = { new android.nfc.NdefMessage(record) };
		Class<?> service = Class.forName("android.nfc.INfcTag");
		Object tagService = java.lang.reflect.Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] { service }, (proxy, method, args) -> {
			switch (method.getName())
			{
				case "ndefRead":
					return message[0];
				case "ndefWrite":
					message[0] = (android.nfc.NdefMessage)args[1];
					// Only the language code is skipped from a text record's payload: the first
					// three bytes are a status byte and a two-letter code, as with the "en" that
					// tag() writes. A record with a longer code would print part of that code as
					// text.
					for (android.nfc.NdefRecord written : message[0].getRecords())
						out.println("tag written: " + (written.toUri() != null ? written.toUri() : new String(written.getPayload(), 3, written.getPayload().length - 3, java.nio.charset.StandardCharsets.UTF_8)));
					return 0;
				case "isNdef":
				case "isPresent":
				case "isTagUpToDate":
				case "ndefIsWritable":
					return true;
				default:
					return method.getReturnType() == int.class ? (Object)0 : method.getReturnType() == boolean.class ? (Object)false : null;
			}
		});
		Bundle ndef = new Bundle();
		ndef.putParcelable("ndefmsg", message[0]);
		ndef.putInt("ndefmaxlength", 496);
		ndef.putInt("ndefcardstate", 2);
		ndef.putInt("ndeftype", 2);
		android.nfc.Tag tag = ReflectionHelpers.callConstructor(android.nfc.Tag.class,
				ReflectionHelpers.ClassParameter.from(byte[].class, new byte[] { 4, 0x52, 0x1A, 0x7C }),
				ReflectionHelpers.ClassParameter.from(int[].class, new int[] { 6 }),
				ReflectionHelpers.ClassParameter.from(Bundle[].class, new Bundle[] { ndef }),
				ReflectionHelpers.ClassParameter.from(int.class, 1),
				ReflectionHelpers.ClassParameter.from(long.class, 1L),
				ReflectionHelpers.ClassParameter.from(service, tagService));
		// Robolectric's tag technologies do not connect through the tag: the phone's NFC service holds the NDEF connection
		ReflectionHelpers.callInstanceMethod(tag, "setConnectedTechnology", ReflectionHelpers.ClassParameter.from(int.class, 6));
		android.nfc.NfcAdapter adapter = android.nfc.NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
		Screen screen = top();
		// Only an activity with foreground dispatch enabled gets the tag here. Android would also
		// hand an unclaimed tag to activities whose manifest filters match it.
		if (!adapter.isEnabled() || screen == null || shadowOf(adapter).getEnabledActivity() != screen.activity())
		{
			out.println("no app listens for the tag");
			return;
		}
		screen.controller.newIntent(new Intent(android.nfc.NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(android.nfc.NfcAdapter.EXTRA_TAG, tag));
	}

	private com.google.firebase.messaging.FirebaseMessagingService messaging()
	{
		return Robolectric.buildService(MobileTogetherFirebaseMessagingService.class).create().get();
	}

	private int m_nNotifications = 0;

	private List<android.app.Notification> notifications()
	{
		android.app.NotificationManager manager = (android.app.NotificationManager)RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications();
	}

	/** the notifications the app posted since the last look, as the phone shows them */
	private boolean postedNotifications()
	{
		List<android.app.Notification> all = notifications();
		boolean changed = false;
		for (; m_nNotifications < all.size(); ++m_nNotifications)
		{
			android.app.Notification notification = all.get(m_nNotifications);
			StringBuilder text = new StringBuilder("notification: ").append(notification.extras.getCharSequence(android.app.Notification.EXTRA_TITLE))
					.append(" / ").append(notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
			if (notification.extras.getCharSequence(android.app.Notification.EXTRA_BIG_TEXT) != null)
				text.append(" / ").append(notification.extras.getCharSequence(android.app.Notification.EXTRA_BIG_TEXT));
			for (int i = 0; notification.actions != null && i < notification.actions.length; ++i)
				text.append(" (").append(notification.actions[i].title).append(')');
			out.println(text);
			changed = true;
		}
		return changed;
	}

	/** the user taps the latest notification, or one of its buttons */
	private void tapNotification(String button)
	{
		List<android.app.Notification> all = notifications();
		if (all.isEmpty())
			throw new IllegalArgumentException("no notification");
		android.app.Notification notification = all.get(all.size() - 1);
		android.app.PendingIntent pending = notification.contentIntent;
		for (int i = 0; notification.actions != null && i < notification.actions.length; ++i)
			if (notification.actions[i].title.toString().equalsIgnoreCase(button))
				pending = notification.actions[i].actionIntent;
		// The saved intent always opens as an activity screen. Android sends a PendingIntent made
		// for a broadcast or a service to that kind of receiver instead.
		startScreen(shadowOf(pending).getSavedIntent(), -1, null);
	}

	/** the next code that the scanner's camera sees */
	private String m_sNextCode = null;

	private static void installApp(String name, android.content.IntentFilter filter)
	{
		android.content.ComponentName app = new android.content.ComponentName(name, name + ".Main");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// the phone's media: decoder, voice, video screen, microphone

	/** how long a sound or video lasts in ms: a WAV file by its header, other readable media 2 s; -1 when it cannot be read */
	static int decode(String uri)
	{
		byte[] head = new byte[44];
		int length;
		try (java.io.InputStream in = uri.startsWith("http") ? new java.net.URL(uri).openStream() : new java.io.FileInputStream(uri.replaceFirst("^file://", "")))
		{
			length = in.readNBytes(head, 0, head.length);
		}
		catch (java.io.IOException e)
		{
			return -1;
		}
		java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(head).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		boolean wav = length == 44 && new String(head, 0, 4, java.nio.charset.StandardCharsets.US_ASCII).equals("RIFF")
				&& new String(head, 8, 4, java.nio.charset.StandardCharsets.US_ASCII).equals("WAVE");
		// The duration is the data size at byte 40 divided by the byte rate at byte 28, so 88200
		// bytes at 44100 bytes per second give 2000 ms. Any other readable file, whatever its real
		// length, counts as 2000 ms, whereas Android's player reads the duration from the media's
		// container.
		return wav ? (int)(header.getInt(40) * 1000L / header.getInt(28)) : 2000;
	}

	/** the phone's media player: what it finds in a source; one it cannot read fails as soon as it plays */
	static org.robolectric.shadows.ShadowMediaPlayer.MediaInfo mediaInfo(org.robolectric.shadows.util.DataSource source)
	{
		int duration = decode(String.valueOf((Object)ReflectionHelpers.getField(source, "dataSource")));
		// Durations under 1000 ms are raised to 1000. A source that cannot be read still prepares
		// and then fails 1 ms into playback, instead of failing when the player prepares it.
		org.robolectric.shadows.ShadowMediaPlayer.MediaInfo info = new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(Math.max(duration, 1000), 0);
		if (duration < 0)
			info.scheduleErrorAtOffset(1, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, android.media.MediaPlayer.MEDIA_ERROR_IO);
		return info;
	}

	private android.speech.tts.TextToSpeech m_oVoice;
	private int m_nSpoken = 0;
	private final java.util.Map<VideoView, long[]> m_arrVideos = new java.util.WeakHashMap<VideoView, long[]>();

	/**
	 * What the phone's media do by themselves: the voice speaks what the app gave it, a started
	 * video is read and shown and ends after its length, the microphone fills the file of a
	 * recording. True when something happened.
	 */
	private boolean media()
	{
		boolean changed = false;
		android.speech.tts.TextToSpeech tts = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
		if (tts != null && tts != m_oVoice && shadowOf(tts).getOnInitListener() != null)
		{
			// the phone's speech service has bound to the app
			m_oVoice = tts;
			m_nSpoken = 0;
			shadowOf(tts).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
			changed = true;
		}
		// Robolectric's voice reports the start and end of what it says; the phone makes it heard
		for (; tts != null && m_nSpoken < shadowOf(tts).getSpokenTextList().size(); ++m_nSpoken)
			out.println("speaks: " + shadowOf(tts).getSpokenTextList().get(m_nSpoken));
		Activity activity = activity();
		if (activity != null)
			for (VideoView video : views(activity.getWindow().getDecorView(), VideoView.class))
			{
				android.net.Uri uri = ReflectionHelpers.getField(video, "mUri");
				long[] playing = m_arrVideos.get(video);
				if (shadowOf(video).getCurrentVideoState() != org.robolectric.shadows.ShadowVideoView.START || uri == null)
					continue;
				if (playing == null || playing[0] != uri.hashCode())
				{
					int duration = decode(uri.toString());
					m_arrVideos.put(video, new long[] { uri.hashCode(), android.os.SystemClock.uptimeMillis() + duration });
					if (duration < 0)
						shadowOf(video).getOnErrorListener().onError(new android.media.MediaPlayer(), android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, android.media.MediaPlayer.MEDIA_ERROR_IO);
					else
					{
						out.println("video plays: " + uri);
						shadowOf(video).getOnPreparedListener().onPrepared(new android.media.MediaPlayer());
					}
					changed = true;
				}
				else if (android.os.SystemClock.uptimeMillis() >= playing[1])
				{
					playing[1] = Long.MAX_VALUE;
					shadowOf(video).getOnCompletionListener().onCompletion(new android.media.MediaPlayer());
					changed = true;
				}
			}
		android.media.MediaRecorder recorder = ReflectionHelpers.getStaticField(MobileTogetherWorkingActivity.class, "s_m_oAudioRecorder");
		if (recorder != null && shadowOf(recorder).getState() == org.robolectric.shadows.ShadowMediaRecorder.STATE_RECORDING)
		{
			File file = new File(shadowOf(recorder).getOutputPath());
			if (!file.exists())
				try (FileOutputStream sound = new FileOutputStream(file))
				{
					// The bytes are written once, when the output file does not yet exist, and
					// carry no container header. A real recorder keeps writing encoded audio for
					// as long as it records.
					sound.write(new byte[1024]); // a second of silence
					out.println("microphone records into " + file);
				}
				catch (java.io.IOException e)
				{
					out.println("microphone cannot write " + file);
				}
		}
		return changed;
	}

	private static String matrixOffset(ImageView image)
	{
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		return Math.round(values[android.graphics.Matrix.MTRANS_X]) + "," + Math.round(values[android.graphics.Matrix.MTRANS_Y]);
	}

	/** two fingers spread (factor above 1) or pinch on the view's centre */
	public void pinch(View view, float factor)
	{
		float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f, start = 100f;
		long time = android.os.SystemClock.uptimeMillis();
		touch(view, time, MotionEvent.ACTION_DOWN, cx - start, cy);
		touch(view, time, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - start, cy, cx + start, cy);
		for (int step = 1; step <= 10; ++step)
		{
			float d = start * (1 + (factor - 1) * step / 10f);
			touch(view, time + step * 20, MotionEvent.ACTION_MOVE, cx - d, cy, cx + d, cy);
		}
		float end = start * factor;
		touch(view, time + 220, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - end, cy, cx + end, cy);
		touch(view, time + 240, MotionEvent.ACTION_UP, cx - end, cy);
	}

	/** one finger moves over the view */
	public void drag(View view, float dx, float dy)
	{
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		long time = android.os.SystemClock.uptimeMillis();
		touch(view, time, MotionEvent.ACTION_DOWN, x, y);
		for (int step = 1; step <= 5; ++step)
			touch(view, time + step * 20, MotionEvent.ACTION_MOVE, x + dx * step / 5f, y + dy * step / 5f);
		touch(view, time + 120, MotionEvent.ACTION_UP, x + dx, y + dy);
	}

	private static void touch(View view, long time, int action, float... xy)
	{
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; ++i)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		MotionEvent event = MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	static <T> List<T> views(View view, Class<T> kind)
	{
		List<T> found = new ArrayList<T>();
		if (kind.isInstance(view))
			found.add(kind.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); ++i)
				found.addAll(views(((ViewGroup)view).getChildAt(i), kind));
		return found;
	}

	/** a tap on the app's icon */
	public void launch()
	{
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClassName(RuntimeEnvironment.getApplication(), "com.jalnolix.surveymaker.MainActivity");
		startScreen(intent, -1, null);
		settle();
		print();
	}

	public void stop()
	{
		for (int i = stack.size() - 1; i >= 0; --i)
			close(stack.get(i));
		stack.clear();
		if (server != null)
			server.stop();
		m_oBackground.shutdownNow();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// activities

	Screen top()
	{
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	public Activity activity()
	{
		return top() != null ? top().activity() : null;
	}

	@SuppressWarnings("unchecked")
	private void startScreen(Intent intent, int requestCode, Screen caller)
	{
		Class<? extends Activity> type;
		try
		{
			type = (Class<? extends Activity>)Class.forName(intent.getComponent().getClassName());
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
		// FLAG_ACTIVITY_CLEAR_TASK is the only flag acted on here. Every start pushes a new
		// Screen, so the launch modes and other intent flags that Android honours have no effect.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
		{
			for (int i = stack.size() - 1; i >= 0; --i)
				close(stack.get(i));
			stack.clear();
			caller = null;
		}
		Screen previous = top();
		if (previous != null && (previous.stopped || previous.activity().isFinishing()))
			previous = null;
		if (previous != null)
			previous.controller.pause();
		Screen screen = new Screen();
		screen.intent = intent;
		screen.requestCode = requestCode;
		screen.caller = caller;
		screen.controller = Robolectric.buildActivity(type, intent).setup();
		stack.add(screen);
		if (previous != null && !previous.activity().isFinishing())
		{
			previous.controller.saveInstanceState(new Bundle()).stop();
			previous.stopped = true;
		}
	}

	private void close(Screen screen)
	{
		try
		{
			Activity activity = screen.activity();
			if (!activity.isDestroyed())
			{
				if (!screen.stopped)
					screen.controller.pause().stop();
				screen.controller.destroy();
			}
		}
		catch (RuntimeException e)
		{
			out.println("!! " + e);
		}
	}

	/** lets the app run until it waits for the user again */
	public void settle()
	{
		long busySince = 0;
		for (int round = 0; round < 2000; ++round)
		{
			shadowOf(Looper.getMainLooper()).idle();
			boolean changed = startedActivities() | finishedActivities();
			if (m_nRunning.get() > 0)
			{
				// a long task (a download on a slow line) runs on while the user sees its progress
				if (busySince == 0)
					busySince = System.currentTimeMillis();
				else if (System.currentTimeMillis() - busySince > 2000)
					return;
				sleep(5);
				continue;
			}
			busySince = 0;
			if (changed | postedNotifications() || media())
				continue;
			// the display shows a frame, and short delays pass, like the delayed progress dialog
			drawFrame();
			// Each quiet round moves the main looper's clock 300 ms ahead, so delayed callbacks
			// fire without real waiting. Time on the phone therefore runs ahead of the wall clock.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			if (m_nRunning.get() == 0 && !startedActivities() && !finishedActivities() && !media())
				return;
		}
	}

	private Bitmap m_oFrame = null;

	/** draws the screen as the display would, which lets views react to being shown */
	private void drawFrame()
	{
		Activity activity = activity();
		if (activity == null)
			return;
		View decor = activity.getWindow().getDecorView();
		if (decor.getWidth() <= 0 || decor.getHeight() <= 0)
			return;
		if (m_oFrame == null || m_oFrame.getWidth() != decor.getWidth() || m_oFrame.getHeight() != decor.getHeight())
			m_oFrame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(m_oFrame));
	}

	private static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	private ShadowActivity.PermissionsRequest m_oPermissionRequest;
	private Activity m_oPermissionAsker;

	/** the user's answer to the permissions the app asked for */
	public void answerPermissions(boolean allow)
	{
		if (m_oPermissionRequest == null)
			throw new IllegalArgumentException("nothing asks for a permission");
		String[] names = m_oPermissionRequest.requestedPermissions;
		int[] results = new int[names.length];
		// One answer applies to every permission in the request. Android's dialog asks about each
		// permission group separately, so a user there can allow some and deny others.
		java.util.Arrays.fill(results, allow ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED);
		if (allow)
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
		ShadowActivity.PermissionsRequest request = m_oPermissionRequest;
		m_oPermissionRequest = null;
		// as the system hands the answer back: the activity may ask again
		ReflectionHelpers.setField(m_oPermissionAsker, "mHasCurrentPermissionsRequest", false);
		m_oPermissionAsker.onRequestPermissionsResult(request.requestCode, names, results);
	}

	private boolean startedActivities()
	{
		boolean changed = false;
		while (true)
		{
			Activity activity = activity();
			ShadowActivity.IntentForResult started = activity != null ? shadowOf(activity).getNextStartedActivityForResult() : null;
			Intent intent;
			int requestCode;
			if (started != null)
			{
				intent = started.intent;
				requestCode = started.requestCode;
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			else
			{
				intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				requestCode = -1;
			}
			if (intent == null)
				return changed;
			changed = true;
			if (android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()) && activity != null)
			{
				// the phone asks the user
				m_oPermissionRequest = shadowOf(activity).getLastRequestedPermission();
				m_oPermissionAsker = activity;
			}
			else if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))
				startScreen(intent, requestCode, top());
			else
				otherApp(intent, requestCode);
		}
	}

	/** finished activities go: their result reaches the caller, which comes back to the front */
	private boolean finishedActivities()
	{
		boolean changed = false;
		for (int i = stack.size() - 1; i >= 0; --i)
		{
			Screen screen = stack.get(i);
			if (!screen.activity().isFinishing())
				continue;
			changed = true;
			boolean wasTop = i == stack.size() - 1;
			stack.remove(i);
			if (!screen.stopped && !screen.activity().isDestroyed())
			{
				screen.controller.pause();
				screen.stopped = true;
				screen.controller.stop();
			}
			Screen below = top();
			if (screen.requestCode >= 0 && screen.caller != null && stack.contains(screen.caller))
			{
				ShadowActivity finished = shadowOf(screen.activity());
				shadowOf(screen.caller.activity()).callOnActivityResult(screen.requestCode, finished.getResultCode(), finished.getResultIntent());
			}
			if (wasTop && below != null && !below.activity().isFinishing())
			{
				if (below.stopped)
					below.controller.restart();
				below.stopped = false;
				below.controller.resume();
			}
			close(screen);
		}
		return changed;
	}

	/**
	 * An intent for another app: printed, and for a result the phone answers as a user would:
	 * a photo or a picked image, a recorded video, a scanned code, or nothing for the rest.
	 */
	private void otherApp(Intent intent, int requestCode)
	{
		otherApps.add(intent);
		out.println(">> other app: " + describeIntent(intent));
		if (requestCode < 0 || top() == null)
			return;
		Intent data = answer(intent);
		// The result arrives at once while the caller stays resumed. On Android, the caller would
		// first be paused and stopped behind the other app and would get the result as it comes
		// back.
		shadowOf(top().activity()).callOnActivityResult(requestCode, data != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
	}

	/**
	 * The results the other apps give: the camera takes stubs/phone/photo.png as its photo and
	 * records a video, the gallery picks that photo, the scanner reads the code set with the
	 * code command; the rest give none.
	 */
	protected Intent answer(Intent intent)
	{
		File photo = new File("stubs/phone/photo.png");
		try
		{
			if (android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()))
			{
				android.net.Uri output = intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
				try (java.io.OutputStream to = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output))
				{
					to.write(java.nio.file.Files.readAllBytes(photo.toPath()));
				}
				return new Intent();
			}
			if (Intent.ACTION_GET_CONTENT.equals(intent.getAction()))
			{
				File pictures = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
				pictures.mkdirs();
				File picked = new File(pictures, photo.getName());
				java.nio.file.Files.copy(photo.toPath(), picked.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				return new Intent().setData(android.net.Uri.fromFile(picked));
			}
		}
		catch (java.io.IOException e)
		{
			out.println("the camera fails: " + e.getMessage());
			return null;
		}
		if ("com.google.zxing.client.android.SCAN".equals(intent.getAction()))
		{
			if (m_sNextCode == null)
				return null;
			String[] code = m_sNextCode.split(" ", 2);
			m_sNextCode = null;
			return new Intent().putExtra("SCAN_RESULT", code[1]).putExtra("SCAN_RESULT_FORMAT", code[0]);
		}
		if (android.provider.MediaStore.ACTION_VIDEO_CAPTURE.equals(intent.getAction()))
		{
			File folder = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM);
			folder.mkdirs();
			File video = new File(folder, "VID_" + (++m_nRecordings) + ".mp4");
			try (FileOutputStream recording = new FileOutputStream(video))
			{
				// The file holds zeros only, so decode() does not find a WAV header in it and
				// gives it 2000 ms when the app plays it.
				recording.write(new byte[4096]); // the camera's recording: a stand-in for two seconds of video
			}
			catch (java.io.IOException e)
			{
				return null;
			}
			return new Intent().setData(android.net.Uri.fromFile(video));
		}
		return null;
	}

	private int m_nRecordings = 0;

	static String describeIntent(Intent intent)
	{
		StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
		if (intent.getData() != null)
			text.append(' ').append(intent.getData());
		if (intent.getType() != null)
			text.append(" type=").append(intent.getType());
		Bundle extras = intent.getExtras();
		if (extras != null)
			for (String key : new java.util.TreeSet<String>(extras.keySet()))
			{
				Object value = extras.get(key);
				if (value instanceof Intent)
					value = "[" + describeIntent((Intent)value) + "]";
				else if (value instanceof Object[])
					value = java.util.Arrays.toString((Object[])value);
				text.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(value);
			}
		return text.toString();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// the screen as text

	public void print()
	{
		out.print(screen());
		out.flush();
	}

	/** the screen: activity title, views, table cells, the menu, a dialog and new toasts */
	public String screen()
	{
		targets.clear();
		labels.clear();
		StringBuilder text = new StringBuilder();
		Activity activity = activity();
		if (activity == null)
			return "== (no app on screen)\n";
		text.append("== ").append(activity.getClass().getSimpleName());
		if (activity.getTitle() != null)
			text.append(" \"").append(activity.getTitle()).append('"');
		text.append(" ==\n");
		View content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
		if (content != null)
			describe(activity, content, text, 1);
		List<String> menu = menuItems(activity);
		if (!menu.isEmpty())
			text.append("  menu: ").append(String.join(" | ", menu)).append('\n');
		Dialog dialog = shownDialog();
		m_nDialogTargets = -1;
		if (m_oPermissionRequest != null && m_oPermissionAsker == activity)
		{
			m_nDialogTargets = targets.size();
			text.append("  -- the phone asks: allow ").append(activity.getString(MobileTogetherAppBase.GetInstance().GetResourceId_AppName())).append(" to use ")
					.append(String.join(", ", new java.util.TreeSet<String>(java.util.Arrays.asList(m_oPermissionRequest.requestedPermissions))).replace("android.permission.", ""))
					.append("? (allow | deny)\n");
		}
		if (dialog != null && dialog.isShowing() && ownerOf(dialog) == activity)
		{
			m_nDialogTargets = targets.size(); // a dialog covers the screen: only its own targets answer
			describeDialog(activity, dialog, text);
		}
		if (ShadowToast.shownToastCount() > m_nToasts)
		{
			m_nToasts = ShadowToast.shownToastCount();
			text.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		m_sLastScreen = text.toString();
		return m_sLastScreen;
	}

	private String target(Object view, String label)
	{
		targets.add(view);
		labels.add(label);
		return "[" + targets.size() + "] ";
	}

	private static String id(Activity activity, View view)
	{
		if (activity instanceof MobileTogetherWorkingActivity)
		{
			Long id = ((MobileTogetherWorkingActivity)activity).viewIds.getViewId(view);
			if (id != null)
				return " #" + id;
		}
		if (view.getId() != View.NO_ID)
		{
			try
			{
				return " @" + view.getResources().getResourceEntryName(view.getId());
			}
			catch (RuntimeException e)
			{
				return "";
			}
		}
		return "";
	}

	private void describe(Activity activity, View view, StringBuilder text, int depth)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		String indent = "  ".repeat(depth);
		String state = view.isEnabled() ? "" : " (disabled)";
		if (view instanceof OnDemandTableLayout)
		{
			OnDemandTableLayout table = (OnDemandTableLayout)view;
			text.append(indent).append("Table").append(id(activity, view)).append('\n');
			List<ControlDesignData> cells = new ArrayList<ControlDesignData>();
			for (int i = 0; i < table.cells.size(); ++i)
				if (table.cells.valueAt(i).visible)
					cells.add(table.cells.valueAt(i));
			cells.sort((a, b) -> a.boundsRect.top != b.boundsRect.top ? Integer.compare(a.boundsRect.top, b.boundsRect.top) : Integer.compare(a.boundsRect.left, b.boundsRect.left));
			for (ControlDesignData cell : cells)
			{
				long key = table.cells.keyAt(table.cells.indexOfValue(cell));
				text.append(indent).append("  ").append(target(new Object[] { table, cell }, cell.text)).append("Cell \"").append(cell.text).append("\" #").append(key).append('\n');
			}
		}
		else if (view instanceof ListView && !(view.getParent() instanceof Spinner))
		{
			// a list's items, each a target; tapping one is a click on its row
			ListView list = (ListView)view;
			text.append(indent).append("List").append(id(activity, view)).append('\n');
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); ++i)
				text.append(indent).append("  ").append(target(new Object[] { list, i }, String.valueOf(list.getAdapter().getItem(i)))).append("Item \"")
						.append(list.getAdapter().getItem(i)).append("\"\n");
			return;
		}
		else if (view instanceof EditText)
		{
			EditText edit = (EditText)view;
			text.append(indent).append(target(view, String.valueOf(edit.getHint()))).append("Edit").append(id(activity, view)).append(" \"").append(edit.getText()).append('"');
			if (edit.getHint() != null && edit.getHint().length() > 0)
				text.append(" hint=\"").append(edit.getHint()).append('"');
			text.append(state).append('\n');
		}
		else if (view instanceof CompoundButton)
		{
			CompoundButton button = (CompoundButton)view;
			text.append(indent).append(target(view, button.getText().toString())).append(view.getClass().getSimpleName()).append(id(activity, view))
					.append(button.isChecked() ? " [x] \"" : " [ ] \"").append(button.getText()).append('"').append(state).append('\n');
		}
		else if (view instanceof CheckedTextView)
		{
			CheckedTextView choice = (CheckedTextView)view;
			text.append(indent).append(target(view, choice.getText().toString())).append(view instanceof ChoiceItemView && !((ChoiceItemView)view).multiple ? "Radio" : "Check")
					.append(id(activity, view)).append(choice.isChecked() ? " [x] \"" : " [ ] \"").append(choice.getText()).append('"').append(state).append('\n');
		}
		else if (view instanceof Button)
		{
			Button button = (Button)view;
			text.append(indent).append(target(view, button.getText().toString())).append(view instanceof PlusMinusButton ? "RowButton" : "Button")
					.append(id(activity, view)).append(" \"").append(button.getText()).append('"').append(state).append('\n');
		}
		else if (view instanceof Spinner)
		{
			Spinner spinner = (Spinner)view;
			Object selected = spinner.getSelectedItem();
			StringBuilder items = new StringBuilder();
			for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); ++i)
				items.append(i > 0 ? "; " : "").append(spinner.getAdapter().getItem(i));
			text.append(indent).append(target(view, String.valueOf(selected))).append("Combo").append(id(activity, view)).append(" \"").append(selected)
					.append("\" of (").append(items).append(')').append(state).append('\n');
		}
		else if (view instanceof SeekBar)
		{
			SeekBar slider = (SeekBar)view;
			text.append(indent).append(target(view, "slider")).append("Slider").append(id(activity, view)).append(' ').append(slider.getProgress()).append('/').append(slider.getMax()).append(state).append('\n');
		}
		else if (view instanceof ImageView)
		{
			ImageView image = (ImageView)view;
			String size = image.getDrawable() != null ? image.getDrawable().getIntrinsicWidth() + "x" + image.getDrawable().getIntrinsicHeight() : "empty";
			text.append(indent).append(target(view, String.valueOf(image.getContentDescription()))).append("Image").append(id(activity, view)).append(' ').append(size)
					.append(image.getContentDescription() != null ? " \"" + image.getContentDescription() + "\"" : "")
					.append(view instanceof TouchImageView ? String.format(Locale.ROOT, " zoom %.1f at %s", ((TouchImageView)view).getZoom(), matrixOffset(image)) : "").append('\n');
		}
		else if (view instanceof MyRichTextView)
		{
			String html = ((MyRichTextView)view).m_CallBack.m_sContent;
			text.append(indent).append(target(view, "richtext")).append("RichText").append(id(activity, view)).append(" \"")
					.append(html != null ? html.replaceAll("<[^>]*>", "").trim() : "").append("\"\n");
		}
		else if (view instanceof VideoView)
		{
			VideoPlayerView video = view instanceof VideoPlayerView ? (VideoPlayerView)view : null;
			text.append(indent).append(target(view, "video")).append("Video").append(id(activity, view))
					.append(video != null && video.videoPath != null ? " " + video.videoPath : "").append(video != null && video.isVideoPlaying() ? " playing" : "").append('\n');
		}
		else if (view instanceof TextView)
		{
			TextView label = (TextView)view;
			text.append(indent).append(target(view, label.getText().toString())).append(view instanceof LoadingTextView ? "Loading" : "Text").append(id(activity, view))
					.append(" \"").append(label.getText()).append('"').append(state).append('\n');
		}
		else if (view instanceof DividerView)
			text.append(indent).append("Line ———").append(id(activity, view)).append('\n');
		else if (view instanceof VerticalLineView)
			text.append(indent).append("Line |").append(id(activity, view)).append('\n');
		if (view instanceof TabWidget)
		{
			TabWidget tabs = (TabWidget)view;
			for (int i = 0; i < tabs.getTabCount(); ++i)
			{
				View tab = tabs.getChildTabViewAt(i);
				TextView title = tab.findViewById(android.R.id.title);
				String name = title != null ? title.getText().toString() : "tab " + i;
				text.append(indent).append(target(tab, name)).append("Tab \"").append(name).append('"').append(tab.isSelected() ? " (selected)" : "").append('\n');
			}
			return;
		}
		if (view instanceof ViewGroup && !(view instanceof Spinner) && !(view instanceof WebView) && !(view instanceof VideoView))
		{
			ViewGroup group = (ViewGroup)view;
			for (int i = 0; i < group.getChildCount(); ++i)
				describe(activity, group.getChildAt(i), text, view instanceof OnDemandTableLayout ? depth + 1 : depth);
		}
	}

	private int m_nDialogTargets = -1;

	/** the dialog on top: the last one shown that still shows */
	static Dialog shownDialog()
	{
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; --i)
			if (shown.get(i).isShowing())
				return shown.get(i);
		return ShadowDialog.getLatestDialog();
	}

	private static Context ownerOf(Dialog dialog)
	{
		Context context = dialog.getContext();
		while (!(context instanceof Activity) && context instanceof ContextWrapper)
			context = ((ContextWrapper)context).getBaseContext();
		return context;
	}

	private void describeDialog(Activity activity, Dialog dialog, StringBuilder text)
	{
		if (dialog instanceof ProgressDialog)
		{
			text.append("  -- progress \"").append(ReflectionHelpers.getField(dialog, "mMessage") != null ? ReflectionHelpers.getField(dialog, "mMessage") : "").append("\"\n");
			return;
		}
		text.append("  -- dialog");
		if (dialog instanceof AlertDialog)
		{
			CharSequence title = shadowOf((AlertDialog)dialog).getTitle();
			CharSequence message = shadowOf((AlertDialog)dialog).getMessage();
			if (title != null && title.length() > 0)
				text.append(" \"").append(title).append('"');
			text.append('\n');
			if (message != null && message.length() > 0)
				text.append("     ").append(message.toString().replace("\n", "\n     ")).append('\n');
			if (dialog instanceof DatePickerDialog)
			{
				android.widget.DatePicker picker = ((DatePickerDialog)dialog).getDatePicker();
				text.append(String.format(Locale.ROOT, "     date %04d-%02d-%02d%n", picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth()));
			}
			else if (dialog instanceof TimePickerDialog)
				text.append("     time\n");
			else
			{
				ListView list = ((AlertDialog)dialog).getListView();
				View custom = shadowOf((AlertDialog)dialog).getView();
				if (list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0 && list.getVisibility() == View.VISIBLE && list.getParent() != null)
					describeList(list, text);
				if (custom instanceof ListView)
					describeList((ListView)custom, text);
				else if (custom != null)
					describe(activity, custom, text, 3);
			}
			for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL })
			{
				Button button = ((AlertDialog)dialog).getButton(which);
				if (button != null && button.getVisibility() == View.VISIBLE && button.getText().length() > 0)
					text.append("     ").append(target(button, button.getText().toString())).append("(").append(button.getText()).append(")\n");
			}
		}
		else
			text.append('\n');
	}

	private void describeList(ListView list, StringBuilder text)
	{
		for (int i = 0; i < list.getAdapter().getCount(); ++i)
		{
			Object item = list.getAdapter().getItem(i);
			boolean checked = list.isItemChecked(i);
			if (list.getAdapter() instanceof MultiSelectAdapter && ((MultiSelectAdapter)list.getAdapter()).checkedItems != null)
				checked = ((MultiSelectAdapter)list.getAdapter()).checkedItems[i];
			text.append("     ").append(target(new Object[] { list, i }, String.valueOf(item))).append(checked ? "[x] " : "[ ] ").append(item).append('\n');
		}
	}

	private List<String> menuItems(Activity activity)
	{
		List<String> titles = new ArrayList<String>();
		// Only onCreateOptionsMenu fills this fresh menu. Android also calls onPrepareOptionsMenu
		// before showing a menu, so items hidden or changed there appear here as first created.
		RoboMenu menu = new RoboMenu(activity);
		if (activity.onCreateOptionsMenu(menu))
			for (int i = 0; i < menu.size(); ++i)
				if (menu.getItem(i).getTitle() != null && menu.getItem(i).getTitle().length() > 0)
					titles.add(menu.getItem(i).getTitle() + (menu.getItem(i).isEnabled() ? "" : " (disabled)"));
		return titles;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// commands

	/** runs the commands of the reader until quit or its end */
	public void run(BufferedReader in) throws Exception
	{
		String line;
		while ((line = in.readLine()) != null)
		{
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			out.println("> " + line);
			if (line.equals("quit"))
				return;
			try
			{
				command(line);
			}
			catch (RuntimeException e)
			{
				out.println("!! " + e.getMessage());
			}
			settle();
			print();
		}
	}

	/** one command, as typed */
	public void command(String line) throws Exception
	{
		String[] words = line.split("\\s+", 2);
		String rest = words.length > 1 ? words[1] : "";
		switch (words[0])
		{
			case "show":
				break;
			case "tap":
				tap(find(rest));
				break;
			case "type":
			{
				int split = splitTarget(rest);
				type(find(rest.substring(0, split), EditText.class), rest.substring(split).trim());
				break;
			}
			case "select":
			{
				int split = splitTarget(rest);
				select(find(rest.substring(0, split), Spinner.class), rest.substring(split).trim());
				break;
			}
			case "check":
				tap(find(rest));
				break;
			case "slide":
			{
				int split = splitTarget(rest);
				slide(find(rest.substring(0, split), SeekBar.class), Integer.parseInt(rest.substring(split).trim()));
				break;
			}
			case "button":
				tap(find(rest));
				break;
			case "scroll":
			{
				int split = splitTarget(rest);
				Object target = find(rest.substring(0, split));
				View view = target instanceof Object[] ? (View)((Object[])target)[0] : (View)target;
				while (view != null && !(view instanceof android.widget.ScrollView) && !(view instanceof androidx.core.widget.NestedScrollView))
					view = view.getParent() instanceof View ? (View)view.getParent() : null;
				if (view == null)
					throw new IllegalArgumentException("not in a scroll view");
				view.scrollBy(0, Integer.parseInt(rest.substring(split).trim()));
				break;
			}
			case "date":
			{
				String[] parts = rest.split("-");
				DatePickerDialog dialog = (DatePickerDialog)shownDialog();
				dialog.updateDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				break;
			}
			case "time":
			{
				String[] parts = rest.split(":");
				TimePickerDialog dialog = (TimePickerDialog)shownDialog();
				dialog.updateTime(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				break;
			}
			case "back":
				back();
				break;
			case "menu":
				menu(rest.replaceAll("^\"|\"$", ""));
				break;
			case "rotate":
				rotate();
				break;
			case "wait":
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long)(Double.parseDouble(rest) * 1000)));
				break;
			case "screenshot":
				screenshot(new File(rest));
				out.println("screenshot " + new File(rest).getAbsolutePath());
				break;
			case "restart":
				restart();
				break;
			case "kill":
				kill();
				break;
			case "home":
				home();
				break;
			case "open":
				open();
				break;
			case "shortcut":
			{
				String[] parts = rest.split("\\s+", 2);
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setClassName(RuntimeEnvironment.getApplication(), "com.jalnolix.surveymaker.MainActivity");
				intent.putExtra(MobileTogetherActivityBase.SHORTCUT_SERVER, parts[0]);
				intent.putExtra(MobileTogetherActivityBase.SHORTCUT_PATH, parts[1]);
				startScreen(intent, -1, null);
				break;
			}
			case "push":
			{
				// a message from the push service reaches the app's messaging service
				com.google.firebase.messaging.RemoteMessage.Builder message = new com.google.firebase.messaging.RemoteMessage.Builder("surveymaker@fcm.example");
				java.util.regex.Matcher pair = java.util.regex.Pattern.compile("([\\w-]+)=(\"[^\"]*\"|\\S+)").matcher(rest);
				while (pair.find())
					message.addData(pair.group(1), pair.group(2).replaceAll("^\"|\"$", ""));
				messaging().onMessageReceived(message.build());
				break;
			}
			case "token":
				messaging().onNewToken(rest);
				break;
			case "crash":
			{
				// an error the app does not catch: the system hands it to the app's handler
				Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
				// After the handler returns, the run goes on with the same activities. On Android
				// the process would normally end after an uncaught exception.
				out.println(handler != null ? "the app crashes" : "the app crashes; nothing handles it");
				if (handler != null)
					handler.uncaughtException(Thread.currentThread(), new IllegalStateException(rest.isEmpty() ? "crash" : rest));
				break;
			}
			case "notification":
				if (rest.equals("tap") || rest.startsWith("tap "))
				{
					tapNotification(rest.substring(3).trim());
					break;
				}
			{
				// a tapped notification: the message's data are the extras of MainActivity's intent
				Intent intent = new Intent();
				intent.setClassName(RuntimeEnvironment.getApplication(), "com.jalnolix.surveymaker.MainActivity");
				for (String pair : rest.split("\\s+"))
					intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
				// startScreen acts only on FLAG_ACTIVITY_CLEAR_TASK, so this flag does not clear a
				// MainActivity already on the stack; a new one is pushed above it.
				startScreen(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), -1, null);
				break;
			}
			case "server":
				server(rest.split("\\s+"));
				break;
			case "tag":
			{
				String[] parts = rest.split("\\s+", 2);
				tag(parts[0], parts[1]);
				break;
			}
			case "nfc":
				nfc(rest.equals("on"));
				break;
			case "location":
				if (rest.equals("on") || rest.equals("off"))
					location(rest.equals("on"));
				else
					location(Double.parseDouble(rest.split("\\s+")[0]), Double.parseDouble(rest.split("\\s+")[1]));
				break;
			case "code":
				m_sNextCode = rest;
				break;
			case "allow":
			case "deny":
				answerPermissions(words[0].equals("allow"));
				break;
			case "pinch":
				pinch(views(activity().getWindow().getDecorView(), TouchImageView.class).get(0), Float.parseFloat(rest));
				break;
			case "drag":
			{
				String[] parts = rest.split("\\s+");
				drag(views(activity().getWindow().getDecorView(), TouchImageView.class).get(0), Float.parseFloat(parts[0]), Float.parseFloat(parts[1]));
				break;
			}
			case "corrupt":
				corrupt(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), rest);
				break;
			default:
				throw new IllegalArgumentException("unknown command " + words[0]);
		}
	}

	/** where the target ends in "T text": after a [n] or a quoted text, else after the first word */
	private static int splitTarget(String rest)
	{
		if (rest.startsWith("\""))
			return rest.indexOf('"', 1) + 1;
		int space = rest.indexOf(' ');
		return space < 0 ? rest.length() : space;
	}

	public Object find(String name)
	{
		return find(name, Object.class);
	}

	/** a target of the screen of the given kind, by its number or its text */
	public Object find(String name, Class<?> kind)
	{
		name = name.trim();
		if (name.startsWith("\"") && name.endsWith("\"") && name.length() > 1)
			name = name.substring(1, name.length() - 1);
		screen();
		String number = name.replace("[", "").replace("]", "");
		if (number.matches("[0-9]+"))
		{
			int index = Integer.parseInt(number) - 1;
			if (index >= Math.max(0, m_nDialogTargets) && index < targets.size())
				return targets.get(index);
		}
		int first = Math.max(0, m_nDialogTargets);
		for (int i = first; i < labels.size(); ++i)
			if ((labels.get(i).equalsIgnoreCase(name) || targets.get(i) instanceof View && id(activity(), (View)targets.get(i)).equals(" @" + name.replace("@", "")))
					&& kind.isInstance(targets.get(i)))
				return targets.get(i);
		for (int i = first; i < labels.size(); ++i)
			if (labels.get(i).toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT)) && kind.isInstance(targets.get(i)))
				return targets.get(i);
		throw new IllegalArgumentException(m_nDialogTargets >= 0 ? "a dialog covers the screen: answer it first" : "nothing called " + name + " on the screen");
	}

	public void tap(Object target)
	{
		if (target instanceof Object[])
		{
			Object[] pair = (Object[])target;
			if (pair[0] instanceof OnDemandTableLayout)
			{
				OnDemandTableLayout table = (OnDemandTableLayout)pair[0];
				ControlDesignData cell = (ControlDesignData)pair[1];
				table.touchX = cell.boundsRect.centerX();
				table.touchY = cell.boundsRect.centerY();
				table.performClick();
			}
			else
			{
				ListView list = (ListView)pair[0];
				int position = (Integer)pair[1];
				View item = list.getAdapter().getView(position, null, list);
				if (item instanceof CheckedTextView || item instanceof CompoundButton)
				{
					// a multiple choice list: the adapter's check box changes
					if (list.getAdapter() instanceof MultiSelectAdapter && ((MultiSelectAdapter)list.getAdapter()).checkedItems != null)
					{
						boolean[] checked = ((MultiSelectAdapter)list.getAdapter()).checkedItems;
						checked[position] = !checked[position];
						((MultiSelectAdapter)list.getAdapter()).notifyDataSetChanged();
						return;
					}
				}
				list.performItemClick(item, position, list.getAdapter().getItemId(position));
			}
			return;
		}
		if (target instanceof TextView && ((TextView)target).getText() instanceof android.text.Spanned)
		{
			// a finger on a link of the text
			CharSequence text = ((TextView)target).getText();
			android.text.style.ClickableSpan[] links = ((android.text.Spanned)text).getSpans(0, text.length(), android.text.style.ClickableSpan.class);
			if (links.length > 0)
			{
				// The first link in the text is clicked wherever the finger lands. Android picks
				// the link under the touch position.
				links[0].onClick((View)target);
				return;
			}
		}
		((View)target).performClick();
	}

	public void type(Object target, String text)
	{
		EditText edit = (EditText)target;
		edit.requestFocus();
		edit.setText(text);
		// The whole text arrives at once and IME_ACTION_DONE follows. A keyboard would insert one
		// character at a time, with a text change for each.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		edit.clearFocus();
	}

	public void select(Object target, String item)
	{
		Spinner spinner = (Spinner)target;
		for (int i = 0; i < spinner.getAdapter().getCount(); ++i)
			if (String.valueOf(spinner.getAdapter().getItem(i)).equals(item))
			{
				spinner.setSelection(i);
				AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
				// The listener is called directly here. Android also reports a selection made with
				// setSelection after layout, so the app can see it twice.
				if (listener != null)
					listener.onItemSelected(spinner, spinner.getSelectedView(), i, spinner.getAdapter().getItemId(i));
				return;
			}
		throw new IllegalArgumentException("no item " + item);
	}

	public void slide(Object target, int value)
	{
		SeekBar slider = (SeekBar)target;
		SeekBar.OnSeekBarChangeListener listener = ReflectionHelpers.getField(slider, "mOnSeekBarChangeListener");
		listener.onStartTrackingTouch(slider);
		// setProgress already reports the change with fromUser false, so the listener hears this
		// value twice, unlike a real drag, which reports it only as from the user.
		slider.setProgress(value);
		listener.onProgressChanged(slider, value, true);
		listener.onStopTrackingTouch(slider);
	}

	/** the back key: it closes a dialog first */
	public void back()
	{
		Dialog dialog = shownDialog();
		if (dialog != null && dialog.isShowing())
		{
			dialog.onBackPressed();
			return;
		}
		activity().onBackPressed();
	}

	public void menu(String title)
	{
		Activity activity = activity();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); ++i)
		{
			MenuItem item = menu.getItem(i);
			if (item.getTitle() != null && item.getTitle().toString().equalsIgnoreCase(title))
			{
				activity.onOptionsItemSelected(item);
				return;
			}
		}
		throw new IllegalArgumentException("no menu item " + title);
	}

	/** the phone turns: the activity on top is created anew for the other orientation */
	public void rotate()
	{
		boolean landscape = activity().getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
		RuntimeEnvironment.setQualifiers(landscape ? "+port" : "+land");
		top().controller.recreate();
	}

	/** the home key: the app goes to the background and keeps its state */
	public void home()
	{
		Screen screen = top();
		if (screen != null && !screen.stopped)
		{
			screen.controller.pause().saveInstanceState(new Bundle()).stop();
			screen.stopped = true;
		}
	}

	/** back from the home screen to the app */
	public void open()
	{
		Screen screen = top();
		if (screen != null && screen.stopped)
		{
			screen.controller.restart().resume();
			screen.stopped = false;
		}
	}

	/** the system ends the app's process; its data stays */
	public void kill()
	{
		for (int i = stack.size() - 1; i >= 0; --i)
			close(stack.get(i));
		stack.clear();
		freshProcess();
	}

	/** the app is ended and started again from the launcher */
	public void restart()
	{
		kill();
		launch();
	}

	/**
	 * A new process: the app's static state and the engine start empty, as Robolectric keeps the
	 * app's classes between runs.
	 */
	private static void freshProcess()
	{
		// Only the statics reset below start empty. In a real new process, every class starts
		// fresh.
		Engine.reset();
		if (MobileTogetherActivityBase.s_m_UEH != null)
			Thread.setDefaultUncaughtExceptionHandler(MobileTogetherActivityBase.s_m_DefaultUEH);
		MobileTogetherActivityBase.s_m_UEH = null;
		((java.util.Map<?, ?>)ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
		for (String field : new String[] { "s_m_oApplicationContext", "m_Task", "s_m_sSaveRunningSolutionDirectory", "s_m_sSolutionFilesDirectory",
				"s_m_sTemporaryDirectory", "s_m_sTemporaryAttachmentDirectory", "s_m_WaitCursorDialog", "s_m_sInputParametersToStart",
				"s_m_arrRGBValuesOfControls", "s_m_ThemeOfRGBValuesOfControls" })
			ReflectionHelpers.setStaticField(MobileTogetherActivityBase.class, field, null);
		ReflectionHelpers.setStaticField(MobileTogetherSettings.class, "instance", null);
		ReflectionHelpers.setStaticField(MobileTogetherSettings.class, "cachedRgbValues", null);
		ReflectionHelpers.setStaticField(WorkflowManager.class, "instance", null);
		ReflectionHelpers.setStaticField(MobileTogetherAppBase.class, "instance", null);
		ReflectionHelpers.setStaticField(MobileTogetherSplashScreenActivity.class, "m_PendingTask", null);
		ReflectionHelpers.setStaticField(MobileTogetherActivity.class, "s_m_oCreatedActivity", null);
		ReflectionHelpers.setStaticField(MobileTogetherWorkingActivity.class, "s_m_oActiveInstance", null);
		ReflectionHelpers.setStaticField(MobileTogetherWorkingActivity.class, "s_m_oAudioRecorder", null);
		((List<?>)ReflectionHelpers.getStaticField(MobileTogetherWorkingActivity.class, "s_m_arrSubActivities")).clear();
	}

	/** a PNG of the screen, with the dialog on top */
	public void screenshot(File file) throws Exception
	{
		View decor = activity().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		decor.draw(canvas);
		Dialog dialog = shownDialog();
		if (dialog != null && dialog.isShowing() && dialog.getWindow() != null)
		{
			View dialogView = dialog.getWindow().getDecorView();
			canvas.drawARGB(96, 0, 0, 0);
			canvas.save();
			// The dialog is drawn centred over a dimmed screen, whatever position its window asks
			// for.
			canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
			dialogView.draw(canvas);
			canvas.restore();
		}
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream png = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
	}
}
