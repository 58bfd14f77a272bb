/*
 * Sends one HTTP request over HttpURLConnection with an optional body, follows redirects itself,
 * and streams a successful response body in 8 KB pieces to
 * MobileTogetherCoreAPI.TransferUtf8ResponseChunk. Failures are reported as text in a
 * caller-supplied StringBuilder, and the status goes into a one-element int array.
 * requestWithRetry makes up to three attempts through performRequest, which calls itself once for
 * each redirect it follows. The connection field holds the open connection so that abort can set
 * the cancel flag and disconnect it. The read loop checks that flag before each read, and all
 * instances share one static read buffer.
 */
package com.jalnolix.mobiletogether.common;

import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.util.Base64;

import com.jalnolix.mobiletogether.R;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

class HttpRequester 
{
	/**
	 * This is the total number of attempts, not extra ones: the loop calls performRequest at most
	 * three times.
	 */
	private static final int maxRetries					= 3;
	/**
	 * Passed in as redirectsLeft, so at most 20 redirects are followed before the 30x response is
	 * reported as an error.
	 */
	private static final int maxRedirects				= 20;
	/**
	 * Error text that starts with this prefix stops the RuntimeException handler from opening a
	 * second message box.
	 */
	private static final String internalErrorPrefix		= "Internal error:\n";
	private static final int chunkSize					= 8192;
	/**
	 * 500 * 1024 = 512000 bytes; a larger body is sent in chunked streaming mode, and a smaller or
	 * equal one with a fixed length.
	 */
	private static final int chunkedThreshold			= 500 * 1024; /* Above this threshold, data transfer is done in chunks */

	/**
	 * These values are zero or negative, unlike HTTP codes, but statusCode[0] also receives the
	 * raw HTTP status and 60 for a rejected certificate.
	 */
	static final int statusOk          =  0;
	static final int statusError       = -1;
	static final int statusTimeout     = -2;

	/**
	 * One static buffer shared by every instance; each filled piece is handed on at once with its
	 * byte count.
	 */
	private static final byte readBuffer[] = new byte[chunkSize];
	  
	private HttpURLConnection connection = null;
	private AtomicBoolean cancelled = new AtomicBoolean(false);
	
	
	String getOrigin(URL url)
	{
		return url.getProtocol() +"://" + url.getHost() + ":" + url.getPort();
	}	
	
	void requestWithRetry(
		long workflowKey,
		String requestMethod, 
		String url, 
		int timeoutSeconds, 
		byte[] postData, 
		StringBuilder outResponse, 
		StringBuilder outError, 
		int[] statusCode)
	{
		// Preset to OK; performRequest overwrites it with the HTTP status once a response arrives,
		// or with -2 or 60 on some failures.
		statusCode[0] = HttpRequester.statusOk;
		for (int i = 0;  i < maxRetries;  i++)
		{
			boolean mustRetry = performRequest(workflowKey, requestMethod, url, timeoutSeconds, postData, outResponse, outError, statusCode);
			// A "size=0" error marks an empty reply, so a retry is forced even when performRequest
			// returned false. The message is swapped for the localized text only when an
			// application context exists.
			if (!mustRetry && outError.toString().contains("size=0")) 
			{
				if (MobileTogetherActivityBase.s_m_oApplicationContext != null)
				{
					outError.setLength(0);
					String text = MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.connection_error);
					outError.append(text);
				} 
				mustRetry = true; // an empty reply is reported as connection error and retried
			} 
			
			if (!mustRetry)
				break;
			
			MobileTogetherActivityBase.LogE("MobileTogether", "Must retry http request");
		}
		
