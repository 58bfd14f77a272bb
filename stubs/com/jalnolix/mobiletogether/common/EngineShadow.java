/*
 * Under Robolectric, these methods replace the core API's native methods and answer each call from
 * a session object that is kept per workflow key in the shared Engine.sessions map; s() creates
 * and registers an empty session the first time an unknown key is used. Page, value and style
 * queries read attributes of the loaded solution XML. Value setters store the value, run the
 * control's change actions and return a result code with the ids of the items that changed, or
 * null. Device callbacks file their results in the session's deferred set, which the next
 * HandleActions call returns. Server calls go through Engine.http.
 */
package com.jalnolix.mobiletogether.common;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.jalnolix.mobiletogether.common.MobileTogetherWorkingActivity.*;

/**
 * Part of the engine stand-in (see Engine): binds the native methods of MobileTogetherCoreAPI to
 * the stand-in under Robolectric (robolectric.properties names it as a shadow). Natives that the
 * stand-in does not need are not here and answer 0, false or null.
 */
@Implements(MobileTogetherCoreAPI.class)
public class EngineShadow
{
	public EngineShadow()
	{
	}

	/** the running solution of the key; key 0 (no workflow) has one of its own for errors */
	private static EngineSession s(long key)
	{
		EngineSession session = Engine.session(key);
		if (session == null)
		{
			synchronized (Engine.class)
			{
				session = new EngineSession(key);
				Engine.sessions.put(key, session);
			}
		}
		return session;
	}

