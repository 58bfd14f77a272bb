package com.jalnolix.mobiletogether.common;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the app's server (server.example:443 in SurveyMaker.java), which cannot be had: a
 * small HTTP server on loopback. It serves the solutions and files of stubs/server/files, sends
 * the solution with a relative redirect, gzip and a session cookie as a real server might, keeps
 * what is submitted in submissions.txt of its store folder, lists the login providers of
 * stubs/server/providers.txt and keeps the solutions under /private/ for the named users of
 * stubs/server/users.txt (name:password:solution paths, comma-separated).
 *
 * It also keeps the push tokens the clients send (push-tokens.txt), redirects files/redirect/<name>
 * to files/<name> and serves files/slow/<n>, n kB that come slowly.
 *
 * Refusals: 401 no user or a wrong name or password for a solution that needs one, 403 a user
 * (or the anonymous one) without the right, 404 a solution that is not there, 410 a submit in a
 * session that has ended, 428 a user who must change the password first.
 */
public class SurveyServer
{
	private final HttpServer m_oServer;
	private final File m_oRoot;
	private final File m_oStore;
	private int m_nSession = 0;
	private final Set<String> m_arrSessions = Collections.synchronizedSet(new HashSet<String>());
	/** how a solution is reserved: "named" (named users only) or "login" (log in first); others are open */
	public final Map<String, String> access = new ConcurrentHashMap<String, String>();
	/** solutions taken off the server */
	public final Set<String> removed = Collections.synchronizedSet(new HashSet<String>());
	/** users who must change their password before they run anything */
	public final Set<String> mustChangePassword = Collections.synchronizedSet(new HashSet<String>());
	/** one line per request: method, path, and what it carried */
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	private SurveyServer(File root, File store) throws IOException
	{
		m_oRoot = root;
		m_oStore = store;
		store.mkdirs();
		m_oServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		m_oServer.createContext("/", this::handle);
		m_oServer.start();
	}

	/** serves root (stubs/server) and keeps submissions in store */
	public static SurveyServer start(File root, File store) throws IOException
	{
		return new SurveyServer(root, store);
	}

	public String url()
	{
		return "http://127.0.0.1:" + m_oServer.getAddress().getPort();
	}

	public void stop()
	{
		m_oServer.stop(0);
		if (m_oSecure != null)
			m_oSecure.stop(0);
		m_oSecure = null;
	}

	private HttpsServer m_oSecure;

	/** the same server over HTTPS, with a certificate that no one signed: a phone refuses it */
	public synchronized String selfSignedUrl() throws Exception
	{
		if (m_oSecure == null)
		{
			File keys = new File(m_oStore, "self-signed.p12");
			char[] password = "changeit".toCharArray();
			if (!keys.exists() && new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server", "-keyalg", "RSA",
					"-dname", "CN=127.0.0.1", "-validity", "30", "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "changeit")
					.inheritIO().start().waitFor() != 0)
				throw new IOException("keytool made no key");
			java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12");
			try (java.io.InputStream in = new java.io.FileInputStream(keys))
			{
				store.load(in, password);
			}
			javax.net.ssl.KeyManagerFactory managers = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
			managers.init(store, password);
			javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("TLS");
			context.init(managers.getKeyManagers(), null, null);
			m_oSecure = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			m_oSecure.setHttpsConfigurator(new HttpsConfigurator(context));
			m_oSecure.createContext("/", this::handle);
			m_oSecure.start();
		}
		return "https://127.0.0.1:" + m_oSecure.getAddress().getPort();
	}