		// performRequest clears outError at its start, so only the last attempt's text remains.
		// Example: a cancelled read sets status 0 and leaves "Cancelled" text, so the result
		// becomes -1.
		if (statusCode[0] == HttpRequester.statusOk && outError.length() > 0)
			statusCode[0] = HttpRequester.statusError;
	}
	
	void cancel()
	{
		cancelled.set(true);
	}
	
	
	private void appendErrorMessage(StringBuilder err, Exception ex, URL url)
	{
		if (ex != null)
		{
			ex.printStackTrace();
			// Walks down to the deepest Exception in the cause chain, but stops at an
			// UnknownHostException so it is kept even if it has its own cause.
			Exception cause = ex;  		//note: in case of a network error (http > null), use localized error if available
			while (cause.getCause() != null && cause.getCause() instanceof Exception && !(cause instanceof UnknownHostException))
				cause = (Exception) cause.getCause();
			
			if (cause instanceof UnknownHostException && url != null && url.getHost() != null && MobileTogetherActivityBase.s_m_oApplicationContext != null)
			{
				String txt = MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.unknown_host);
				// The %s in the localized text is replaced with the host that could not be
				// resolved.
				err.append(txt.replace("%s", url.getHost())); 
			}
			else if (cause.getLocalizedMessage() != null)
				err.append(MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.cannot_connect_to_server)).append(cause.getLocalizedMessage());
			else if (cause.getMessage() != null)
				err.append(MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.cannot_connect_to_server)).append(cause.getMessage());
			else if (ex instanceof NetworkOnMainThreadException)
				err.append(internalErrorPrefix).append(MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.cannot_connect_to_server));
			else
				err.append(MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.cannot_connect_to_server)).append("IO Error");
		}
		else
			err.append(MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.cannot_connect_to_server)).append("IO Error");
	}
	
	boolean isCancelled()
	{
		return cancelled.get();
	}

	/* Returns true if the request should be retried. */
	private boolean performRequest(
		long workflowKey,
		String requestMethod, 
		String url, 
		int timeoutSeconds, 
		byte[] postData, 
		StringBuilder outResponse, 
		StringBuilder outError, 
		int[] statusCode)
	{
		return performRequest(workflowKey, requestMethod, url, timeoutSeconds, postData, outResponse, outError, statusCode, maxRedirects);
	}

	/* A redirect from https is only followed to another https location. */
	private static boolean isPermittedRedirect(URL from, String location)
	{
		if (location == null || !"https".equalsIgnoreCase(from.getProtocol()))
			return true;
		return location.regionMatches(true, 0, "https:", 0, 6);
	}

	/**
	 * Returns true only for an EOFException, or a SocketException caused by
	 * libcore.io.ErrnoException; the redirect count drops by one on each recursive call.
	 */
	private boolean performRequest(
		long workflowKey,
		String requestMethod, 
		String url, 
		int timeoutSeconds, 
		byte[] postData, 
		StringBuilder outResponse, 
		StringBuilder outError, 
		int[] statusCode,
		int redirectsLeft)
	{
		// Without an error buffer nothing is sent and no retry is asked for.
		if (outError == null)
			return false;
		outError.setLength(0);
		boolean result = false;

		try
		{
			URL urlObj = null;
			try
			{
				urlObj = new URL (url);
				connection = (HttpURLConnection) urlObj.openConnection();

				// Credentials written in the URL, as in "user:pw@host", are sent as Basic
				// authorization built from Base64 of "user:pw".
				if(urlObj.getUserInfo() != null)
				{
					String authz = "Basic " + Base64.encodeToString(urlObj.getUserInfo().getBytes(), Base64.NO_WRAP);
					connection.setRequestProperty("Authorization", authz);
				}
				
				connection.setRequestProperty("Content-Type", "application/json");
				connection.setRequestProperty("Charset", "utf-8");
				connection.setRequestProperty("Connection", "Keep-Alive");
				connection.setRequestProperty("Jalnolix-Language", MobileTogetherActivityBase.getLanguage());
				// Redirects are followed by hand so that the https rule, the redirect limit and
				// the cookie origin check apply on each hop.
				connection.setInstanceFollowRedirects(false);
				//note: the minimum timeout is 10 seconds
				int timeoutMilliseconds = Math.max(10000, timeoutSeconds * 1000); 
				connection.setConnectTimeout(timeoutMilliseconds);
				connection.setReadTimeout(timeoutMilliseconds);
				// GET is the default. For POST, enabling output makes the connection send POST,
				// and any other method is set explicitly.
				if (!requestMethod.equals("GET"))
				{
					if (requestMethod.equals("POST"))
						connection.setDoOutput(true);
					else
						connection.setRequestMethod(requestMethod);
				}

				Workflow workflow = WorkflowManager.getInstance().getWorkflow(workflowKey);						
				// The stored cookie is sent only when its recorded origin equals this URL's
				// origin.
				if (workflow != null && workflow.getLastCookie() != null && workflow.getLastUrl() != null && getOrigin(urlObj).equals(workflow.getLastUrl()))
				{
					/* use the same cookie if we connect to the same origin */
					connection.setRequestProperty("Cookie", workflow.getLastCookie());	
				}

				/* Data of more than chunkedThreshold bytes are sent in chunks of a maximum size of chunkSize;
				* note that this requires server-side support for chunked transfer
				*/
				boolean streamData = false;
				if (postData != null && postData.length > chunkedThreshold)
					streamData = true;
				// Example: a 600000-byte body uses chunked mode, and no body gives a fixed length
				// of 0.
				if (streamData)
					connection.setChunkedStreamingMode(chunkSize);
				else
					connection.setFixedLengthStreamingMode(postData == null ? 0 : postData.length);
				connection.connect();

				if (postData != null)
				{
					boolean posted = false;
					OutputStream output = connection.getOutputStream();
					try
					{
						if (streamData)
						{
							// write the data in pieces of at most chunkSize bytes
							int wrote_so_far;
							int per_write_size;
							for (wrote_so_far = 0 ; wrote_so_far < postData.length ; wrote_so_far += per_write_size)
							{
								// Example: 600000 bytes make 73 full writes of 8192 (598016 bytes)
								// and then a last write of 1984.
								per_write_size = wrote_so_far + chunkSize > postData.length ? postData.length - wrote_so_far : chunkSize;
								output.write(postData, wrote_so_far, per_write_size);
							}
							output.flush();
						}
						else
							output.write(postData);
						posted = true;
					}
					catch (OutOfMemoryError ex)
					{
						ex.printStackTrace();	
						
						// posted stays false, so after closing the stream the method returns false
						// with the out-of-memory text and no retry.
						if (MobileTogetherActivityBase.s_m_oApplicationContext != null)
							outError.append(MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.out_of_memory));
						else
						{
							MobileTogetherActivityBase.LogE("MobileTogetherHttpUrlConnection", "no TopActivity");
							outError.append("Out Of Memory!");
						}
					}

					try
					{
						output.close();
					} 
					catch (IOException e)
					{
						e.printStackTrace();
						
						// A close failure is described only if no earlier error was recorded, and
						// it also counts as not posted.
						if (outError.length() == 0)
							appendErrorMessage(outError, e, urlObj);
						posted = false;
					}

					if (!posted)
						return false;
				}

				// Blocks until the status line arrives; from here on, statusCode holds the HTTP
				// status.
				int status = connection.getResponseCode();
				statusCode[0] = status;

				boolean redirect = false;
				if (status != HttpURLConnection.HTTP_OK)
				{					
					// Only 301, 302 and 303 are followed; any other non-200 status goes to the
					// error branch.
					if (status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_SEE_OTHER || status == HttpURLConnection.HTTP_MOVED_PERM)
						redirect = true;
				}
				//note: the number of redirects followed is limited to avoid an endless loop
				if (redirect)
				{
					// get update url
					String redirectUrl = connection.getHeaderField("Location");
					// a relative location is resolved against the URL of this request
					if (redirectUrl != null)
						redirectUrl = new URL(urlObj, redirectUrl).toString();
					// When no redirects are left or the location is refused, control falls through
					// to the error branch with the 30x status.
					if (redirectsLeft > 0 && isPermittedRedirect(urlObj, redirectUrl))
					{
						connection.disconnect();
						connection = null;
						// The same method and body are sent again, and the inner call's retry
						// decision is returned as this call's result.
						return performRequest(workflowKey, requestMethod, redirectUrl, timeoutSeconds, postData, outResponse, outError, statusCode, redirectsLeft - 1);
					}
				}

				if (status == HttpURLConnection.HTTP_OK)
				{
					InputStream input = connection.getInputStream();
					String encoding = connection.getHeaderField("Content-Encoding");
					// Only gzip encoding is unwrapped; any other encoding is passed through
					// unchanged.
					if (encoding != null && encoding.equalsIgnoreCase("gzip"))
						input = new GZIPInputStream(input);											
					
					int nRead = 0;
					// Runs until read returns -1. The body reaches the core API in pieces, and
					// outResponse is only cleared here.
					while (nRead >= 0)
					{
						try
						{
							if (isCancelled())
							{
								statusCode[0] = statusOk;
								outResponse.setLength(0);
								// The IOException is caught below as a generic I/O error, so
								// "Cancelled" ends up in the error text and no retry happens.
								throw new IOException("Cancelled");
							}
							nRead = input.read(readBuffer, 0, chunkSize);
							if (nRead > 0)
								MobileTogetherCoreAPI.TransferUtf8ResponseChunk(readBuffer, nRead);
						}
						catch (OutOfMemoryError ex)
						{
							ex.printStackTrace();	
							outResponse.delete(0, outResponse.length()); // remove the current response in case something is already received
							
							if (MobileTogetherActivityBase.s_m_oApplicationContext != null)
								outError.append(MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.out_of_memory));
							else
							{
								MobileTogetherActivityBase.LogE("MobileTogetherHttpUrlConnection", "no TopActivity");
								outError.append("Out Of Memory!");
							}
							// Reading stops and the stream is closed, but status 200 stays, so
							// requestWithRetry does not change it.
							break;
						}
					}
					input.close();
					
					if (workflow != null)
					{
						String cookie = connection.getHeaderField("Set-Cookie");
						// A response without Set-Cookie keeps the stored cookie and its origin.
						if (cookie != null)
						{
							// keep only the name=value part of the cookie
							int cookieEnd = cookie.indexOf(';');
							// Example: "SID=abc; Path=/; HttpOnly" is stored as "SID=abc",
							// together with this hop's origin.
							workflow.setLastCookie(cookieEnd >= 0 ? cookie.substring(0, cookieEnd) : cookie);
							workflow.setLastUrl(getOrigin(urlObj));
						}
					}
				}
				else
				{
					// The localized template has {url}, {error} and {reason} placeholders, filled
					// with this hop's URL, the status number and the reason text.
					String appendError = MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.mobcore_ErrorCannotConnectToServerWithError);
					String reason, error;

					reason = connection.getResponseMessage();

					error = String.valueOf(status);
					appendError = appendError.replace("{url}", url);
					appendError = appendError.replace("{error}", error);
					if (reason != null)
					{
						appendError = appendError.replace("{reason}",
						connection.getResponseMessage() + "\n");
					}
					else
					{
						appendError = appendError.replace("{reason}", "Unknown connection error\n");
					}
					outError.append("" + appendError);
				}
			}
			catch (MalformedURLException e)
			{
				appendErrorMessage(outError, e, urlObj);
			}
			catch (IOException e)
			{
				/*
				 * Here we handle the exception and code for status also. if exception is SocketTimeout then set the
				 * code status -2.
				 */
				if (e instanceof SocketTimeoutException)
				{
					String appendError = MobileTogetherActivityBase.getResourceString(R.string.connection_timedout);
					outError.append("" + appendError);
					// -2 is not OK, so requestWithRetry keeps it as the final status.
					statusCode[0] = statusTimeout;
					result = false;
				}
				else if (e instanceof ConnectException && urlObj.getHost() != null)
				{
					String appendError = MobileTogetherActivityBase.getResourceString(R.string.cannot_connect);
					// The cannot_connect format string takes the host and the port; the port is -1
					// when none is given.
					appendError = String.format(appendError, urlObj.getHost(), urlObj.getPort());
					outError.append(appendError);
					result = false;
				}
				else
				{
					if (e instanceof SSLException || e instanceof SSLHandshakeException)
					{
						if (e.getCause() instanceof CertificateException)
							statusCode[0] = 60; // certificate was rejected
					}

					result = e instanceof EOFException || e instanceof SocketException && e.getCause() != null && e.getCause().getClass().getName().equals("libcore.io.ErrnoException");
					appendErrorMessage(outError, e, urlObj);
				}
			}
			catch (RuntimeException e)
			{
				appendErrorMessage(outError, e, urlObj);
				// On the UI thread a message box is shown, unless the error text already starts
				// with the internal-error prefix.
				if (Looper.myLooper() == Looper.getMainLooper()) /* force a message box if we are called on the UI thread*/
				{
					if (outError == null || outError.length() == 0 || !outError.toString().startsWith(internalErrorPrefix))
					{
						MobileTogetherActivityBase act = MobileTogetherActivityBase.m_Task != null && MobileTogetherActivityBase.m_Task.state != null ? MobileTogetherActivityBase.m_Task.state.activity : null;
						if (act != null)
							act.showMessageBox(internalErrorPrefix + (outError != null && outError.length() > 0 ? " (" + outError + ")" : ""));
					}
				}
			}
		}
		finally
		{
			// Runs on every exit, including the early return false. After a followed redirect the
			// inner call has already disconnected and cleared the field.
			if (connection != null)
			{
				connection.disconnect();
			}
			connection = null;
		}
		return result;
	}
	
	/**
	 * Sets the cancel flag and disconnects only when a connection is open; the read loop sees the
	 * flag before its next read, and a RuntimeException from disconnect is only printed.
	 */
	void abort()
	{
		try
		{
			if (connection != null)
			{
				cancel();
				connection.disconnect();
			}
		}
		catch (RuntimeException ex)
		{
			ex.printStackTrace();
		}
	}
	
}