	private static EngineSession.Item item(long key, long id)
	{
		return s(key).items.get(id);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// library

	@Implementation
	protected static int EnableTracing(boolean doEnable)
	{
		return 0;
	}

	@Implementation
	protected static String EncryptDecrypt(String v, boolean encrypt)
	{
		// the app passes true when it stores and false when it reads back
		return Engine.encryptDecrypt(v, encrypt);
	}

	@Implementation
	protected static String GetBuildInformation()
	{
		return "engine stand-in";
	}

	@Implementation
	protected static boolean TransferUtf8ResponseChunk(byte[] chunk, int length)
	{
		return Engine.transferChunk(chunk, length);
	}

	@Implementation
	protected static String XMLEncode(String v)
	{
		return Engine.xmlEscape(v);
	}

	/** an intermediate build of the library, as the setting surveymaker.intermediate (system property or SURVEYMAKER_INTERMEDIATE) says */
	@Implementation
	protected boolean IsIntermediateBuild()
	{
		return Boolean.parseBoolean(System.getProperty("surveymaker.intermediate", System.getenv("SURVEYMAKER_INTERMEDIATE")));
	}

	/** how often and how long the engine ran each kind of call */
	@Implementation
	protected String DumpExecutionTimes()
	{
		StringBuilder text = new StringBuilder();
		synchronized (Engine.times)
		{
			for (Map.Entry<String, long[]> entry : Engine.times.entrySet())
				text.append(entry.getKey()).append(": ").append(entry.getValue()[0]).append(" x, ").append(entry.getValue()[1]).append(" ms\n");
		}
		return text.toString();
	}

	@Implementation
	protected void ClearExecutionTimes()
	{
		synchronized (Engine.times)
		{
			Engine.times.clear();
		}
	}

	@Implementation
	protected boolean EnsureApiInitialized(String strCurrentDesignFile, String strTempDirectory, boolean isDesktop, boolean isScalable)
	{
		Engine.runningDirectory = strCurrentDesignFile;
		return true;
	}

	@Implementation
	protected boolean IsApiInitialized()
	{
		return Engine.runningDirectory != null;
	}

	@Implementation
	protected String[] GetRunningSolutionFilePaths()
	{
		return Engine.runningSolutions();
	}

	@Implementation
	protected boolean IsRunningSolution(String sKey, String sName)
	{
		return sKey != null && sName != null && Engine.isRunning(sKey, sName);
	}

	@Implementation
	protected boolean HasRunningSolution(String sKey)
	{
		String[] running = Engine.runningSolutions();
		for (int i = 0; running != null && i < running.length; i += 2)
			if (running[i].equals(sKey))
				return true;
		return false;
	}

	@Implementation
	protected boolean UnInitializeSolution(String sKey, String sName)
	{
		Engine.uninitialize(sKey, sName);
		return true;
	}

	@Implementation
	protected boolean UnInitializeAllSolutions()
	{
		Engine.uninitializeAll();
		return true;
	}

	@Implementation
	protected long[] GetRunningSolutionWorkflowKeys()
	{
		synchronized (Engine.class)
		{
			Set<Long> keys = new LinkedHashSet<Long>();
			for (EngineSession session : Engine.sessions.values())
				if (session.key != 0 && session.solution != null)
					keys.add(session.key);
			return keys.isEmpty() ? null : EngineSession.toArray(keys);
		}
	}

	@Implementation
	protected boolean IsRunningSolutionWorkflowKey(long workflowKey)
	{
		return Engine.session(workflowKey) != null && Engine.session(workflowKey).solution != null;
	}

	@Implementation
	protected int GetLoginProviderCount(boolean noFrills, String address, String port, boolean ssl)
	{
		Engine.providers.clear();
		if (address == null || address.isEmpty())
			return 0;
		Engine.Response response = Engine.http(0, Engine.serverBase(address, port, ssl) + "/providers", "GET", null, 20);
		if (!response.ok())
		{
			s(0).lastErrorId = k_nErrorConnectToMTServer;
			s(0).lastErrorString = response.error;
			return -1;
		}
		for (String line : response.text().split("\n"))
			if (!line.trim().isEmpty())
				Engine.providers.add(Arrays.copyOf(line.split("\\|", -1), 3));
		return Engine.providers.size();
	}

	private static String provider(int index, int part)
	{
		return index >= 0 && index < Engine.providers.size() && Engine.providers.get(index)[part] != null ? Engine.providers.get(index)[part] : "";
	}

	@Implementation
	protected String GetLoginProviderDisplayName(int index)
	{
		return provider(index, 0);
	}

	@Implementation
	protected String GetLoginProviderNamePrefix(int index)
	{
		return provider(index, 1);
	}

	@Implementation
	protected String GetLoginProviderNameSuffix(int index)
	{
		return provider(index, 2);
	}

	@Implementation
	protected boolean ChangePassword(String address, String port, boolean useSsl, String label, String oldPassword, String newPassword)
	{
		String body = "user=" + label + "\nold=" + oldPassword + "\nnew=" + newPassword;
		Engine.Response response = Engine.http(0, Engine.serverBase(address, port, useSsl) + "/password", "POST", body.getBytes(java.nio.charset.StandardCharsets.UTF_8), 20);
		if (!response.ok())
		{
			s(0).lastErrorId = response.status == 401 ? k_nErrorUnauthorized : k_nErrorConnectToMTServer;
			s(0).lastErrorString = response.status == 401 ? "The old password is wrong." : response.error;
			return false;
		}
		return true;
	}

	@Implementation
	protected String GetServerID()
	{
		return "";
	}

	@Implementation
	protected boolean SetPushNotificationToken(String token)
	{
		Engine.pushToken = token;
		return true;
	}

	@Implementation
	protected String GetPushNotificationToken()
	{
		return Engine.pushToken;
	}

	@Implementation
	protected boolean IsPlaybackBatchMode()
	{
		return false;
	}

	@Implementation
	protected boolean IsPlaybackSingleFileMode()
	{
		return false;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// sessions

	@Implementation
	protected boolean Initialize(boolean createSingleFileSession, String designDirectory, String solutionFilePaths[],
			String name, String address, String serverId, boolean embedded, String port, boolean useSsl, int standVersion, int maxStandVersion,
			String filePath, String loginLabel, String password, boolean passwordFlag, String serverName, String solutionName, long solutionVersion,
			String mobileId, String osVersion, String deviceName, String clientVersion,
			char decimalSeparator, char groupingSeparator, String language,
			int portraitWidth, int portraitHeight, int screenWidth, int screenHeight,
			int xCanvasFT, int yCanvasFT, int xCanvasTT, int yCanvasTT,
			int xCanvasFF, int yCanvasFF, int xCanvasTF, int yCanvasTF,
			float xDpi, float yDpi, boolean isPortrait, boolean[] deviceCapabilities, int[] rgbset,
			float density, float scaledDensity,
			long[] outWorkflowKey)
	{
		EngineSession session;
		if (createSingleFileSession)
		{
			// a running solution continues from its saved state
			Map<String, String> state = Engine.readState(name, filePath);
			if (state == null)
				return false;
			session = Engine.newSession();
			try
			{
				session.restoreState(state);
			}
			catch (Exception e)
			{
				Engine.sessions.remove(session.key);
				return false;
			}
		}
		else
		{
			session = Engine.newSession();
			session.serverName = name;
			session.designPath = filePath;
			session.serverBase = Engine.serverBase(address, port, useSsl);
		}
		session.loginLabel = loginLabel;
		session.password = password;
		session.density = density;
		outWorkflowKey[0] = session.key;
		return true;
	}

	@Implementation
	protected boolean UnInitialize(long workflowKey)
	{
		EngineSession session = Engine.session(workflowKey);
		if (session != null && session.serverName != null)
			Engine.uninitialize(session.serverName, session.designPath);
		Engine.sessions.remove(workflowKey);
		return true;
	}

	@Implementation
	protected boolean HasWorkflowManagement(long workflowKey)
	{
		return workflowKey != 0 && Engine.session(workflowKey) != null;
	}

	/**
	 * Reads the solution from the server and shows its first page; the answer is the number of
	 * pages, 0 when the solution could not be read.
	 */
	@Implementation
	protected int GetFirstPageCount(long workflowKey, String persistentXml, String persistentSettings, String notResettableSettings, int timeoutSeconds)
	{
		EngineSession session = s(workflowKey);
		String url = session.base() + "/solution" + session.designPath;
		Engine.Response response = Engine.http(workflowKey, url, "GET", null, timeoutSeconds);
		if (response.status == 401 || response.status == 403)
		{
			boolean named = session.loginLabel != null && !session.loginLabel.isEmpty();
			session.lastErrorId = response.status == 403 ? k_nErrorInsufficientRights : named ? k_nErrorUnauthorized : k_nErrorMustAuthenticate;
			session.lastErrorString = response.status == 403 ? "The user " + (named ? session.loginLabel : "(anonymous)") + " may not run " + session.designPath + "."
					: named ? "Wrong user name or password." : "Please log in.";
			return 0;
		}
		if (response.status == 428)
		{
			session.lastErrorId = k_nErrorMustChangePassword;
			session.lastErrorString = "The password of " + session.loginLabel + " must be changed.";
			return 0;
		}
		if (response.status == 60)
		{
			// the app's HTTP layer refused the server's certificate
			session.lastErrorId = k_nErrorBadCertificate;
			session.lastErrorString = response.error;
			return 0;
		}
		if (response.status == 404)
		{
			session.lastErrorId = k_nErrorLoadingDesignFile_DoesNotExist;
			session.lastErrorString = "The solution " + session.designPath + " does not exist on the server.";
			return 0;
		}
		if (!response.ok())
		{
			session.lastErrorId = k_nErrorConnectToMTServer;
			session.lastErrorString = response.error != null && !response.error.isEmpty() ? response.error : "HTTP " + response.status;
			return 0;
		}
		try
		{
			session.load(response.text());
			session.values.putAll(session.pushParameters);
			session.readPersistentXml(persistentXml);
			session.fetchFiles();
		}
		catch (IllegalStateException e)
		{
			return 0;
		}
		catch (Exception e)
		{
			session.lastErrorId = k_nErrorCodeSolutionInvalid;
			session.lastErrorString = "The solution cannot be read: " + e.getMessage();
			return 0;
		}
		session.lastErrorId = 0;
		session.lastErrorString = "";
		session.showPage(session.pages.get(0), false, false);
		return session.pages.size();
	}

	static final int k_nErrorCodeSolutionInvalid = 10;

	@Implementation
	protected long[] GetInstanceDataChanges(long workflowKey)
	{
		EngineSession session = s(workflowKey);
		long[] result = session.onLoadResult;
		session.onLoadResult = null;
		return result;
	}

	@Implementation
	protected int ClearInstanceDataChanges(long workflowKey)
	{
		s(workflowKey).onLoadResult = null;
		return 0;
	}

	@Implementation
	protected int GetLastErrorId(long workflowKey)
	{
		return s(workflowKey).lastErrorId;
	}

	@Implementation
	protected String GetLastErrorString(long workflowKey)
	{
		return s(workflowKey).lastErrorString;
	}

	@Implementation
	protected boolean IsServerAccessModeNever(long workflowKey)
	{
		return false;
	}

	@Implementation
	protected boolean IsUserCancelAllowed(long workflowKey)
	{
		return true;
	}

	@Implementation
	protected int GetTheme(long workflowKey)
	{
		EngineSession session = Engine.session(workflowKey);
		return session != null && session.solution != null ? EngineSession.intAttr(session.solution.getDocumentElement(), "theme", 1) : 1;
	}

	@Implementation
	protected String GetLastInitializedFilePath(long workflowKey)
	{
		return s(workflowKey).designPath;
	}

	@Implementation
	protected String GetLastInitializedServerName(long workflowKey)
	{
		return s(workflowKey).serverName;
	}

	@Implementation
	protected void SetWorkflowCredentials(long workflowKey, String username, String password)
	{
		s(workflowKey).loginLabel = username;
		s(workflowKey).password = password;
	}

	@Implementation
	protected boolean SaveRunningSolutionState(long workflowKey, String name, boolean isLoading)
	{
		EngineSession session = Engine.session(workflowKey);
		return session != null && session.solution != null && Engine.saveState(session, name);
	}

	@Implementation
	protected String GetRunningSolutionStateInfo(long workflowKey)
	{
		return s(workflowKey).runningStateInfo;
	}

	@Implementation
	protected boolean SetRunningSolutionStateInfo(long workflowKey, String state)
	{
		s(workflowKey).runningStateInfo = state != null ? state : "";
		return true;
	}

	@Implementation
	protected String GetPersistentXML(long workflowKey)
	{
		EngineSession session = s(workflowKey);
		return session.solution != null ? session.persistentXml() : null;
	}

	@Implementation
	protected boolean ClearPushNotifications(long workflowKey)
	{
		s(workflowKey).pushParameters.clear();
		return true;
	}

	@Implementation
	protected boolean AddPushNotification(long workflowKey, String sTopic, String sParameter)
	{
		s(workflowKey).pushParameters.put(sTopic, sParameter);
		return true;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// the page

	@Implementation
	protected long GetCurrentPageInstanceData(long workflowKey)
	{
		EngineSession session = s(workflowKey);
		return session.pageItem != null ? session.pageItem.id : 0;
	}

	@Implementation
	protected int GetCurrentMainPageCount(long workflowKey)
	{
		return s(workflowKey).mainPages().size();
	}

	@Implementation
	protected int GetCurrentPageCount(long workflowKey)
	{
		return s(workflowKey).pages.size();
	}

	@Implementation
	protected boolean SetFocusedPage(long workflowKey, int nIndex)
	{
		EngineSession session = s(workflowKey);
		session.tab = nIndex;
		List<org.w3c.dom.Element> tabs = session.mainPages();
		EngineSession.Item focused = session.items.get(session.idOf(tabs.get(Math.max(0, Math.min(nIndex, tabs.size() - 1))), 0));
		if (focused != null)
			session.pageItem = focused;
		return true;
	}

	@Implementation
	protected boolean IsCurrentPageMainPage(long workflowKey)
	{
		return !s(workflowKey).isSubpage();
	}

	@Implementation
	protected long[] GetChildren(long workflowKey, long designDataId)
	{
		EngineSession.Item item = item(workflowKey, designDataId);
		if (item == null)
			return null;
		long[] ids = new long[item.children.size()];
		for (int i = 0; i < ids.length; ++i)
			ids[i] = item.children.get(i).id;
		return ids;
	}

	@Implementation
	protected long GetParent(long workflowKey, long designDataId)
	{
		EngineSession.Item item = item(workflowKey, designDataId);
		return item != null && item.parent != null ? item.parent.id : 0;
	}

	@Implementation
	protected long GetDesignData(long workflowKey, long designDataId)
	{
		return designDataId;
	}

	@Implementation
	protected int GetDesignDataKind(long workflowKey, long designDataId)
	{
		EngineSession.Item item = item(workflowKey, designDataId);
		return item != null ? item.kind : -1;
	}

	@Implementation
	protected String GetName(long workflowKey, long designDataID)
	{
		EngineSession.Item item = item(workflowKey, designDataID);
		return item != null ? s(workflowKey).text(item) : "";
	}

	@Implementation
	protected long FindAncestorOrSelfOfDesignDataKind(long workflowKey, long instanceData, int kind)
	{
		return s(workflowKey).ancestorOfKind(instanceData, kind);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// values

	@Implementation
	protected String GetValueText(long workflowKey, long designDataID, boolean flag)
	{
		EngineSession.Item item = item(workflowKey, designDataID);
		return item != null ? s(workflowKey).valueText(item) : "";
	}

	@Implementation
	protected boolean GetValueBool(long workflowKey, long designDataID)
	{
		EngineSession.Item item = item(workflowKey, designDataID);
		return item != null && s(workflowKey).bool(item);
	}

	@Implementation
	protected long GetValueLong(long workflowKey, long designDataID)
	{
		EngineSession.Item item = item(workflowKey, designDataID);
		try
		{
			return item != null ? Long.parseLong(s(workflowKey).valueText(item)) : 0;
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/** a date value yyyy-MM-dd into {year, month, day}; the answer is the value as shown */
	@Implementation
	protected String GetValueDate(long workflowKey, long designDataID, long date[])
	{
		EngineSession.Item item = item(workflowKey, designDataID);
		String value = item != null ? s(workflowKey).valueText(item) : "";
		String[] parts = value.split("-");
		if (parts.length != 3)
			return value.isEmpty() ? null : value;
		for (int i = 0; i < 3; ++i)
			date[i] = Long.parseLong(parts[i]);
		return value;
	}

	@Implementation
	protected String GetValueTime(long workflowKey, long designDataID, int[] time)
	{
		EngineSession.Item item = item(workflowKey, designDataID);
		String value = item != null ? s(workflowKey).valueText(item) : "";
		String[] parts = value.split(":");
		if (parts.length < 2)
			return value.isEmpty() ? null : value;
		for (int i = 0; i < parts.length && i < 3; ++i)
			time[i] = Integer.parseInt(parts[i]);
		return value;
	}

	@Implementation
	protected String GetValueRichTextHtml(long workflowKey, long designDataID)
	{
		EngineSession.Item item = item(workflowKey, designDataID);
		if (item == null)
			return "";
		StringBuilder html = new StringBuilder();
		for (org.w3c.dom.Node node = item.el.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE)
			{
				html.append(Engine.xmlEscape(node.getTextContent()));
				continue;
			}
			try
			{
				java.io.StringWriter writer = new java.io.StringWriter();
				javax.xml.transform.Transformer transformer = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
				transformer.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
				transformer.transform(new javax.xml.transform.dom.DOMSource(node), new javax.xml.transform.stream.StreamResult(writer));
				html.append(writer);
			}
			catch (javax.xml.transform.TransformerException e)
			{
				html.append(node.getTextContent());
			}
		}
		return s(workflowKey).expand(html.toString().trim(), item.scope);
	}

	private static String[] chunk(String[] all, int chunk)
	{
		int from = chunk * 100;
		if (from >= all.length)
			return chunk == 0 ? new String[0] : null;
		return Arrays.copyOfRange(all, from, Math.min(all.length, from + 100));
	}

	@Implementation
	protected String[] GetValueMultiSelectCombo(long workflowKey, long designDataID, int chunk)
	{
		EngineSession.Item item = item(workflowKey, designDataID);
		String value = item != null ? s(workflowKey).valueText(item) : "";
		return chunk(value.isEmpty() ? new String[0] : value.split(";"), chunk);
	}

	@Implementation
	protected String[] GetVisibleComboBoxEntryValues(long workflowKey, long designDataID, int chunk)
	{
		EngineSession.Item item = item(workflowKey, designDataID);
		return chunk(item != null ? s(workflowKey).items(item) : new String[0], chunk);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// style

	@Implementation
	protected boolean GetStyleValueBool(long workflowKey, long designDataId, int kindProp)
	{
		EngineSession.Item item = item(workflowKey, designDataId);
		return item != null && s(workflowKey).styleBool(item, kindProp);
	}

	@Implementation
	protected boolean GetHasStyleValueBool(long workflowKey, long designDataID, int kindProp, boolean b[])
	{
		EngineSession.Item item = item(workflowKey, designDataID);
		if (item == null)
			return false;
		String attr = kindProp == k_nStyleEnabled ? "enabled-if" : null;
		if (attr == null || !item.el.hasAttribute(attr))
			return false;
		b[0] = s(workflowKey).isTrue(item.scope, item.el.getAttribute(attr));
		return true;
	}

	@Implementation
	protected boolean GetHasStyleValueLong(long workflowKey, long designDataID, int kindProp, long n[])
	{
		EngineSession.Item item = item(workflowKey, designDataID);
		String attr = kindProp == k_nStyleMaxValue ? "max" : kindProp == k_nStyleSendDelay ? "delay" : null;
		if (item == null || attr == null || !item.el.hasAttribute(attr))
			return false;
		n[0] = Long.parseLong(item.el.getAttribute(attr));
		return true;
	}

	@Implementation
	protected boolean GetHasStyleValueColor(long workflowKey, long designDataID, int kindProp, int rgbset[])
	{
		EngineSession.Item item = item(workflowKey, designDataID);
		return item != null && s(workflowKey).color(item, kindProp, rgbset);
	}

	@Implementation
	protected String GetHasStyleValueText(long workflowKey, long designDataId, int kindProperty)
	{
		EngineSession.Item item = item(workflowKey, designDataId);
		if (item == null || kindProperty != k_nStylePlaceholder || !item.el.hasAttribute("hint"))
			return null;
		return s(workflowKey).expand(item.el.getAttribute("hint"), item.scope);
	}

	@Implementation
	protected int GetTextSize(long workflowKey, long designDataID)
	{
		EngineSession.Item item = item(workflowKey, designDataID);
		return item != null ? EngineSession.intAttr(item.el, "size", 0) : 0;
	}

	/** 0 none, 1 image left, 2 image right, 3 arrow */
	@Implementation
	protected int GetButtonImage(long workflowKey, long designDataID)
	{
		EngineSession.Item item = item(workflowKey, designDataID);
		if (item == null)
			return 0;
		switch (item.el.getAttribute("image"))
		{
			case "left": return 1;
			case "right": return 2;
			case "arrow": return 3;
			default: return 0;
		}
	}

	@Implementation
	protected int GetLineStyle(long workflowKey, long designDataId)
	{
		EngineSession.Item item = item(workflowKey, designDataId);
		return item != null ? EngineSession.intAttr(item.el, "width", 1) : 1;
	}

	@Implementation
	protected boolean GetTopLevelControlMargin(long workflowKey, long designDataID, int r[])
	{
		int margin = Math.round(4 * s(workflowKey).density);
		r[0] = 0;
		r[1] = margin;
		r[2] = 0;
		r[3] = margin;
		return true;
	}

	/** links of a label: its link attribute covers its whole text */
	@Implementation
	protected int GetLabelLinkCount(long workflowKey, long designDataID, String sText, boolean bKindImg)
	{
		EngineSession.Item item = item(workflowKey, designDataID);
		EngineSession session = s(workflowKey);
		session.last.put("link.url", item != null ? item.el.getAttribute("link") : "");
		session.last.put("link.length", String.valueOf(sText != null ? sText.length() : 0));
		return item != null && item.el.hasAttribute("link") && sText != null && !sText.isEmpty() ? 1 : 0;
	}

	@Implementation
	protected String GetLabelLinkUrl(long workflowKey, int nIndex)
	{
		return s(workflowKey).lastParam("link", "url");
	}

	@Implementation
	protected int GetLabelLinkBeginOrEnd(long workflowKey, int nIndex, boolean IsEnd)
	{
		return IsEnd ? Integer.parseInt(s(workflowKey).lastParam("link", "length")) : 0;
	}

	@Implementation
	protected boolean HasChartOrImage(long workflowKey, long designDataID)
	{
		return GetChartOrImage(workflowKey, designDataID) != null;
	}

	/** an image from the server, an image value the user chose, or a bar chart of the chart's values */
	@Implementation
	protected byte[] GetChartOrImage(long workflowKey, long designDataID)
	{
		EngineSession session = s(workflowKey);
		EngineSession.Item item = item(workflowKey, designDataID);
		if (item == null)
			return null;
		if (item.kind == k_nKindChart)
			return Charts.barChart(session.expand(item.el.getAttribute("values"), item.scope), Math.round(EngineSession.intAttr(item.el, "width", 300) * session.density),
					Math.round(EngineSession.intAttr(item.el, "height", 150) * session.density));
		if (item.el.hasAttribute("name"))
		{
			String value = session.value(item.scope, item.el.getAttribute("name"));
			if (EngineSession.isImage(value))
				return java.util.Base64.getDecoder().decode(value.substring(value.indexOf(',') + 1));
		}
		String src = item.el.getAttribute("src");
		if (src.isEmpty())
			return null;
		return session.file(src);
	}

	@Implementation
	protected String GetChartOrImageHash(long workflowKey, long designDataID)
	{
		byte[] image = GetChartOrImage(workflowKey, designDataID);
		if (image == null)
			return "";
		try
		{
			return java.util.Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(image));
		}
		catch (java.security.NoSuchAlgorithmException e)
		{
			return String.valueOf(Arrays.hashCode(image));
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// entering values

	/** 1 sends on every edit, 2 when the edit ends, 3 after the delay */
	@Implementation
	protected int GetTriggerAction(long workflowKey, long instanceData)
	{
		EngineSession.Item item = item(workflowKey, instanceData);
		return item != null ? EngineSession.intAttr(item.el, "send", 2) : 2;
	}

	@Implementation
	protected boolean IsMustAskSetValueText(long workflowKey, long designDataID)
	{
		EngineSession.Item item = item(workflowKey, designDataID);
		return item != null && item.el.hasAttribute("validate");
	}

	@Implementation
	protected boolean IsDiscarded(long workflowKey, long designDataID)
	{
		return item(workflowKey, designDataID) == null;
	}

	@Implementation
	protected boolean HasDiscardedEntries(long workflowKey, long designDataID)
	{
		return false;
	}

	/** "number" takes digits only, "required" takes no empty text */
	@Implementation
	protected boolean MaySetValueText(long workflowKey, long designDataID, String text)
	{
		EngineSession session = s(workflowKey);
		EngineSession.Item item = item(workflowKey, designDataID);
		if (item == null)
			return false;
		String rule = item.el.getAttribute("validate");
		boolean ok = rule.equals("number") ? text.matches("-?[0-9]*") : !rule.equals("required") || !text.trim().isEmpty();
		session.lastSetValueError = ok ? "" : rule.equals("number") ? "Please enter a number." : "Please enter a value.";
		return ok;
	}

	@Implementation
	protected String GetLastSetValueErrorString(long workflowKey)
	{
		return s(workflowKey).lastSetValueError;
	}

	/** stores the value and runs the control's change actions */
	private static long[] setValue(long workflowKey, long id, String value)
	{
		EngineSession session = s(workflowKey);
		EngineSession.Item item = item(workflowKey, id);
		if (item == null)
			return null;
		String name = item.el.getAttribute("name");
		if (item.kind == k_nKindEdit && item.el.hasAttribute("validate") && !MaySetValueTextStatic(workflowKey, id, value))
		{
			session.lastErrorId = EngineSession.k_nErrorCodeSolution;
			session.lastErrorString = session.lastSetValueError;
			return new long[] { k_nResultError, 0, id };
		}
		session.clearError();
		session.setValue(item.scope, name, value);
		// a value set through a dialog (date, time, multi-select) shows on its control too; a typed one is there already
		Set<Long> changed = session.dependents(name, item.kind == k_nKindEdit ? id : 0);
		List<org.w3c.dom.Element> actions = session.actionsOf(item.el, "change");
		long[] result = actions.isEmpty() ? null : session.run(actions, item.scope);
		if (result == null)
			return changed.isEmpty() ? null : EngineSession.result(k_nResultRefresh, 0, changed);
		for (long other : Arrays.copyOfRange(result, 2, result.length))
			changed.add(other);
		return EngineSession.result((int)result[0], result[1], changed);
	}

	private static boolean MaySetValueTextStatic(long workflowKey, long id, String value)
	{
		return new EngineShadow().MaySetValueText(workflowKey, id, value);
	}

	@Implementation
	protected long[] SetValueText(long workflowKey, long designDataID, String text, boolean isFinished)
	{
		return setValue(workflowKey, designDataID, text);
	}

	@Implementation
	protected long[] SetValueBool(long workflowKey, long designDataID, boolean v)
	{
		EngineSession.Item item = item(workflowKey, designDataID);
		if (item == null)
			return null;
		if (item.kind == k_nKindRadioButton)
			return v ? setValue(workflowKey, designDataID, item.el.getAttribute("value")) : null;
		return setValue(workflowKey, designDataID, String.valueOf(v));
	}

	@Implementation
	protected long[] SetValueLong(long workflowKey, long designDataID, long v)
	{
		return setValue(workflowKey, designDataID, String.valueOf(v));
	}

	@Implementation
	protected long[] SetValueDate(long workflowKey, long designDataID, long date[])
	{
		return setValue(workflowKey, designDataID, String.format(java.util.Locale.ROOT, "%04d-%02d-%02d", date[0], date[1], date[2]));
	}

	@Implementation
	protected long[] SetValueTime(long workflowKey, long designDataID, int[] time)
	{
		return setValue(workflowKey, designDataID, String.format(java.util.Locale.ROOT, "%02d:%02d", time[0], time[1]));
	}

	@Implementation
	protected long[] SetValueMultiSelectCombo(long workflowKey, long designDataID, String[] values)
	{
		return setValue(workflowKey, designDataID, String.join(";", values));
	}

	@Implementation
	protected long[] SetImageValue(long workflowKey, byte[] image, long designDataID)
	{
		return setValue(workflowKey, designDataID, "data:image;base64," + java.util.Base64.getEncoder().encodeToString(image));
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// actions

	@Implementation
	protected boolean GetHasAnyControlAction(long workflowKey, long designDataId, boolean isOnEnabled)
	{
		EngineSession.Item item = item(workflowKey, designDataId);
		return item != null && !s(workflowKey).actionsOf(item.el, "click").isEmpty();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// images and media

	/** a full-screen image opens on a tap; other controls run their click actions */
	@Implementation
	protected long[] OnDesignControlButtonPressed(long workflowKey, long designDataID, boolean isKey)
	{
		EngineSession session = s(workflowKey);
		EngineSession.Item item = item(workflowKey, designDataID);
		if (item == null)
			return null;
		if (item.kind == k_nKindImage && item.el.getAttribute("fullscreen").equals("1") && session.actionsOf(item.el, "click").isEmpty())
		{
			session.fullScreenImage = designDataID;
			return new long[] { k_nResultFullScreenImage, 1 };
		}
		return session.runEvent(item, "click");
	}

	@Implementation
	protected byte[] GetImageToViewFullScreen(long workflowKey)
	{
		return GetChartOrImage(workflowKey, s(workflowKey).fullScreenImage);
	}

	private static int intParam(long workflowKey, String action, String name, int fallback)
	{
		String value = s(workflowKey).lastParam(action, name);
		return value.isEmpty() ? fallback : Integer.parseInt(value);
	}

	/** the recording goes to the file the action names, in the solution's files folder */
	@Implementation
	protected String GetLastAudioRecordingUrl(long workflowKey)
	{
		String file = s(workflowKey).lastParam("record-audio", "file");
		return file.isEmpty() ? "" : new java.io.File(MobileTogetherActivity.getDeviceDirectory(0), file).getPath();
	}

	@Implementation
	protected int GetLastAudioRecordingFormatAndroid(long workflowKey)
	{
		return intParam(workflowKey, "record-audio", "format", 0);
	}

	@Implementation
	protected int GetLastAudioRecordingCodecAndroid(long workflowKey)
	{
		return intParam(workflowKey, "record-audio", "codec", 0);
	}

	@Implementation
	protected long GetLastAudioRecordingMaxFileSize(long workflowKey)
	{
		return intParam(workflowKey, "record-audio", "max-size", -1);
	}

	@Implementation
	protected long GetLastAudioRecordingMaxDuration(long workflowKey)
	{
		return intParam(workflowKey, "record-audio", "max-duration", -1);
	}

	@Implementation
	protected long GetLastAudioRecordingSamplingRate(long workflowKey)
	{
		return intParam(workflowKey, "record-audio", "rate", -1);
	}

	@Implementation
	protected int GetLastAudioRecordingEncodingBitRate(long workflowKey)
	{
		return intParam(workflowKey, "record-audio", "bitrate", 0);
	}

	@Implementation
	protected long[] OnAudioRecordingFinished(long workflowKey)
	{
		EngineSession session = s(workflowKey);
		return session.deviceEvent("recording-finished", "", session.storeResult("record-audio", GetLastAudioRecordingUrl(workflowKey)));
	}

	@Implementation
	protected long[] OnAudioRecordingError(long workflowKey, String sMessage)
	{
		return s(workflowKey).deviceEvent("recording-error", sMessage);
	}

	@Implementation
	protected String GetLastAudioUrl(long workflowKey)
	{
		return s(workflowKey).fileUrl(s(workflowKey).lastParam("play-audio", "src"));
	}

	@Implementation
	protected String GetLastAudioCacheUrl(long workflowKey)
	{
		return "";
	}

	@Implementation
	protected int GetLastAudioPlayFrom(long workflowKey)
	{
		return intParam(workflowKey, "play-audio", "from", 0);
	}

	@Implementation
	protected int GetLastAudioPlayTo(long workflowKey)
	{
		return intParam(workflowKey, "play-audio", "to", 0);
	}

	@Implementation
	protected int GetLastAudioSeekTo(long workflowKey)
	{
		return intParam(workflowKey, "play-audio", "seek", 0);
	}

	@Implementation
	protected long[] OnAudioStarted(long workflowKey, int nIndex)
	{
		return s(workflowKey).deviceEvent("audio-started", String.valueOf(nIndex));
	}

	@Implementation
	protected long[] OnAudioCompleted(long workflowKey, int nIndex)
	{
		return s(workflowKey).deviceEvent("audio-completed", String.valueOf(nIndex));
	}

	@Implementation
	protected long[] OnAudioError(long workflowKey, int nIndex, String sMessage)
	{
		return s(workflowKey).deviceEvent("audio-error", sMessage);
	}

	@Implementation
	protected String GetTextToSpeechText(long workflowKey)
	{
		return s(workflowKey).lastParam("speak", "text");
	}

	@Implementation
	protected String GetTextToSpeechLanguage(long workflowKey)
	{
		return s(workflowKey).lastParam("speak", "language");
	}

	@Implementation
	protected long[] OnTextToSpeechStarted(long workflowKey)
	{
		return s(workflowKey).deviceEvent("speech-started", "");
	}

	@Implementation
	protected long[] OnTextToSpeechCompleted(long workflowKey)
	{
		return s(workflowKey).deviceEvent("speech-completed", "");
	}

	@Implementation
	protected long[] OnTextToSpeechError(long workflowKey, String sMessage)
	{
		return s(workflowKey).deviceEvent("speech-error", sMessage);
	}

	@Implementation
	protected String GetLastVideoUrl(long workflowKey)
	{
		return s(workflowKey).fileUrl(s(workflowKey).lastParam("play-video", "src"));
	}

	@Implementation
	protected String GetLastVideoCacheUrl(long workflowKey)
	{
		return "";
	}

	@Implementation
	protected int GetLastVideoPlayFrom(long workflowKey)
	{
		return intParam(workflowKey, "play-video", "from", -1);
	}

	@Implementation
	protected int GetLastVideoPlayTo(long workflowKey)
	{
		return intParam(workflowKey, "play-video", "to", -1);
	}

	@Implementation
	protected int GetLastVideoSeekTo(long workflowKey)
	{
		return intParam(workflowKey, "play-video", "seek", 0);
	}

	@Implementation
	protected long[] OnVideoStarted(long workflowKey, long designDataID)
	{
		return s(workflowKey).deviceEvent("video-started", "");
	}

	@Implementation
	protected long[] OnVideoCompleted(long workflowKey, long designDataID)
	{
		return s(workflowKey).deviceEvent("video-completed", "");
	}

	@Implementation
	protected long[] OnVideoError(long workflowKey, long designDataID, String sMessage)
	{
		return s(workflowKey).deviceEvent("video-error", sMessage);
	}

	/** the recorded video goes into the value that the record-video action names */
	@Implementation
	protected boolean SetRecordedVideo(long workflowKey, String sPath, boolean noErrorMessage)
	{
		return result(workflowKey, "record-video", sPath);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// device data: NFC, contacts, calendar, files, images, barcodes, pickers, location

	/** a device result goes into the value the action names; the page shows it with the next HandleActions */
	private static boolean result(long workflowKey, String action, String value)
	{
		EngineSession session = s(workflowKey);
		session.deferred.addAll(session.storeResult(action, value));
		return true;
	}

	@Implementation
	protected boolean SetNFCMessageStringField(long workflowKey, int nField, String sValue)
	{
		s(workflowKey).nfcTag.put(nField, sValue);
		return true;
	}

	@Implementation
	protected boolean SetNFCMessageByteArrayField(long workflowKey, int nField, byte[] barValue)
	{
		s(workflowKey).nfcTag.put(nField, EngineSession.hex(barValue));
		return true;
	}

	/** the texts and addresses of the tag's records, in their order */
	@Implementation
	protected boolean SetNFCRecordStringField(long workflowKey, int nRec, int nLocalRecord, int nKind, String sValue)
	{
		if (nKind == MobileTogetherNfcMessage.RECORD_FIELD_TEXT || nKind == MobileTogetherNfcMessage.RECORD_FIELD_URI)
			s(workflowKey).nfcRecords.add(sValue);
		return true;
	}

	@Implementation
	protected boolean SetNFCRecordByteArrayField(long workflowKey, int nRec, int nLocalRecord, int nKind, byte[] barValue)
	{
		return true;
	}

	@Implementation
	protected long[] SetNFCMessageComplete(long workflowKey)
	{
		EngineSession session = s(workflowKey);
		String text = String.join("; ", session.nfcRecords);
		session.values.put("nfc-id", session.nfcTag.getOrDefault(MobileTogetherNfcMessage.ID_FIELD, ""));
		session.nfcRecords.clear();
		session.nfcTag.clear();
		return session.deviceEvent("nfc-read", text, session.storeResult("nfc", text));
	}

	/** the message of an nfc-push action: a text record, and a URI record when it names one */
	private static List<String[]> pushRecords(long workflowKey)
	{
		EngineSession session = s(workflowKey);
		List<String[]> records = new ArrayList<String[]>();
		if (!session.lastParam("nfc-push", "text").isEmpty())
			records.add(new String[] { String.valueOf(MobileTogetherNfcMessage.RTD_TEXT), session.lastParam("nfc-push", "text") });
		if (!session.lastParam("nfc-push", "uri").isEmpty())
			records.add(new String[] { String.valueOf(MobileTogetherNfcMessage.RTD_URI), session.lastParam("nfc-push", "uri") });
		return records;
	}

	@Implementation
	protected int GetNFCMessageRecordCount(long workflowKey)
	{
		return pushRecords(workflowKey).size();
	}

	@Implementation
	protected int GetNFCMessageTypeNameFormat(long workflowKey, int nRec, int nLocalRecord)
	{
		return MobileTogetherNfcMessage.TNF_WELL_KNOWN;
	}

	@Implementation
	protected int GetNFCMessageRecordTypeDefinition(long workflowKey, int nRec, int nLocalRecord)
	{
		return Integer.parseInt(pushRecords(workflowKey).get(nRec)[0]);
	}

	@Implementation
	protected String GetNFCMessageRecordStringField(long workflowKey, int nRec, int nLocalRecord, int nKind)
	{
		String[] record = pushRecords(workflowKey).get(nRec);
		if (nKind == MobileTogetherNfcMessage.RECORD_FIELD_LANGUAGE)
			return "en";
		return nKind == MobileTogetherNfcMessage.RECORD_FIELD_TEXT || nKind == MobileTogetherNfcMessage.RECORD_FIELD_URI ? record[1] : null;
	}

	@Implementation
	protected byte[] GetNFCMessageRecordByteArrayField(long workflowKey, int nRec, int nLocalRecord, int nKind)
	{
		return null;
	}

	@Implementation
	protected int GetNFCMessageSmartPosterRecordCount(long workflowKey, int nRec)
	{
		return 0;
	}

	@Implementation
	protected long[] OnNfcPushMessageCompleted(long workflowKey)
	{
		EngineSession session = s(workflowKey);
		return session.deviceEvent("nfc-pushed", "", session.storeResult("nfc-push", "written"));
	}

	@Implementation
	protected String GetReadContactID(long workflowKey)
	{
		return s(workflowKey).lastParam("read-contacts", "id");
	}

	/** each contact: its name, then its numbers and addresses in brackets */
	@Implementation
	protected boolean AddContact(long workflowKey, String sInput)
	{
		s(workflowKey).deviceRows.add(new StringBuilder(sInput));
		return true;
	}

	@Implementation
	protected boolean AddContactChapter(long workflowKey, int nRow)
	{
		return true;
	}

	@Implementation
	protected boolean SetContactChapterStringField(long workflowKey, int nRec, String sValue)
	{
		s(workflowKey).appendToRow(sValue);
		return true;
	}

	@Implementation
	protected boolean SetContactChapterLabelField(long workflowKey, int nID, int nLabel)
	{
		return true;
	}

	@Implementation
	protected boolean SetContactsComplete(long workflowKey)
	{
		return result(workflowKey, "read-contacts", s(workflowKey).takeRows());
	}

	/** the calendar action's fields by MobileTogetherCalendar's numbers */
	private static final String[] CALENDAR_FIELDS = { "mode", "calendar", "title", "description", "location", "start", "end", "attendees", "reminder" };

	@Implementation
	protected int GetCalendarIntField(long workflowKey, int nField)
	{
		String value = s(workflowKey).lastParam("calendar", CALENDAR_FIELDS[nField]);
		if (nField == MobileTogetherCalendar.FIELD_MODE)
			return value.equals("write") ? 1 : 0;
		return value.isEmpty() ? -1 : Integer.parseInt(value);
	}

	@Implementation
	protected String GetCalendarStringField(long workflowKey, int nField)
	{
		return s(workflowKey).lastParam("calendar", CALENDAR_FIELDS[nField]);
	}

	@Implementation
	protected String[] GetCalendarStringArrayField(long workflowKey, int nField)
	{
		String value = s(workflowKey).lastParam("calendar", CALENDAR_FIELDS[nField]);
		return value.isEmpty() ? new String[0] : value.split("\\s*,\\s*");
	}

	@Implementation
	protected boolean AddCalendar(long workflowKey, String sInput)
	{
		s(workflowKey).calendar = sInput;
		return true;
	}

	/** each event: its calendar and title, then its fields in brackets */
	@Implementation
	protected boolean AddEvent(long workflowKey, String sEventData)
	{
		s(workflowKey).deviceRows.add(new StringBuilder(s(workflowKey).calendar + ": " + sEventData));
		return true;
	}

	@Implementation
	protected boolean AddCalendarStringField(long workflowKey, int nField, String sValue)
	{
		if (nField == MobileTogetherCalendar.FIELD_START || nField == MobileTogetherCalendar.FIELD_LOCATION)
			s(workflowKey).appendToRow(sValue);
		return true;
	}

	@Implementation
	protected boolean SetCalendarReadWriteComplete(long workflowKey, boolean bWrite)
	{
		EngineSession session = s(workflowKey);
		return result(workflowKey, "calendar", bWrite ? "Added " + session.lastParam("calendar", "title") : session.takeRows());
	}

	@Implementation
	protected String[] GetLastFileFilter(long workflowKey)
	{
		EngineSession session = s(workflowKey);
		String filter = session.lastAction != null ? session.lastParam(session.lastAction.getTagName(), "filter") : "";
		return filter.isEmpty() ? new String[0] : filter.split(",");
	}

	@Implementation
	protected String GetLastDefaultFileName(long workflowKey)
	{
		EngineSession session = s(workflowKey);
		return session.lastAction != null ? session.lastParam(session.lastAction.getTagName(), "name") : "";
	}

	/** a file to save gets the action's content; an opened file's text goes into text-into */
	@Implementation
	protected boolean SetChosenFilePath(long workflowKey, String Path, boolean noErrorMessage)
	{
		EngineSession session = s(workflowKey);
		String action = session.lastAction != null ? session.lastAction.getTagName() : "";
		if (Path == null || Path.isEmpty())
			return result(workflowKey, action, "");
		java.nio.file.Path file = java.nio.file.Paths.get(Path);
		try
		{
			if (action.equals("save-file"))
				java.nio.file.Files.write(file, session.lastParam(action, "content").getBytes(java.nio.charset.StandardCharsets.UTF_8));
			else if (!session.lastParam(action, "text-into").isEmpty())
				session.setValue(session.lastScope, session.lastParam(action, "text-into"),
						new String(java.nio.file.Files.readAllBytes(file), java.nio.charset.StandardCharsets.UTF_8));
		}
		catch (java.io.IOException e)
		{
			return result(workflowKey, action, "Cannot use " + Path + ": " + e.getMessage());
		}
		session.deferred.addAll(session.dependents(session.lastParam(action, "text-into"), 0));
		return result(workflowKey, action, Path);
	}

	@Implementation
	protected boolean SetChosenImage(long workflowKey, byte[] image, boolean doReselectImage)
	{
		return result(workflowKey, "image", image == null ? "" : "data:image;base64," + java.util.Base64.getEncoder().encodeToString(image));
	}

	/** barcode formats by the numbers of the working activity's BARCODE_FORMATS */
	@Implementation
	protected long[] GetLastBarcodeToScanFilter(long workflowKey)
	{
		String formats = s(workflowKey).lastParam("barcode", "formats");
		if (formats.isEmpty())
			return new long[0];
		String[] names = formats.split(",");
		long[] numbers = new long[names.length];
		for (int i = 0; i < names.length; ++i)
			numbers[i] = Arrays.asList(MobileTogetherWorkingActivity.BARCODE_FORMATS).indexOf(names[i].trim());
		return numbers;
	}

	@Implementation
	protected boolean SetScannedBarcode(long workflowKey, String sBarcode, int nType, String sUrl, boolean noErrorMessage)
	{
		return result(workflowKey, "barcode", sBarcode);
	}

	@Implementation
	protected boolean SetChosenDate(long workflowKey, long d[])
	{
		return result(workflowKey, "pick-date", String.format(java.util.Locale.ROOT, "%04d-%02d-%02d", d[0], d[1], d[2]));
	}

	@Implementation
	protected boolean SetChosenTime(long workflowKey, int[] time)
	{
		return result(workflowKey, "pick-time", String.format(java.util.Locale.ROOT, "%02d:%02d", time[0], time[1]));
	}

	/** the latitude and longitude go into the value the location action names */
	@Implementation
	protected boolean SetClientLocation(long workflowKey, int rgbReserved[], Object[] gpsData, int rgbSpeed[], Object[] gpsPosition)
	{
		EngineSession session = s(workflowKey);
		String where = String.format(java.util.Locale.ROOT, "%.4f, %.4f", (Double)gpsData[0], (Double)gpsData[1]);
		session.storeResult("location", where);
		return true;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// push messages, outgoing intents, downloads

	/** a push message for the solution on screen: its data become values and the page's push event runs */
	@Implementation
	protected long[] OnPushNotification(long workflowKey)
	{
		EngineSession session = s(workflowKey);
		session.values.putAll(session.pushParameters);
		return session.deviceEvent("push", session.pushParameters.get("mt_body"));
	}

	/** the phone's push token goes to the server with the user it belongs to */
	@Implementation
	protected boolean SendPushNotificationTokenToServer(long workflowKey)
	{
		EngineSession session = s(workflowKey);
		String body = "user=" + (session.loginLabel != null ? session.loginLabel : "") + "\ntoken=" + Engine.pushToken;
		return Engine.http(workflowKey, session.base() + "/push-token", "POST", body.getBytes(java.nio.charset.StandardCharsets.UTF_8), 20).ok();
	}

	@Implementation
	protected String GetLastTelephoneNumber(long workflowKey)
	{
		return s(workflowKey).lastParam("call", "number");
	}

	@Implementation
	protected String GetLastSMSNumbers(long workflowKey)
	{
		return s(workflowKey).lastParam("sms", "numbers");
	}

	@Implementation
	protected String GetLastSMSText(long workflowKey)
	{
		return s(workflowKey).lastParam("sms", "text");
	}

	private static String[] list(long workflowKey, String action, String name)
	{
		String value = s(workflowKey).lastParam(action, name);
		return value.isEmpty() ? new String[0] : value.split("\\s*,\\s*");
	}

	@Implementation
	protected String[] GetLastSendEmailTo(long workflowKey)
	{
		return list(workflowKey, "email", "to");
	}

	@Implementation
	protected String[] GetLastSendEmailCc(long workflowKey)
	{
		return list(workflowKey, "email", "cc");
	}

	@Implementation
	protected String[] GetLastSendEmailBcc(long workflowKey)
	{
		return list(workflowKey, "email", "bcc");
	}

	@Implementation
	protected String GetLastEmailSubject(long workflowKey)
	{
		return s(workflowKey).lastParam("email", "subject");
	}

	@Implementation
	protected String GetLastEmailBody(long workflowKey)
	{
		return s(workflowKey).lastParam("email", "body");
	}

	@Implementation
	protected boolean IsLastEmailAsHtml(long workflowKey)
	{
		return s(workflowKey).lastParam("email", "html").equals("1");
	}

	/** the attachments the e-mail names, from the solution's files folder, copied to toDir */
	@Implementation
	protected String[] SaveLastAttachmentsGetUris(long workflowKey, String toDir)
	{
		List<String> paths = new ArrayList<String>();
		for (String name : list(workflowKey, "email", "attach"))
		{
			java.io.File from = new java.io.File(MobileTogetherActivity.getDeviceDirectory(0), name);
			java.io.File to = new java.io.File(toDir, name);
			try
			{
				to.getParentFile().mkdirs();
				java.nio.file.Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				paths.add(to.getPath());
			}
			catch (java.io.IOException e)
			{
				// a file that is not there is not attached
			}
		}
		return paths.toArray(new String[0]);
	}

	@Implementation
	protected String GetLastShareText(long workflowKey)
	{
		return s(workflowKey).lastParam("share", "text");
	}

	@Implementation
	protected String GetLastShareTitle(long workflowKey)
	{
		return s(workflowKey).lastParam("share", "title");
	}

	@Implementation
	protected boolean IsLastShareAsHtml(long workflowKey)
	{
		return s(workflowKey).lastParam("share", "html").equals("1");
	}

	@Implementation
	protected String GetLastOpenInBrowserURL(long workflowKey)
	{
		return s(workflowKey).lastParam("browser", "url");
	}

	/** a server file, a URL or a file on the device */
	@Implementation
	protected String GetLastFileToOpen(long workflowKey)
	{
		return s(workflowKey).fileUrl(s(workflowKey).lastParam("download", "src"));
	}

	@Implementation
	protected long[] HandleActions(long workflowKey)
	{
		Set<Long> changed = new LinkedHashSet<Long>(s(workflowKey).deferred);
		s(workflowKey).deferred.clear();
		return s(workflowKey).continueActions(changed);
	}

	@Implementation
	protected boolean IsActionHandlingCanNeedServerAccess(long workflowKey)
	{
		return false;
	}

	@Implementation
	protected String GetLastMessageBoxMessage(long workflowKey)
	{
		EngineSession session = s(workflowKey);
		return session.messageBox != null ? session.expand(session.messageBox.getAttribute("text"), session.messageScope) : "";
	}

	@Implementation
	protected String GetLastMessageBoxMessageTitle(long workflowKey)
	{
		EngineSession session = s(workflowKey);
		return session.messageBox != null ? session.expand(session.messageBox.getAttribute("title"), session.messageScope) : "";
	}

	/** 1 for a warning, 0 otherwise */
	@Implementation
	protected int GetLastMessageBoxMessageKind(long workflowKey)
	{
		EngineSession session = s(workflowKey);
		return session.messageBox != null && session.messageBox.getAttribute("kind").equals("warning") ? 1 : 0;
	}

	@Implementation
	protected int GetLastMessageBoxButtonCount(long workflowKey)
	{
		return s(workflowKey).messageButtons().length;
	}

	@Implementation
	protected String GetLastMessageBoxButtonText(long workflowKey, int nIndex)
	{
		String[] buttons = s(workflowKey).messageButtons();
		return nIndex >= 0 && nIndex < buttons.length ? buttons[nIndex].trim() : "";
	}

	/** the back key chooses the last button */
	@Implementation
	protected int GetLastMessageBoxBackButton(long workflowKey)
	{
		return s(workflowKey).messageButtons().length - 1;
	}

	@Implementation
	protected boolean SetMessageBoxResult(long workflowKey, int idButton)
	{
		s(workflowKey).messageBoxResult(idButton);
		return true;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// tables

	@Implementation
	protected long[] GetTableInfosAbsoluteLayout(long workflowKey, long designDataID)
	{
		return s(workflowKey).tableInfos(designDataID);
	}

	@Implementation
	protected long[] GetTableInfosInvisibleAbsoluteLayout(long workflowKey, long designDataID)
	{
		return new long[] { 0, 0, 0 };
	}

	@Implementation
	protected long[] GetTableCellContentsAbsoluteLayout(long workflowKey, long tableId, long designDataId, long registeredAt, long relItemIds[])
	{
		// called with the available width and the height of the plus/minus buttons
		return s(workflowKey).tableLayout(tableId, designDataId, registeredAt, relItemIds);
	}

	@Implementation
	protected boolean IsOnActiveInstanceRoot(long workflowKey, long instanceData)
	{
		return item(workflowKey, instanceData) != null;
	}

	@Implementation
	protected boolean SetDataManagerBuffer(long workflowKey)
	{
		return true;
	}

	@Implementation
	protected boolean IsAppendRepeatingElementPlaceholder(long workflowKey, long instanceData)
	{
		EngineSession.Item item = item(workflowKey, instanceData);
		return item != null && item.kind == k_nKindRowGroup && item.el.getTagName().equals("repeat");
	}

	/** a new row at the end of the group; the page shows its new structure */
	@Implementation
	protected long[] AppendRepeatingElement(long workflowKey, long designDataID, long childScrollToID[])
	{
		EngineSession session = s(workflowKey);
		EngineSession.Item item = item(workflowKey, designDataID);
		if (item == null)
			return null;
		List<Map<String, String>> group = session.group(item.el.getAttribute("group"));
		Map<String, String> row = new java.util.LinkedHashMap<String, String>();
		org.w3c.dom.Element rowEl = EngineSession.child(item.el, "row");
		for (org.w3c.dom.Element cell : EngineSession.children(rowEl))
			if (cell.hasAttribute("name"))
				row.put(cell.getAttribute("name"), "");
		group.add(row);
		session.buildPage();
		return new long[] { k_nResultReloadPage, 0 };
	}

	@Implementation
	protected long[] DeleteRepeatingElement(long workflowKey, long designDataID)
	{
		EngineSession session = s(workflowKey);
		EngineSession.Item item = item(workflowKey, designDataID);
		if (item == null || item.kind != k_nKindRowGroup)
			return null;
		org.w3c.dom.Element repeat = (org.w3c.dom.Element)item.el.getParentNode();
		session.group(repeat.getAttribute("group")).remove(item.scope);
		session.buildPage();
		return new long[] { k_nResultReloadPage, 0 };
	}

	@Implementation
	protected long[] UpdateTableWithNextRowGroupChunk(long workflowKey, long designDataID)
	{
		return s(workflowKey).loadNextChunk(designDataID);
	}

	@Implementation
	protected long LoadInstanceDataInfo(long workflowKey, long designDataID)
	{
		Long value = s(workflowKey).instanceInfo.get(designDataID);
		return value != null ? value : 0;
	}

	@Implementation
	protected boolean SaveInstanceDataInfo(long workflowKey, long designDataId, long instanceData)
	{
		s(workflowKey).instanceInfo.put(designDataId, instanceData);
		return true;
	}

	@Implementation
	protected String GetExternalInfoToSerialize(long workflowKey, long instanceData, String kind)
	{
		return s(workflowKey).external.get(instanceData + "." + kind);
	}

	@Implementation
	protected boolean SetExternalInfoToSerialize(long workflowKey, long instanceData, String kind, String value)
	{
		s(workflowKey).external.put(instanceData + "." + kind, value);
		return true;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// page chrome and navigation

	private static org.w3c.dom.Element page(long workflowKey)
	{
		return s(workflowKey).page;
	}

	@Implementation
	protected boolean IsShowSubmitButton(long workflowKey)
	{
		return page(workflowKey) != null && page(workflowKey).getAttribute("submit").equals("1");
	}

	@Implementation
	protected boolean IsSubmitButtonEnabled(long workflowKey)
	{
		EngineSession session = s(workflowKey);
		return session.page != null && session.isTrue(session.values, session.page.getAttribute("submit-if"));
	}

	@Implementation
	protected boolean IsShowPageRefreshButton(long workflowKey)
	{
		return page(workflowKey) != null && page(workflowKey).getAttribute("refresh").equals("1");
	}

	@Implementation
	protected int IsReloadPageOnTimer(long workflowKey)
	{
		return page(workflowKey) != null ? EngineSession.intAttr(page(workflowKey), "timer", 0) : 0;
	}

	@Implementation
	protected boolean IsReloadPageOnReshow(long workflowKey)
	{
		return page(workflowKey) != null && !s(workflowKey).actionsOf(page(workflowKey), "reshow").isEmpty();
	}

	private static long[] pageEvent(long workflowKey, String event, long[] otherwise)
	{
		EngineSession session = s(workflowKey);
		if (session.page == null || session.actionsOf(session.page, event).isEmpty())
			return otherwise;
		long[] result = session.run(session.actionsOf(session.page, event), session.values);
		return result != null ? result : otherwise;
	}

	@Implementation
	protected long[] ReloadPageOnTimer(long workflowKey)
	{
		return pageEvent(workflowKey, "timer", null);
	}

	@Implementation
	protected long[] ReloadPageOnReshow(long workflowKey)
	{
		return pageEvent(workflowKey, "reshow", null);
	}

	@Implementation
	protected long[] OnPageRefreshButtonPressed(long workflowKey)
	{
		return pageEvent(workflowKey, "refresh", new long[] { k_nResultReloadPage, 0 });
	}

	@Implementation
	protected long[] OnSubmitButtonPressed(long workflowKey)
	{
		return pageEvent(workflowKey, "submit", new long[] { k_nResultSubmitAndExit, 0 });
	}

	/** back goes to the page below; on the first page the app is left and the solution keeps running */
	@Implementation
	protected long[] OnBackButtonPressed(long workflowKey, boolean isSwipeBack)
	{
		EngineSession session = s(workflowKey);
		if (session.isSubpage())
			return new long[] { k_nResultCloseSubPage, 0 };
		session.pending.clear();
		return session.popPage() ? new long[] { k_nResultReloadPage, 0 } : new long[] { k_nResultLeave, 0 };
	}

	@Implementation
	protected boolean GetCurrentPageHideKeyboard(long workflowKey)
	{
		return page(workflowKey) != null && page(workflowKey).getAttribute("hide-keyboard").equals("1");
	}

	@Implementation
	protected int GetNextPageCount(long workflowKey, long designDataID)
	{
		EngineSession session = s(workflowKey);
		org.w3c.dom.Element target = session.elementOf(designDataID);
		if (target == null)
			return 0;
		session.showPage(target, true, false);
		return session.pages.size();
	}

	@Implementation
	protected int GetNextPageCountViaSubmit(long workflowKey)
	{
		return GetNextPageCount(workflowKey, s(workflowKey).nextPageTarget);
	}

	@Implementation
	protected long GetNextSubpageInstanceData(long workflowKey)
	{
		EngineSession session = s(workflowKey);
		org.w3c.dom.Element target = session.elementOf(session.nextPageTarget);
		if (target == null)
			return 0;
		session.showPage(target, true, true);
		return session.pageItem.id;
	}

	@Implementation
	protected boolean IsSubpageAsModalDialog(long workflowKey)
	{
		return page(workflowKey) != null && page(workflowKey).getAttribute("modal").equals("1");
	}

	@Implementation
	protected int GetSubpageAsModalDialogWidthOrHeight(long workflowKey, boolean dlg, boolean isWidth)
	{
		org.w3c.dom.Element page = page(workflowKey);
		int dp = page != null ? EngineSession.intAttr(page, isWidth ? "width" : "height", 300) : 300;
		return Math.round(dp * s(workflowKey).density);
	}

	/** back to the page that opened the sub page, whose waiting actions go on */
	@Implementation
	protected long[] CloseSubpage(long workflowKey)
	{
		EngineSession session = s(workflowKey);
		session.popPage();
		long[] result = session.continueActions(new LinkedHashSet<Long>());
		return result != null ? result : new long[] { k_nResultRefresh, 0 };
	}

	@Implementation
	protected String GetLoadingToppageMessage(long workflowKey)
	{
		return "Loading…";
	}

	@Implementation
	protected String GetLoadingSubpageMessage(long workflowKey)
	{
		return "Loading…";
	}

	@Implementation
	protected String GetClosingSubpageMessage(long workflowKey)
	{
		return "Closing…";
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// ending: submit, save

	/**
	 * Sends the values to the server; the solution then ends with the thank-you message as its
	 * last "error" (code 1, the workflow ends here).
	 */
	@Implementation
	protected int GetSubmitAndExitWorkflow(long workflowKey)
	{
		EngineSession session = s(workflowKey);
		Engine.Response response = Engine.http(workflowKey, session.base() + "/submit" + session.designPath, "POST",
				session.valuesText().getBytes(java.nio.charset.StandardCharsets.UTF_8), 20);
		if (response.status == 410)
		{
			session.lastErrorId = k_nErrorClientExecutionNotPossible_ServerSessionExpired;
			session.lastErrorString = "The session on the server has ended. Please start the solution again.";
			return 0;
		}
		if (!response.ok())
		{
			session.lastErrorId = k_nErrorConnectToMTServer;
			session.lastErrorString = response.error != null && !response.error.isEmpty() ? response.error : "HTTP " + response.status;
			return 0;
		}
		org.w3c.dom.Element root = session.solution.getDocumentElement();
		session.lastErrorId = k_nWorkflowEndsHere;
		session.lastErrorString = session.expand(root.hasAttribute("submitted") ? root.getAttribute("submitted") : "Thank you.", session.values);
		return (int)workflowKey;
	}

	@Implementation
	protected int GetSaveAndExitWorkflow(long workflowKey)
	{
		EngineSession session = s(workflowKey);
		org.w3c.dom.Element root = session.solution.getDocumentElement();
		session.lastErrorId = k_nWorkflowEndsHere;
		session.lastErrorString = session.expand(root.hasAttribute("saved") ? root.getAttribute("saved") : "Saved.", session.values);
		return (int)workflowKey;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// orientation and charts

	@Implementation
	protected boolean SetChangedCanvas(long workflowKey, boolean isPortrait, int dimension1, int dimension2, int dimension3, int dimension4,
			int dimension5, int dimension6, int dimension7, int dimension8, int dimension9, int dimension10)
	{
		s(workflowKey).last.put("canvas.portrait", String.valueOf(isPortrait));
		return true;
	}

	/** the charts are drawn again for the new size: their ids come back to be shown anew */
	@Implementation
	protected long[] UpdateChartsOrImages(long workflowKey, long[] instanceData)
	{
		EngineSession session = s(workflowKey);
		Set<Long> changed = new LinkedHashSet<Long>();
		for (long id : instanceData != null ? instanceData : new long[0])
			if (session.items.containsKey(id))
				changed.add(id);
		return EngineSession.result(k_nResultRefresh, 0, changed);
	}
}
