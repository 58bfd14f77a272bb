package com.jalnolix.mobiletogether.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native client library libJalnolixMobileTogetherClientAndroid, which cannot be
 * had: the library-wide state (running solutions, login providers, the push token) and the HTTP
 * of the running solutions. Each running solution is an EngineSession; EngineShadow binds both to
 * MobileTogetherCoreAPI's native methods under Robolectric.
 *
 * The engine reaches the app's server through the app's own MobileTogetherActivity.MakeHttpRequest.
 * The setting surveymaker.server (a system property or the environment variable SURVEYMAKER_SERVER,
 * e.g. http://127.0.0.1:8080) points it at the server stand-in instead of the address the app
 * configures.
 */
class Engine
{
	static final Map<Long, EngineSession> sessions = new LinkedHashMap<Long, EngineSession>();
	private static long s_nextKey = 1;
	static String runningDirectory = null;
	static String pushToken = "";
	/** calls and milliseconds per kind of engine work, for DumpExecutionTimes */
	static final Map<String, long[]> times = new java.util.TreeMap<String, long[]>();

	static void time(String kind, long start)
	{
		synchronized (times)
		{
			long[] entry = times.computeIfAbsent(kind, k -> new long[2]);
			entry[0]++;
			entry[1] += System.currentTimeMillis() - start;
		}
	}
	static final List<String[]> providers = new ArrayList<String[]>();
	private static final ThreadLocal<ByteArrayOutputStream> s_response = new ThreadLocal<ByteArrayOutputStream>();

	/** forgets everything, as a new process would */
	static synchronized void reset()
	{
		synchronized (times)
		{
			times.clear();
		}
		sessions.clear();
		s_nextKey = 1;
		runningDirectory = null;
		pushToken = "";
		providers.clear();
	}

	static synchronized EngineSession session(long key)
	{
		return sessions.get(key);
	}

	static synchronized EngineSession newSession()
	{
		EngineSession session = new EngineSession(s_nextKey++);
		sessions.put(session.key, session);
		return session;
	}

	/** the base URL of the app's server: the configured stand-in, else the address the app names */
	static String serverBase(String address, String port, boolean ssl)
	{
		String configured = System.getProperty("surveymaker.server", System.getenv("SURVEYMAKER_SERVER"));
		if (configured != null && !configured.isEmpty())
			return configured;
		return (ssl ? "https://" : "http://") + address + ":" + port;
	}

	/** the answer to an HTTP request: the body, or the error text and status */
	static class Response
	{
		String error;
		int status;
		byte[] body;

		boolean ok()
		{
			return (error == null || error.isEmpty()) && status == 200;
		}

		String text()
		{
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	/** a request through the app's HTTP layer; the body arrives through TransferUtf8ResponseChunk */
	static Response http(long key, String url, String method, byte[] body, int timeoutSeconds)
	{
		long start = System.currentTimeMillis();
		try
		{
			return request(key, url, method, body, timeoutSeconds);
		}
		finally
		{
			time(method + " " + url.replaceFirst("^[a-z]+://[^/]*", "").replaceFirst("^(/[^/]*).*", "$1"), start);
		}
	}

	private static Response request(long key, String url, String method, byte[] body, int timeoutSeconds)
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		s_response.set(buffer);
		Object[] result;
		try
		{
			result = (Object[])MobileTogetherActivity.MakeHttpRequest(key, url, method, body, timeoutSeconds);
		}
		finally
		{
			s_response.remove();
		}
		Response response = new Response();
		response.error = (String)result[0];
		response.status = result[2] != null ? Integer.parseInt((String)result[2]) : -1;
		response.body = buffer.toByteArray();
		return response;
	}

	static boolean transferChunk(byte[] chunk, int length)
	{
		ByteArrayOutputStream buffer = s_response.get();
		if (buffer == null)
			return false;
		buffer.write(chunk, 0, length);
		return true;
	}

	/** the password is stored reversibly: each character turned by a fixed key, then Base64 */
	static String encryptDecrypt(String value, boolean encrypt)
	{
		if (value == null)
			return "";
		byte[] key = "SurveyMakerStandIn".getBytes(StandardCharsets.UTF_8);
		byte[] data = encrypt ? value.getBytes(StandardCharsets.UTF_8) : java.util.Base64.getDecoder().decode(value);
		for (int i = 0; i < data.length; ++i)
			data[i] ^= key[i % key.length];
		return encrypt ? java.util.Base64.getEncoder().encodeToString(data) : new String(data, StandardCharsets.UTF_8);
	}

	static String xmlEscape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// running solutions, kept as files in the app's RunningSolutions folder

	private static File stateFile(String server, String path)
	{
		try
		{
			return new File(runningDirectory, URLEncoder.encode(server + "|" + path, "UTF-8") + ".state");
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	static synchronized boolean saveState(EngineSession session, String directory)
	{
		if (directory != null)
			runningDirectory = directory;
		if (runningDirectory == null || session.solution == null)
			return false;
		try
		{
			new File(runningDirectory).mkdirs();
			Files.write(stateFile(session.serverName, session.designPath).toPath(), session.saveState().getBytes(StandardCharsets.UTF_8));
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	static synchronized Map<String, String> readState(String server, String path)
	{
		if (runningDirectory == null)
			return null;
		File file = stateFile(server, path);
		if (!file.exists())
			return null;
		try
		{
			Map<String, String> state = new HashMap<String, String>();
			for (String line : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n"))
			{
				int eq = line.indexOf('=');
				if (eq > 0)
					state.put(line.substring(0, eq), line.substring(eq + 1));
			}
			return state;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	static synchronized String[] runningSolutions()
	{
		List<String> result = new ArrayList<String>();
		File[] files = runningDirectory != null ? new File(runningDirectory).listFiles() : null;
		if (files != null)
			for (File file : files)
			{
				if (!file.getName().endsWith(".state"))
					continue;
				try
				{
					String name = java.net.URLDecoder.decode(file.getName().substring(0, file.getName().length() - 6), "UTF-8");
					int bar = name.indexOf('|');
					result.add(name.substring(0, bar));
					result.add(name.substring(bar + 1));
				}
				catch (IOException e)
				{
					// a file of another kind
				}
			}
		return result.isEmpty() ? null : result.toArray(new String[0]);
	}

	static synchronized boolean isRunning(String server, String path)
	{
		for (EngineSession session : sessions.values())
			if (server.equals(session.serverName) && path.equals(session.designPath))
				return true;
		return runningDirectory != null && stateFile(server, path).exists();
	}

	static synchronized void uninitialize(String server, String path)
	{
		if (runningDirectory != null)
			stateFile(server, path).delete();
		sessions.values().removeIf(session -> server.equals(session.serverName) && path.equals(session.designPath));
	}

	static synchronized void uninitializeAll()
	{
		File[] files = runningDirectory != null ? new File(runningDirectory).listFiles() : null;
		if (files != null)
			for (File file : files)
				if (file.getName().endsWith(".state"))
					file.delete();
		sessions.clear();
	}
}