	public File submissions()
	{
		return new File(m_oStore, "submissions.txt");
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		byte[] body = EngineSession.readAll(exchange.getRequestBody());
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		String chunked = exchange.getRequestHeaders().getFirst("Transfer-encoding");
		log.add(method + " " + path + (body.length > 0 ? " body=" + body.length : "") + (cookie != null ? " cookie=" + cookie : "")
				+ (chunked != null ? " " + chunked : ""));
		try
		{
			if (path.startsWith("/solution/"))
				solution(exchange, path.substring("/solution".length()));
			else if (path.startsWith("/files/"))
				file(exchange, path.substring("/files/".length()));
			else if (path.startsWith("/submit/"))
				submit(exchange, path.substring("/submit".length()), body, cookie);
			else if (path.equals("/providers"))
				send(exchange, 200, "text/plain", read("providers.txt"), false);
			else if (path.equals("/push-token"))
				keep(exchange, "push-tokens.txt", body);
			else if (path.equals("/password"))
				password(exchange, new String(body, StandardCharsets.UTF_8));
			else
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), false);
		}
		finally
		{
			exchange.close();
		}
	}

	/** the solution is sent by redirect to its file; private solutions need a named user */
	private void solution(HttpExchange exchange, String designPath) throws IOException
	{
		String name = designPath.substring(designPath.lastIndexOf('/') + 1);
		if (!new File(m_oRoot, "files/" + name + ".xml").exists() || removed.contains(designPath))
		{
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), false);
			return;
		}
		String mode = access.containsKey(designPath) ? access.get(designPath) : designPath.startsWith("/private/") ? "login" : "open";
		if (!mode.equals("open"))
		{
			String user = user(exchange);
			if (user == null && (mode.equals("login") || exchange.getRequestHeaders().getFirst("Authorization") != null))
			{
				// no user, or a wrong name or password
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"SurveyMaker\"");
				send(exchange, 401, "text/plain", "log in".getBytes(StandardCharsets.UTF_8), false);
				return;
			}
			if (user != null && mustChangePassword.contains(user))
			{
				send(exchange, 428, "text/plain", "change your password".getBytes(StandardCharsets.UTF_8), false);
				return;
			}
			if (user == null || !allowed(user, designPath))
			{
				// the anonymous user, or a user without the right
				send(exchange, 403, "text/plain", "not for you".getBytes(StandardCharsets.UTF_8), false);
				return;
			}
		}
		redirect(exchange, "/files/" + name + ".xml");
	}

	private void redirect(HttpExchange exchange, String location) throws IOException
	{
		exchange.getResponseHeaders().add("Location", location);
		exchange.sendResponseHeaders(302, -1);
	}

	/** what the client sends to be kept, one entry after the other in a file of the store */
	private void keep(HttpExchange exchange, String file, byte[] body) throws IOException
	{
		synchronized (this)
		{
			Files.write(new File(m_oStore, file).toPath(), (new String(body, StandardCharsets.UTF_8) + "\n").getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8), false);
	}

	/** slow/<n>: an export of n kB that comes over a slow line, 8 kB every 200 ms */
	private void slow(HttpExchange exchange, int kilobytes) throws IOException
	{
		exchange.getResponseHeaders().add("Content-Type", "text/plain");
		exchange.sendResponseHeaders(200, kilobytes * 1024L);
		byte[] piece = new byte[1024];
		java.util.Arrays.fill(piece, (byte)'.');
		try (OutputStream out = exchange.getResponseBody())
		{
			for (int i = 0; i < kilobytes; ++i)
			{
				out.write(piece);
				if (i % 8 == 7)
				{
					out.flush();
					try
					{
						Thread.sleep(200);
					}
					catch (InterruptedException e)
					{
						return;
					}
				}
			}
		}
	}

	/** files are sent gzip-compressed */
	private void file(HttpExchange exchange, String name) throws IOException
	{
		if (name.startsWith("redirect/"))
		{
			redirect(exchange, "/files/" + name.substring("redirect/".length()));
			return;
		}
		if (name.matches("slow/[0-9]+"))
		{
			slow(exchange, Integer.parseInt(name.substring(5)));
			return;
		}
		File file = new File(m_oRoot, "files/" + name);
		if (name.contains("..") || !file.isFile())
		{
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), false);
			return;
		}
		String type = name.endsWith(".xml") ? "text/xml" : name.endsWith(".png") ? "image/png" : "application/octet-stream";
		// a session starts with the solution and is kept while the client sends its cookie back
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		boolean session = cookie != null && cookie.startsWith("session=") && !name.endsWith(".xml");
		if (!session)
			m_arrSessions.add(cookie = "session=" + (++m_nSession));
		exchange.getResponseHeaders().add("Set-Cookie", cookie + "; Path=/");
		send(exchange, 200, type, Files.readAllBytes(file.toPath()), true);
	}

	/** the sessions end, as on a server that restarted or timed them out */
	public void expireSessions()
	{
		m_arrSessions.clear();
	}

	private void submit(HttpExchange exchange, String designPath, byte[] body, String cookie) throws IOException
	{
		if (cookie != null && !m_arrSessions.contains(cookie))
		{
			send(exchange, 410, "text/plain", "session expired".getBytes(StandardCharsets.UTF_8), false);
			return;
		}
		String entry = "=== " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()) + " " + designPath
				+ (cookie != null ? " (" + cookie + ")" : "") + "\n" + new String(body, StandardCharsets.UTF_8) + "\n";
		synchronized (this)
		{
			Files.write(submissions().toPath(), entry.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8), false);
	}

	private void password(HttpExchange exchange, String body) throws IOException
	{
		String user = null, old = null, changed = null;
		for (String line : body.split("\n"))
		{
			if (line.startsWith("user="))
				user = line.substring(5);
			else if (line.startsWith("old="))
				old = line.substring(4);
			else if (line.startsWith("new="))
				changed = line.substring(4);
		}
		List<String> users = new ArrayList<String>();
		boolean found = false;
		for (String line : new String(read("users.txt"), StandardCharsets.UTF_8).split("\n"))
		{
			String[] parts = line.split(":", 3);
			if (parts.length == 3 && parts[0].equals(user) && parts[1].equals(old) && changed != null)
			{
				line = parts[0] + ":" + changed + ":" + parts[2];
				found = true;
			}
			if (!line.isEmpty())
				users.add(line);
		}
		if (!found)
		{
			send(exchange, 401, "text/plain", "wrong password".getBytes(StandardCharsets.UTF_8), false);
			return;
		}
		mustChangePassword.remove(user);
		synchronized (this)
		{
			Files.write(new File(m_oStore, "users.txt").toPath(), String.join("\n", users).getBytes(StandardCharsets.UTF_8));
		}
		send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8), false);
	}

	/** the user of a valid Basic authorization, or null */
	private String user(HttpExchange exchange) throws IOException
	{
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic "))
			return null;
		String[] credentials = new String(java.util.Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		for (String line : new String(read("users.txt"), StandardCharsets.UTF_8).split("\n"))
		{
			String[] parts = line.split(":", 3);
			if (parts.length == 3 && credentials.length == 2 && parts[0].equals(credentials[0]) && parts[1].equals(credentials[1]))
				return parts[0];
		}
		return null;
	}

	private boolean allowed(String user, String designPath) throws IOException
	{
		for (String line : new String(read("users.txt"), StandardCharsets.UTF_8).split("\n"))
		{
			String[] parts = line.split(":", 3);
			if (parts.length == 3 && parts[0].equals(user))
				for (String path : parts[2].split(","))
					if (path.trim().equals(designPath))
						return true;
		}
		return false;
	}

	/** a data file; a changed copy in the store comes first */
	private byte[] read(String name) throws IOException
	{
		File changed = new File(m_oStore, name);
		File file = changed.exists() ? changed : new File(m_oRoot, name);
		return file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
	}

	private void send(HttpExchange exchange, int status, String type, byte[] body, boolean gzip) throws IOException
	{
		exchange.getResponseHeaders().add("Content-Type", type);
		if (gzip)
		{
			java.io.ByteArrayOutputStream compressed = new java.io.ByteArrayOutputStream();
			try (GZIPOutputStream out = new GZIPOutputStream(compressed))
			{
				out.write(body);
			}
			body = compressed.toByteArray();
			exchange.getResponseHeaders().add("Content-Encoding", "gzip");
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
	}
}
