/*
 * Holds the app's persisted configuration in one lazily created shared instance: a list of
 * servers, each with its design files, plus a device id and a few view flags. Creating the
 * instance runs loadPreferences, which turns flat keys such as "Server_<i>_Name" and
 * "Server_<i>_File_<j>_Path" from a private SharedPreferences store into ServerConfig and
 * DesignFile objects. When no server count is stored, it builds one default server and saves
 * straight away. save clears the store and rewrites every key from memory, so the in-memory
 * objects are authoritative between saves. Larger per-design data (persistent XML, no-reset
 * settings, images) lives in files under "Server_<index>/Design_<designIndex>/" in the app's files
 * directory. Servers can also be imported from an XML file in the public Downloads folder, and a
 * separate store caches a list of RGB values.
 */
package com.jalnolix.mobiletogether.common;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.jalnolix.mobiletogether.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads application preferences.<br/>
 * A singleton class, use getInstance() to get the instance.<br/>
 */
public class MobileTogetherSettings {
    /**
     * The number of times the settings were saved since the app was started (for debugging)
     */
    private static int saveCount;

    /**
     * If true, the preferences and the files directory are dumped to the log after loading and saving
     */
    static private boolean debugDump = false;
    /**
     * The singleton instance
     */
    private static MobileTogetherSettings instance = null;
    /**
     * A list of servers, restored from the app's preferences file
     */
    private ArrayList<ServerConfig> servers = null;
    /**
     * The app-unique mobile id, a guid e.g. "e367acd4-b90e-f304-06dc-f027443b7eee"
     */
    private String mobileId = null;
    /**
     * The app version that was last started, stored to shared preferences.
     */
    private int lastStartedVersion = 0;
    /**
     * Persisted under "LastActiveDesignFileTab". setActiveTab only changes memory, so the value
     * reaches the store on the next save.
     */
    private int lastActiveTab = 0;
    /**
     * Persisted under "ShowWorkflowsInListView". Unlike lastActiveTab, its setter saves at once,
     * but only when the value actually changes.
     */
    private boolean showWorkflowsInListView = false;
    /**
     * Defaults to true both here and when the key is missing at load. setReloadWorkflows saves
     * only when the value changes.
     */
    private boolean reloadWorkflowsOnStartup = true;

    /**
     * The last active server, this is the same server used in ServerOverview
     */
    private ServerConfig currentServer = null;
    /**
     * App Mode
     */
    private static int appMode = -1;
    /**
     * Returned by getItemSize while no application context exists. It is not cached in that case,
     * so later calls retry with the real display density.
     */
    public static final int DEFAULT_ICON_SIZE = 96;
    /**
     * Persisted under "AppClassName" and defaults to "" when the key is missing.
     */
    private String appClassName = "";
    /**
     * Cached itemSize, so we do not have to continually query it
     */
    private static int cachedItemSize = -1;
    /**
     * Cached rgb values
     */
    private static int[] cachedRgbValues = null;


    /**
     * Private, so getInstance is the only way to create an instance. Loading runs here, so the
     * object is populated as soon as it exists.
     */
    private MobileTogetherSettings() {
        loadPreferences();
    }

    /**
     * Converts 65 density-independent units to pixels once and caches the result, with -1 meaning
     * not yet computed. Example: density 2.0 gives 65*2+0.5 = 130.5, which becomes 130; density
     * 1.5 gives 97.5+0.5 = 98.
     */
    static int getItemSize() {
        if(cachedItemSize == -1) {
            if (MobileTogetherActivityBase.s_m_oApplicationContext == null)
                return DEFAULT_ICON_SIZE;

            // since this is never going to change while running on Android,
            // use cached variable instead of loading one time
            float scale = MobileTogetherActivityBase.s_m_oApplicationContext.getResources().getDisplayMetrics().density;
            // The int cast truncates, so adding 0.5 first rounds to the nearest pixel instead of
            // always rounding down.
            cachedItemSize = (int)(65 * scale + 0.5f);
        }
        return cachedItemSize;
    }

    /**
     * Synchronized, so two threads that both see null on first use cannot each construct and load
     * a separate instance.
     */
    static synchronized MobileTogetherSettings getInstance() {
        if (instance == null) {
            instance = new MobileTogetherSettings();
        }
        return instance;
    }

    /**
     * Lets callers check whether the settings are loaded without triggering a load from storage.
     */
    static boolean hasInstance() {
        return instance != null;
    }

    /**
     * Set the last started app version.
     *
     * @param version the app version
     */
    public void setLastStartedVersion(int version) {
        lastStartedVersion = version;
    }

    /**
     * @return the unique app id
     */
    String getMobileId() {
        return mobileId;
    }

    /*
     * Load the settings from the shared preferences
     * */
    private void loadPreferences() {
        // Without an application context nothing is read: servers and mobileId keep their null
        // defaults.
        if (MobileTogetherActivityBase.s_m_oApplicationContext == null) {
            Log.e("MobileTogetherSettings", "no application context");
            return;
        }
        // A fresh list on every load, so a reload never merges with servers from an earlier load.
        servers = new ArrayList<ServerConfig>();
        boolean firstRun = false;
        SharedPreferences sp = MobileTogetherActivityBase.s_m_oApplicationContext.getSharedPreferences("MobileTogetherSettings", Context.MODE_PRIVATE);
        // -1 is the "never saved" sentinel. save always writes servers.size(), so a store that was
        // saved with zero servers returns 0 and takes the stored branch, not the first-run branch.
        int serverCount = sp.getInt("ServerCount", -1);
        // Defaults to "", and the first-run branch only generates a new id while the value is
        // still empty.
        mobileId = sp.getString("MobileID", "");
        lastStartedVersion = sp.getInt("LastStartedAppVersion", 0);
        lastActiveTab = sp.getInt("LastActiveDesignFileTab", 0);
        showWorkflowsInListView = sp.getBoolean("ShowWorkflowsInListView", false);
        reloadWorkflowsOnStartup = sp.getBoolean("ReloadWorkflowsOnStartup", true);
        appClassName = sp.getString("AppClassName", "");
        if (serverCount == -1) {
            //no servers created yet, first run

            ServerConfig serverConfig = new ServerConfig();
            // The list is still empty here, so nextServerIndex returns 0 and this server's files
            // go under "Server_0/".
            serverConfig.index = nextServerIndex();

            //in app mode, add default server parameters
            if (MobileTogetherAppBase.GetInstance().IsAppCustomized()) {
                // A customized app starts with one design at the deployment path. applyAppConfig
                // then overwrites the server's name, address, port and SSL flag from the app base
                // and deletes any stored content file for that design.
                applyAppConfig(serverConfig, serverConfig.addDesign(MobileTogetherAppBase.GetInstance().GetWorkflowDeploymentPath()));

                serverConfig.username = "";
                serverConfig.password = "";

                // This branch takes the first login provider whenever at least one exists.
                // loadLoginProvider, used by the other branch, fills the fields only when exactly
                // one provider exists.
                MobileTogetherCoreAPI api = MobileTogetherActivityBase.GetApiWithoutWorkflow();
                int providerCount = api.getLoginProviderCount(false, null);
                if (providerCount < 1) {
                    MobileTogetherActivityBase.LogE("MobileTogetherSettings", "No login provider available");
                    serverConfig.loginDisplayName = "";
                    serverConfig.loginPrefix = "";
                    serverConfig.loginSuffix = "";
                } else {
                    serverConfig.loginDisplayName = api.GetLoginProviderDisplayName(0);
                    serverConfig.loginPrefix = api.GetLoginProviderNamePrefix(0);
                    serverConfig.loginSuffix = api.GetLoginProviderNameSuffix(0);
                }
            } else {
                // A non-customized app starts with a demo server whose name, address and port come
                // from string resources.
                serverConfig.name = MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.mobcore_DemoServer_Name);
                serverConfig.address = MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.mobcore_DemoServer_Address);
                serverConfig.port = MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.mobcore_DemoServer_Port);
                serverConfig.useSsl = false;
                serverConfig.username = "";
                serverConfig.loadLoginProvider();
            }

            servers.add(serverConfig);
            // The only server becomes current, so the save below writes LastServer as 0.
            currentServer = serverConfig;

            //set a mobile id
            if (mobileId.length() == 0) {
                mobileId = UUID.randomUUID().toString();
            }
            // firstRun is set only in this branch.
            firstRun = true;
        } else {
            // If the stored LastServer is -1 or beyond serverCount, no iteration matches and
            // currentServer stays null.
            int lastServer = sp.getInt("LastServer", 0);
            for (int i = 0; i < serverCount; i++) {
                ServerConfig serverConfig = new ServerConfig();
                // i is the list position used in the key prefix. loadFromPreferences separately
                // restores the server's own directory index from the "Idx" key, so the two numbers
                // can differ after servers were removed.
                serverConfig.loadFromPreferences(i, sp);
                servers.add(serverConfig);
                if (lastServer == i) {
                    currentServer = serverConfig;
                }
            }
        }
        // Saving right away writes ServerCount (and the new mobile id), so the next start takes
        // the stored branch and keeps the same id.
        if (firstRun) {
            save(true);
        }
        if (debugDump) {
            dumpPreferences();
        }
    }

    /**
     * Logs every key of the settings store as "key=value", sorted alphabetically, with "***" in
     * place of null values. It then logs the whole files directory tree. It runs only when
     * debugDump is set.
     */
    private void dumpPreferences() {
        //dump preferences
        SharedPreferences sp = MobileTogetherActivityBase.s_m_oApplicationContext.getSharedPreferences("MobileTogetherSettings", Context.MODE_PRIVATE);
        ArrayList<String> a = new ArrayList<String>();
        for (Map.Entry<String, ?> kv : sp.getAll().entrySet()) {
            if (kv.getKey() == null)
                continue;
            if (kv.getValue() != null)
                a.add(kv.getKey() + "=" + kv.getValue().toString());
            else
                a.add(kv.getKey() + "=***");
        }
        String sa[] = new String[a.size()];
        a.toArray(sa);
        Arrays.sort(sa);
        for (String s : sa) {
            MobileTogetherActivityBase.LogI("Settings", s);
        }
        logFileTree(new File(getFilesPath()));
    }

    /**
     * Replaces the shared instance directly, without loading anything. Passing null has the same
     * effect as reset.
     */
    static void setInstance(MobileTogetherSettings instance) {
        MobileTogetherSettings.instance = instance;
    }

    /**
     * Reads the stored count, not the in-memory list, so servers added but not yet saved are not
     * seen. Both the -1 "never saved" value and 0 give false.
     */
    public static boolean hasServers() {
        SharedPreferences sp = MobileTogetherActivityBase.s_m_oApplicationContext.getSharedPreferences("MobileTogetherSettings", Context.MODE_PRIVATE);
        int serverCount = sp.getInt("ServerCount", -1);
        if (serverCount > 0) {
            return true;
        }
        return false;
    }

    /**
     * @return build date of application, as a formatted datetime string
     */
    static String getBuildDate() {
        // Uses the modification time of the "classes.dex" entry inside the installed package file
        // as the build time. A missing entry leaves time at 0, which formats as the epoch start;
        // any exception gives "".
        try {
            ApplicationInfo ai = MobileTogetherActivityBase.s_m_oApplicationContext.getPackageManager()
                    .getApplicationInfo(MobileTogetherActivityBase.s_m_oApplicationContext.getPackageName(), 0);
            ZipFile zf = new ZipFile(ai.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            long time = 0;
            if (ze != null) {
                time = ze.getTime();
            }
            // SimpleDateFormat.getInstance uses the default locale's short date and time style.
            String s = SimpleDateFormat.getInstance().format(new Date(time));
            zf.close();
            return s;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The number of times the settings were saved since the app was started (for debugging)
     */
    public static int getSaveCount() {
        return saveCount;
    }

    /**
     * @return manufacturer and model name of device
     */
    static String getDeviceName() {
        // Upper-cases only the first character of the manufacturer and leaves the rest unchanged.
        // Example: "abc" and model "X1" give "Abc X1".
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer != null) {
            int length = manufacturer.length();
            if (length > 0) {
                manufacturer = manufacturer.substring(0, 1).toUpperCase()
                        + (length > 1 ? manufacturer.substring(1) : "");
            }
        }
        String model = Build.MODEL;
        return manufacturer + " " + model;
    }

    /**
     * @return the os version format "Android X.X"
     */
    static String getOsVersion() {
        return "Android " + Build.VERSION.RELEASE;
    }

    /**
     * Forget the singleton instance of settings, so the settings are reloaded on next access.
     */
    public static void reset() {
        // The next getInstance call builds a new instance from the store. Changes in the old
        // instance that were not saved are not carried over, and callers still holding the old
        // object keep using it.
        MobileTogetherActivityBase.LogI("1", "GET SETTINGS ReinitializeApp");
        instance = null;
    }

    /**
     * appMode starts at -1, and this returns true only when it equals 1.
     */
    public static boolean isSingleMode() {
        return appMode == 1;
    }

    /**
     * The import file is read from the public Downloads directory, so reading it needs the
     * external storage permission checked in importServersFromXml.
     */
    private static String getServersXmlPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                + File.separator + "JalnolixDevServers.xml";
    }

    /**
     * Ends with a separator, so callers can append "Server_<n>/" and file names directly.
     */
    String getFilesPath() {
        return MobileTogetherActivityBase.s_m_oApplicationContext.getFilesDir().getAbsolutePath()
                + File.separator;
    }

    /**
     * @return the server directories, based off server indices
     */
    public String[] getServerDirectories() {
        // One entry per server, in list order, built from each server's directory index rather
        // than its list position.
        String[] sa = new String[servers.size()];
        for (int i = 0; i < servers.size(); i++) {
            sa[i] = servers.get(i).getServerDir();
        }
        return sa;
    }

    /**
     * Returns the smallest non-negative index that no server in the list uses. Example: indices
     * {0, 1, 3} give 2. On an empty list it returns 0.
     */
    int nextServerIndex() {
        boolean clash = false;
        for (int index = 0; ; index++) {
            clash = false;
            for (ServerConfig serverConfig : servers) {
                if (serverConfig.index == index) {
                    clash = true;
                }
            }
            if (!clash) {
                return index;
            }
        }
    }

    /**
     * Apply the app configuration to the first design of the first server
     */
    void autoSelectFirstDesign() {
        // Does nothing when there is no server, or when the first server has no designs.
        if (servers.isEmpty()) {
            return;
        }
        if (servers.get(0).designs.isEmpty()) {
            return;
        }
        ServerConfig serverConfig = servers.get(0);
        applyAppConfig(serverConfig, serverConfig.designs.get(0));
    }

    /**
     * @return the server list of this object
     */
    ArrayList<ServerConfig> getServers() {
        // Returns the live list, so callers that add or remove entries change the settings
        // themselves. The change is persisted only on the next save.
        return servers;
    }

    /**
     * Save all servers to shared preferences, and log the settings (debug console) if debugDump is true
     *
     * @param countThisSave whether this save is counted in the save count<br/>
     *                      this is only used for debugging
     */
    public void save(boolean countThisSave) {
        // The overview index is read before clear because clear wipes every key, and the value is
        // written back unchanged. Clearing first also drops keys for servers and designs that no
        // longer exist. Example: after going from 3 servers to 2, no "Server_2_*" keys remain.
        SharedPreferences sp = MobileTogetherActivityBase.s_m_oApplicationContext.getSharedPreferences("MobileTogetherSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        int overviewIndex = sp.getInt("CurrentServerIndexForOverview", 0);
        spe.clear();
        spe.putInt("CurrentServerIndexForOverview", overviewIndex);
        spe.putInt("ServerCount", servers.size());
        // -1 when there is no current server or it is no longer in the list. On load, -1 matches
        // no position, so currentServer then stays null.
        int currIndex = indexOfServer(currentServer);
        spe.putInt("LastServer", currIndex);
        spe.putString("MobileID", mobileId);
        spe.putInt("LastStartedAppVersion", lastStartedVersion);
        spe.putInt("LastActiveDesignFileTab", lastActiveTab);
        spe.putBoolean("ShowWorkflowsInListView", showWorkflowsInListView);
        spe.putBoolean("ReloadWorkflowsOnStartup", reloadWorkflowsOnStartup);
        spe.putString("AppClassName", appClassName);
        // Keys use the list position i, while each server's directory index is stored under its
        // "Idx" key. Removing a server therefore shifts the later keys but never renames folders
        // on disk.
        for (int i = 0; i < servers.size(); i++) {
            servers.get(i).saveToPreferences(i, spe);
        }
        // commit writes synchronously, so the store is updated before save returns.
        spe.commit();
        if (debugDump) {
            dumpPreferences();
        }
        if (countThisSave) {
            saveCount += 1;
        }
    }

    /**
     * @return the current server object.<br/>
     * If no current server, possibly this is the first run.
     */
    public ServerConfig getCurrentServer() {
        return currentServer;
    }

    /**
     * Has a favorite design, in current server?
     */
    public boolean hasFavoriteDesign() {
        // False when there is no current server. Otherwise true if any of its designs is marked
        // favorite.
        ServerConfig currentServer = getCurrentServer();
        if (currentServer != null) {
            return currentServer.hasFavorite();
        } else {
            return false;
        }
    }

    /**
     * @return the current server index, from the servers array list
     */
    public int getCurrentServerIndex() {
        return indexOfServer(currentServer);
    }

    /**
     * @return the server names array
     */
    String[] getServerNamesArray() {
        // The names come from ViewIdHelper, which receives this settings object.
        return ViewIdHelper.getServerNames(this);
    }

    /**
     * @return the current active tab
     */
    public int getLastActiveTab() {
        return lastActiveTab;
    }

    /**
     * @return the last started version previously stored in the application cache
     */
    public int getLastStartedVersion() {
        return lastStartedVersion;
    }

    /**
     * @return whether to reload workflows from the designers on startup
     */
    public boolean isReloadWorkflowsOnStartup() {
        return reloadWorkflowsOnStartup;
    }

    /**
     * @return the server count
     */
    public int getServerCount() {
        return servers.size();
    }

    /**
     * One (name, address) pair per server, in list order.
     */
    public ArrayList<Pair<String, String>> getServerNameAddressPairs() {
        ArrayList<Pair<String, String>> pairlist = new ArrayList<Pair<String, String>>(servers.size());
        int i;
        for(i = 0; i < servers.size(); i++)
            pairlist.add(Pair.create(servers.get(i).name, servers.get(i).address));
        return pairlist;
    }

    /**
     * @return the servers that are not running
     */
    public String[] getServerNamesNotRunning() {
        // Asks the core API, by server name, whether a solution is running, and keeps only the
        // names where none is.
        ArrayList<String> aStrings = new ArrayList<String>();
        for (ServerConfig serverConfig : servers) {
            if (!MobileTogetherActivityBase.GetApiWithoutWorkflow().HasRunningSolution(serverConfig.name)) {
                aStrings.add(serverConfig.name);
            }
        }
        String[] sa = new String[aStrings.size()];
        for (int i = 0; i < aStrings.size(); i++) {
            sa[i] = aStrings.get(i);
        }
        return sa;
    }

    /**
     * @return whether to show the workflow view as a list view
     */
    public boolean isShowWorkflowsInListView() {
        return showWorkflowsInListView;
    }

    /**
     * @return the server index stored for the server overview
     */
    public int getOverviewServerIndex() {
        // Read straight from the store, not from memory. save copies this key forward, so it
        // survives a full save.
        SharedPreferences sp = MobileTogetherActivityBase.s_m_oApplicationContext.getSharedPreferences("MobileTogetherSettings", Context.MODE_PRIVATE);
        return sp.getInt("CurrentServerIndexForOverview", 0);
    }

    /**
     * Save the server overview index, synchronously.
     */
    public void saveOverviewServerIndex() {
        // Edits only this one key and leaves every other stored key alone. It takes the index from
        // the shared instance, not from this object, and writes -1 when there is no current
        // server.
        SharedPreferences sp = MobileTogetherActivityBase.s_m_oApplicationContext.getSharedPreferences("MobileTogetherSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt("CurrentServerIndexForOverview", getInstance().getCurrentServerIndex());
        spe.commit();
    }

    /**
     * A new array holding the same ServerConfig objects, so changing an element changes the
     * settings while changing the array does not.
     */
    public ServerConfig[] getServerArray() {
        ServerConfig[] a = new ServerConfig[servers.size()];
        for (int i = 0; i < servers.size(); i++) {
            a[i] = servers.get(i);
        }
        return a;
    }

    /**
     * Add/update a server with given parameters. If server is found, the settings are updated.<br/>
     * If server is not found, it is added to the server list. The server settings are not saved.
     *
     * @param name     name of the server
     * @param address  server url address
     * @param port     port address
     * @param userName username
     */
    private void addOrUpdateServer(String name, String address, String port, String userName) {
        // Servers are matched by name. An existing server keeps its directory index, designs and
        // password, while a new one gets the next free index. In both cases SSL is switched off
        // and login providers are re-applied. Nothing is saved here.
        boolean addNew = false;
        ServerConfig serverConfig = findServerByName(name);
        if (serverConfig == null) {
            addNew = true;
            serverConfig = new ServerConfig();
            serverConfig.index = nextServerIndex();
        }
        serverConfig.name = name;
        serverConfig.address = address;
        serverConfig.port = port;
        serverConfig.useSsl = false;
        serverConfig.username = userName;
        serverConfig.loadLoginProvider();
        if (addNew) {
            servers.add(serverConfig);
        }
    }

    /**
     * Null or empty ids give null. Otherwise each server's stored id is compared and the first
     * match is returned.
     */
    public ServerConfig findServerById(String serverID) {
        if(serverID != null && ! serverID.isEmpty()) {
            ServerConfig foundServer = null;
            int nServers = servers.size();
            for (int i = 0; i < nServers; i++) {
                ServerConfig sc = servers.get(i);
                String sServerID = sc.getServerId();
                if (sServerID.equals(serverID)) {
                    foundServer = sc;
                    break;
                }
            }
            return foundServer;
        }
        return null;
    }

    /**
     * Set the custom app class name
     */
    void setAppClassName(String className) {
        // Changes memory only; the value is persisted by the next save.
        appClassName = className;
    }

    /**
     * Import servers from external file
     *
     * @param activity an activity
     */
    public void importServers(MobileTogetherActivity activity) {
        // The import needs an activity so it can check and request the storage permission.
        importServersFromXml(activity);
    }

    /**
     * ServerConfig does not override equals, so this is a lookup by object identity that returns
     * the list position, or -1.
     */
    int indexOfServer(ServerConfig serverConfig) {
        if (serverConfig != null) {
            for (int i = 0; i < servers.size(); i++) {
                if (serverConfig.equals(servers.get(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Find a server in the server list by address
     *
     * @param address server address
     * @return server config object
     */
    public ServerConfig findServerByAddress(String address) {
        // Returns the first server whose address equals the argument exactly, with case and port
        // not taken into account.
        if (address != null) {
            int nServers = servers.size();
            for (int i = 0; i < nServers; i++) {
                ServerConfig sc = servers.get(i);
                if (sc.address.equals(address)) {
                    return sc;
                }
            }
        }
        return null;
    }

    /**
     * @return the server names
     */
    public String[] getServerNamesWith(String extraName) {
        // The array has one more slot when extraName is given, and that slot is filled last.
        // Example: servers a, b and "New" give [a, b, "New"].
        String[] sa = new String[servers.size() + (extraName == null ? 0 : 1)];
        // Names are copied in list order, so index i of the result matches getServer(i).
        for (int i = 0; i < servers.size(); i++) {
            sa[i] = servers.get(i).name;
        }
        if (extraName != null) {
            sa[servers.size()] = extraName;
        }
        return sa;
    }

    /**
     * Set the current active server
     *
     * @param serverConfig the server config
     */
    public void setCurrentServer(ServerConfig serverConfig) {
        // A null argument is ignored. The change is not saved, so LastServer is updated only on
        // the next save.
        if (serverConfig != null && !serverConfig.equals(currentServer)) {
            currentServer = serverConfig;
        }
    }

    /**
     * Not saved here; the value reaches the store with the next save.
     */
    public void setActiveTab(int tab) {
        lastActiveTab = tab;
    }


    /**
     * Find the server and associated design in settings
     */
    public Pair<ServerConfig, DesignFile> findServerDesign(String serverAddress, String designPath) {
        // Servers are checked in list order. A server whose address matches but lacks the design
        // is skipped, so a later server with the same address can still match.
        if (serverAddress == null || designPath == null)
            return null;
        int nServers = servers.size();
        for (int i = 0; i < nServers; i++) {
            ServerConfig sc = servers.get(i);
            if (sc.address.equals(serverAddress)) {
                DesignFile df = sc.findDesign(designPath);
                if (df != null) {
                    return Pair.create(sc, df);
                }
            }
        }
        return null;
    }

    /**
     * Saves only when the flag actually changes, so repeated calls with the same value do not
     * write.
     */
    public void setShowWorkflows(boolean isChecked) {
        if (isChecked != showWorkflowsInListView) {
            showWorkflowsInListView = isChecked;
            save(true);
        }
    }

    /**
     * Import servers from xml file
     *
     * @param activity an activity
     */
    void importServersFromXml(MobileTogetherActivity activity) {
        //check permission READ_EXTERNAL_STORAGE
        boolean readExtStoragePermissionStatus = (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        // Without the permission, the code requests it and shows a toast, then returns without
        // importing or saving. The caller has to run the import again after the permission is
        // granted.
        if (!readExtStoragePermissionStatus) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, Integer.MAX_VALUE);
            Toast.makeText(activity, "No Read External Storage permission", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            //get document
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // the file lies in a public directory, so do not process document type declarations
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // the platform parser does not support this feature
            }
            // A builder that cannot be created throws ParserConfigurationException, which the
            // catch below logs.
            DocumentBuilder docBuilder = factory.newDocumentBuilder();
            // The whole file is parsed before the loop, so a parse or read error leaves the server
            // list untouched.
            Document doc = docBuilder.parse(new File(getServersXmlPath()));
            //loop through servers, and add each one
            Element rootElement = doc.getDocumentElement();
            // A root element not named "Root" imports nothing, but save below still runs.
            if (rootElement != null && rootElement.getTagName().equals("Root")) {
                for (Node node = rootElement.getFirstChild(); node != null; node = node.getNextSibling()) {
                    // Text, comment and other non-element children between the server entries are
                    // skipped.
                    if (node.getNodeType() != Node.ELEMENT_NODE)
                        continue;
                    Element el = (Element) node;
                    if (!el.getTagName().equals("Server"))
                        continue;
                    //add to list
                    String name = el.getAttribute("name");
                    // getAttribute returns "" for a missing attribute, so a server without a name
                    // is stored under the empty name and updates any existing server with that
                    // name.
                    String address = el.getAttribute("address");
                    String port = el.getAttribute("port");
                    String userName = el.getAttribute("user");
                    addOrUpdateServer(name, address, port, userName);
                }
            }
        } catch (final SAXException e) {
            // Errors are only logged, and execution continues to the save below.
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
        } catch (final ParserConfigurationException e) {
            e.printStackTrace();
        }
        // Reached after every attempt that got past the permission check, so servers that were
        // imported are written even if nothing changed.
        save(true);
    }

    /**
     * Set the current server index from the current servers array
     */
    public void setCurrentServerIndex(int index) {
        // Indices outside the list are ignored silently, and the current server stays as it was.
        if (index >= 0 && index < servers.size()) {
            setCurrentServer(servers.get(index));
        }
    }

    /**
     * Set whether to reload workflows or not on startup
     */
    public void setReloadWorkflows(boolean isChecked) {
        // Saves only on a real change, like setShowWorkflows.
        if (reloadWorkflowsOnStartup != isChecked) {
            reloadWorkflowsOnStartup = isChecked;
            save(true);
        }
    }

    /**
     * Find a server in the server list by name
     *
     * @param name server name
     * @return server config object
     */
    public ServerConfig findServerByName(String name) {
        // Compares with name.equals, so a server whose name is null never matches and causes no
        // error.
        if (name != null) {
            for (ServerConfig sc : servers) {
                if (name.equals(sc.name)) {
                    return sc;
                }
            }
        }
        return null;
    }

    String getAppClassName() {
        return appClassName;
    }

    /**
     * The app has one server only, set the server credentials from the app config
     *
     * @param serverConfig the server where to copy to
     * @param serverFile   the default design file
     */
    void applyAppConfig(ServerConfig serverConfig, DesignFile serverFile) {
        // Copies connection details from the app base into the server and renames it "Server".
        // Credentials are cleared only when access is always anonymous. The design is reset to the
        // deployment path with an empty file name and description, and its stored content file is
        // then deleted.
        MobileTogetherAppBase appBase = MobileTogetherAppBase.GetInstance();

        serverConfig.name = "Server";
        serverConfig.address = appBase.GetServerAddress();
        serverConfig.port = Integer.toString(appBase.GetServerPort());
        serverConfig.useSsl = appBase.GetServerUsesSsl();

        if (appBase.GetIsServerAccessAlwaysAnonymous()) {
            serverConfig.username = "";
            serverConfig.password = "";
        }

        serverFile.fileName = "";
        serverFile.path = appBase.GetWorkflowDeploymentPath();
        serverFile.description = "";
        serverFile.favorite = false;

        serverConfig.deleteDesignContent(serverFile);
    }

    /**
     * Returns null, not an exception, for an index outside the list.
     */
    public ServerConfig getServer(int index) {
        if (index >= 0 && index < servers.size()) {
            return servers.get(index);
        }
        return null;
    }

    /**
     * Add a new server, and set the current server to the new one if it is first in the settings
     */
    public void addServer(ServerConfig serverConfig) {
        // A new ServerConfig starts with index -1, so it gets a free directory index here. A
        // server that already has an index keeps it.
        if (serverConfig.index <  0) {
            serverConfig.index = nextServerIndex();
        }
        // A server becomes current only when it is the first one added and nothing is current yet.
        // Nothing is saved here.
        if (servers.isEmpty() && currentServer == null) {
            currentServer = serverConfig;
        }
        servers.add(serverConfig);
    }

    /**
     * Create a new server and add it to the settings
     */
    ServerConfig createServer() {
        // The index is assigned before addServer, so addServer's own assignment is skipped for
        // this server.
        ServerConfig serverConfig = new ServerConfig();
        serverConfig.index = nextServerIndex();
        addServer(serverConfig);
        return serverConfig;
    }

    /**
     * Remove the server with the specified name
     */
    void removeServerByName(String serverName) {
        // An unknown name finds null, and removeServer then returns without doing anything.
        removeServer(findServerByName(serverName), true);
    }

    /**
     * Remove a server from the settings.
     */
    void removeServer(ServerConfig serverConfig, boolean save) {
        // The server's files are deleted before it leaves the list. If it was the current server,
        // the first remaining server becomes current, or null when none is left.
        if(serverConfig == null)
            return;
        ServerConfig cs = getCurrentServer();
        boolean currentServerDeleted = false;
        if(serverConfig.equals(cs)) {
            currentServerDeleted = true;
        }
        serverConfig.deleteServerFiles();
        servers.remove(serverConfig);
        if (currentServerDeleted) {
            if (servers.size() > 0) {
                currentServer = servers.get(0);
            } else {
                currentServer = null;
            }
        }
        if (save) {
            save(true);
        }
    }

    /**
     * DesignFile does not override equals, so this finds the server holding that exact object, not
     * one holding a design with the same path.
     */
    public ServerConfig findServerContaining(DesignFile designFile) {
        if (designFile == null)
            return null;
        for (ServerConfig serverConfig : servers) {
            for (DesignFile design : serverConfig.designs) {
                if (design.equals(designFile)) {
                    return serverConfig;
                }
            }
        }
        return null;
    }

    /**
     * Get the design files, indicated by fav, for the current server
     * @param favoritesOnly specifies whether only favorites are desired
     */
    public ArrayList<DesignFile> getCurrentDesignFiles(boolean favoritesOnly) {
        // With no current server, this returns a new empty list rather than null.
        ServerConfig serverConfig = getCurrentServer();
        if (serverConfig != null) {
            return serverConfig.getDesignFiles(favoritesOnly);
        }
        return new ArrayList<DesignFile>();
    }

    /**
     * ids is a flat list of pairs: server name, then design path. The result follows server and
     * design order, not the order of ids. Each server's first match is preceded by a
     * PathOnlyDesignFile header carrying the server name. Designs the progress task reports as
     * starting are skipped, and the method returns once as many designs as pairs have been added.
     * Example: ["A","/x","B","/y"] gives [header A, /x, header B, /y].
     */
    public ArrayList<DesignFile> getDesignFilesFromList(String[] ids, ProgressTask progress) {
        ArrayList<DesignFile> designs = new ArrayList<>(ids != null ? ids.length / 2 : 0);
        if (ids != null && ids.length > 0) {
            int limit = ids.length / 2;

            // Starting at "" means the first matching server always gets a header, unless its name
            // is itself "".
            String _prevName = "";

            for (ServerConfig serverConfig : servers) {
                for (DesignFile designFile : serverConfig.designs) {
                    boolean added = false;
                    // added stops the scan once a design matched, so a pair listed twice adds the
                    // design only once. The limit is only counted down for designs that were
                    // really added.
                    for (int pos = 0; !added && pos < ids.length; pos += 2) {
                        if (ids[pos + 0].equals(serverConfig.name) && ids[pos + 1].equals(designFile.path)) {
                            if (progress == null || !progress.isStartingDesign(serverConfig, designFile)) {
                                if (!_prevName.equals(serverConfig.name)) {
                                    designs.add(new PathOnlyDesignFile(serverConfig.name));
                                    _prevName = serverConfig.name;
                                }
                                designs.add(designFile);
                                limit--;
                                if (limit <= 0) {
                                    return designs;
                                }
                                added = true;
                            }
                        }
                    }
                }
            }
        }
        return designs;
    }

    /**
     * False when the server is unknown or has no design with that path.
     */
    boolean hasDesignFile(String serverName, String designPath) {
        ServerConfig serverConfig = findServerByName(serverName);
        return serverConfig != null && serverConfig.findDesign(designPath) != null;
    }

    /**
     * Walks depth first and logs directories before their contents. listFiles returns null for an
     * unreadable directory, which is then skipped.
     */
    @SuppressWarnings("SpellCheckingInspection")
    static void logFileTree(File f) {
        if (f.isDirectory()) {
            MobileTogetherActivityBase.LogI("Directory", f.getAbsolutePath());
            File[] l = f.listFiles();
            if (l != null) {
                for (File f2 : l) {
                    logFileTree(f2);
                }
            }
        } else {
            MobileTogetherActivityBase.LogI("File", f.getAbsolutePath());
        }
    }

    /**
     * Get cached rgb values from shared preferences
     * @param context an android context
     */
    static synchronized int[] loadRgbValues(Context context) {
        // The first non-empty load is cached for the rest of the process. A stored count of 0
        // returns null and caches nothing, so the next call reads the store again. Example: a
        // count of 3 reads the keys "rgb0", "rgb1" and "rgb2".
        if(cachedRgbValues != null) {
            return cachedRgbValues;
        }
        //otherwise, load from mem
        String RGB_SHARED_PREF_NAME = "MobileTogetherRGBValuesOfControls";
        SharedPreferences mobileTogetherRGBValuesOfControls = context.getSharedPreferences(RGB_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        int numvalues = mobileTogetherRGBValuesOfControls.getInt("rgbValues", 0);
        if (numvalues == 0) {
            return null;
        }
        cachedRgbValues = new int[numvalues];
        for (int i = 0; i < numvalues; i++) {
            cachedRgbValues[i] = mobileTogetherRGBValuesOfControls.getInt("rgb" + String.valueOf(i), 0);
        }
        return cachedRgbValues;
    }

    /**
     * Save rgb values to shared preferences
     * @param values rgb values of server list
     * @param context android context
     */
    static void saveRgbValues(Context context, int[] values) {
        //has changed from cached?
        if(Arrays.equals(cachedRgbValues, values)) {
            // Arrays.equals treats two nulls as equal and otherwise compares length and elements,
            // so an unchanged list causes no write.
            return;
        }
        //different, save new
        String RGB_SHARED_PREF_NAME = "MobileTogetherRGBValuesOfControls";
        SharedPreferences mobileTogetherRGBValuesOfControls = context.getSharedPreferences(RGB_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mobileTogetherRGBValuesOfControls.edit();
        // Clearing first removes "rgbN" keys left over from a longer earlier list before the new
        // count and values are written.
        editor.clear();
        editor.putInt("rgbValues", values.length);
        for (int i = 0; i < values.length; i++) {
            editor.putInt("rgb" + String.valueOf(i), values[i]);
        }
        editor.commit();
        // The cache holds the array that was passed in, so loadRgbValues returns this same array
        // later.
        cachedRgbValues = values;
    }

    //region ServerConfig
    public class ServerConfig {
        /**
         * ServerConfig is an inner class: each instance reaches its enclosing settings object for
         * getFilesPath and save, so it can only be created through that object. Its name, address,
         * port and credentials are read directly by the enclosing class's lookups.
         */
        String name;
        String address;
        String serverId;
        String port;
        String username;
        String password;
        String loginDisplayName;
        String loginPrefix;
        String loginSuffix;
        /**
         * The server's directory number (as in "Server_<index>/"), separate from its position in
         * the list. It is -1 until the settings assign a free one.
         */
        private int index = -1;
        boolean useSsl = false;
        /**
         * Not persisted. Only setPassword and copyFlagsFrom set it.
         */
        boolean passwordFlag = false;
        boolean savePassword = true;   // whether the password must be saved or not
        /**
         * Persisted under "LastDesignFileListArchiveVersion".
         */
        int archiveVersion = 0;
        int newerWorkflows = 0;
        /**
         * When true, getStandaloneDesignIndices reports no designs, so getStandalonePaths and
         * getStandVersions return null.
         */
        boolean embedded = false;
        boolean shortcutCreated = false;
        /**
         * addDesign keeps this list ordered by file name. getDesignFiles(false) hands out the list
         * itself.
         */
        private ArrayList<DesignFile> designs = new ArrayList<DesignFile>();
        // original port, kept while a changed port is tried
        private String pendingPort = null;
        /**
         * Not persisted, and reset to false on every load.
         */
        private boolean locked = false;
        boolean mustSendPush = false;
        /**
         * Not persisted: save and load never touch it.
         */
        boolean waitsForUserInput = false;

        /**
         * Example: files directory "/f/" and index 2 give "/f/Server_2/". The trailing separator
         * lets design folders be appended directly.
         */
        private String getServerDir() {
            return getFilesPath() + "Server_" + index + File.separator;
        }

        /**
         * Collects the positions of designs whose standVersion is above 0. Designs with the
         * default -1, or 0, are not standalone.
         */
        private ArrayList<Integer> getStandaloneDesignIndices() {
            ArrayList<Integer> standFiles = new ArrayList<Integer>();
            if (!embedded) {
                for (int fileIndex = 0; fileIndex < designs.size(); fileIndex += 1) {
                    DesignFile designFile = designs.get(fileIndex);
                    if (designFile.standVersion > 0) {
                        standFiles.add(fileIndex);
                    }
                }
            }
            return standFiles;
        }

        /**
         * True as soon as one design is marked favorite.
         */
        private boolean hasFavorite() {
            for (DesignFile designFile : designs) {
                if (designFile.favorite) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Meant for a freshly created object: designs are appended, not replaced. The index
         * parameter is the list position used in the key prefix, while this.index comes from the
         * stored "Idx" value.
         */
        private void loadFromPreferences(int index, SharedPreferences sp) {
            String prefix = "Server_" + index + "_";
            this.index = sp.getInt(prefix + "Idx", -1);
            name = sp.getString(prefix + "Name", "");
            address = sp.getString(prefix + "Address", "");
            serverId = sp.getString(prefix + "ServerID", "");
            port = sp.getString(prefix + "Port", "");
            useSsl = sp.getBoolean(prefix + "UseSSL", false);
            username = sp.getString(prefix + "Username", "");
            archiveVersion = sp.getInt(prefix + "LastDesignFileListArchiveVersion", 0);
            newerWorkflows = sp.getInt(prefix + "NewerWorkflows", 0);
            embedded = sp.getBoolean(prefix + "EmbeddedServer", false);
            shortcutCreated = sp.getBoolean(prefix + "ShortcutCreated", false);
            savePassword = sp.getBoolean(prefix + "SavePassword", true);
            loginDisplayName = sp.getString(prefix + "LoginDisplayName", "");
            loginPrefix = sp.getString(prefix + "LoginPrefix", "");
            loginSuffix = sp.getString(prefix + "LoginSuffix", "");
            locked = false;
            mustSendPush = sp.getBoolean(prefix + "MustSendPushNotificationToken", false);

            // When saving is off, no password is read and password keeps its current value, which
            // is null on a fresh object.
            if (savePassword) {
                String encodedPassword = sp.getString(prefix + "Password", "");
                password = MobileTogetherActivityBase.GetApiWithoutWorkflow().EncryptDecrypt(encodedPassword, false);
            }

            int n = sp.getInt(prefix + "FileCount", 0);
            for (int i = 0; i < n; i++) {
                DesignFile designFile = new DesignFile();
                // The list position, not this.index, is passed on, because saveToPreferences
                // writes the design keys under the same position.
                designFile.loadFromPreferences(index, i, sp);
                designs.add(designFile);
            }
            // An empty provider name is filled from the API only when exactly one provider exists.
            if (loginDisplayName.length() == 0) {
                loadLoginProvider();
            }
        }

        /**
         * Changes the login fields only when exactly one provider exists. With none or several,
         * they stay as they were.
         */
        private void loadLoginProvider() {
            MobileTogetherCoreAPI api = MobileTogetherActivityBase.GetApiWithoutWorkflow();
            int n = api.getLoginProviderCount(false, null);
            if (n == 1) {
                loginDisplayName = api.GetLoginProviderDisplayName(0);
                loginPrefix = api.GetLoginProviderNamePrefix(0);
                loginSuffix = api.GetLoginProviderNameSuffix(0);
            }
        }

        /**
         * serverIndex is the list position. The password is encoded through the core API and
         * written only when savePassword is set. Because save clears the store first, turning
         * savePassword off removes the stored password at the next save.
         */
        private void saveToPreferences(int serverIndex, SharedPreferences.Editor spe) {
            String prefix = "Server_" + serverIndex + "_";
            spe.putInt(prefix + "Idx", index);
            spe.putString(prefix + "Name", name);
            spe.putString(prefix + "Address", address);
            spe.putString(prefix + "ServerID", serverId);
            spe.putString(prefix + "Port", port);
            spe.putBoolean(prefix + "UseSSL", useSsl);
            spe.putString(prefix + "Username", username);
            spe.putInt(prefix + "LastDesignFileListArchiveVersion", archiveVersion);
            spe.putInt(prefix + "NewerWorkflows", newerWorkflows);
            spe.putBoolean(prefix + "EmbeddedServer", embedded);
            spe.putBoolean(prefix + "ShortcutCreated", shortcutCreated);
            spe.putBoolean(prefix + "SavePassword", savePassword);
            spe.putString(prefix + "LoginDisplayName", loginDisplayName);
            spe.putString(prefix + "LoginPrefix", loginPrefix);
            spe.putString(prefix + "LoginSuffix", loginSuffix);
            spe.putBoolean(prefix + "MustSendPushNotificationToken", mustSendPush);

            if (savePassword) {
                String encodedPassword = MobileTogetherActivityBase.GetApiWithoutWorkflow().EncryptDecrypt(password, true);
                spe.putString(prefix + "Password", encodedPassword);
            }

            spe.putInt(prefix + "FileCount", designs.size());
            for (int i = 0; i < designs.size(); i++) {
                DesignFile designFile = designs.get(i);
                designFile.saveToPreferences(serverIndex, i, spe);
            }
        }

        /**
         * Matches the path exactly and returns the first match, or null.
         */
        DesignFile findDesignIn(String path, ArrayList<DesignFile> list) {
            for (DesignFile designFile : list) {
                if (designFile.path.equals(path)) {
                    return designFile;
                }
            }
            return null;
        }

        /**
         * Returns null rather than an empty array when there are no standalone designs. The order
         * matches getStandVersions, so both arrays can be read side by side.
         */
        String[] getStandalonePaths() {
            ArrayList<Integer> standFiles = getStandaloneDesignIndices();
            if (standFiles.size() == 0) {
                return null;
            }
            String[] paths = new String[standFiles.size()];
            for (int fileIndex = 0; fileIndex < standFiles.size(); fileIndex += 1) {
                DesignFile designFile = designs.get(standFiles.get(fileIndex));
                paths[fileIndex] = designFile.path;
            }
            return paths;
        }

        /**
         * The entries match getStandalonePaths one to one: versions[k] belongs to paths[k].
         */
        int[] getStandVersions() {
            ArrayList<Integer> standFiles = getStandaloneDesignIndices();
            if (standFiles.size() == 0)
                return null;
            int[] versions = new int[standFiles.size()];
            for (int fileIndex = 0; fileIndex < standFiles.size(); fileIndex += 1) {
                DesignFile designFile = designs.get(standFiles.get(fileIndex));
                versions[fileIndex] = designFile.standVersion;
            }
            return versions;
        }

        /**
         * Derives the file name, then inserts the design before the first one that compares
         * greater, using case-sensitive compareTo. Example: "a" into ["B"] gives ["B", "a"], since
         * upper-case letters sort first, while sortDesigns would give ["a", "B"]. A design whose
         * name ties with an existing one goes after it.
         */
        private void insertDesignSorted(DesignFile df) {
            if (df != null) {
                df.deriveFileName();
                for (int j = 0; j < designs.size(); j++) {
                    int compare = df.fileName.compareTo(designs.get(j).fileName);
                    if (compare < 0) {
                        designs.add(j, df);
                        return;
                    }
                }
                designs.add(df);
            }
        }

        /**
         * Sorts by file name ignoring case. Collections.sort is stable, so names that tie keep
         * their relative order.
         */
        void sortDesigns() {
            Collections.sort(designs, new FileNameComparator());
        }

        /**
         * Every design loses its persistent XML and settings; see resetDesignIfNeeded.
         */
        void resetAllDesigns() {
            for (DesignFile designFile : designs) {
                resetDesignIfNeeded(designFile);
            }
        }

        /**
         * A design that already has an index keeps it, so its folder on disk stays the same.
         */
        void assignDesignIndex(DesignFile designFile) {
            if (designFile != null && designFile.designIndex < 0) {
                designFile.designIndex = nextDesignIndex();
            }
        }

        // returns an unused DesignPathList key (design path list index)
        int nextDesignIndex() {
            // Returns the smallest unused index. Example: designs with indices {0, 2} give 1.
            for (int index = 0; ; index++) {
                boolean clash = false;
                for (DesignFile designFile : designs) {
                    if (designFile.designIndex == index) {
                        clash = true;
                        break;
                    }
                }
                if (!clash) {
                    return index;
                }
            }
        }

        /**
         * Returns -1 in a customized app or when there are no designs. Otherwise it returns the
         * highest standVersion.
         */
        int getMaxStandVersion() {
            int maxStandVersion = -1;
            if (!MobileTogetherAppBase.GetInstance().IsAppCustomized()) {
                for (DesignFile designFile : designs) {
                    int standVersion = designFile.standVersion;
                    if (standVersion > maxStandVersion) {
                        maxStandVersion = standVersion;
                    }
                }
            }
            return maxStandVersion;
        }

        /**
         * Example: prefix "P", username "u" and suffix "S" give "P/uS". An empty or null prefix
         * gives "uS".
         */
        String getLoginLabel() {
            if (loginPrefix != null && loginPrefix.length() > 0) {
                return loginPrefix + "/" + username + loginSuffix;
            } else {
                return username + loginSuffix;
            }
        }

        /**
         * With fav false, the live design list is returned and changes to it affect the server.
         * With fav true, a new filtered list is returned.
         */
        public ArrayList<DesignFile> getDesignFiles(boolean fav) {
            if (fav) {
                ArrayList<DesignFile> a = new ArrayList<DesignFile>();
                for (DesignFile designFile : designs) {
                    if (designFile.favorite) {
                        a.add(designFile);
                    }
                }
                return a;
            }
            return designs;
        }

        /**
         * Stops at the first design with persistent data in memory or on disk.
         */
        public boolean hasDesignsOnDisk() {
            for (DesignFile designFile : designs) {
                if (hasPersistentData(designFile)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * See DesignFile.hasPersistentSettings: memory is checked first, then the file.
         */
        public boolean hasPersistentData(DesignFile designFile) {
            return designFile.hasPersistentSettings(getServerDir());
        }

        /**
         * Writes the design's current image as a PNG, or deletes the image file when there is no
         * image. A null design is ignored.
         */
        public void saveDesignImage(DesignFile designFile) {
            if (designFile != null) {
                designFile.saveImage(getServerDir());
            }
        }

        /**
         * Each design is removed without saving, which deletes its folder. Then the whole server
         * folder is deleted. The loop always takes element 0 because each removal shrinks the
         * list.
         */
        void deleteServerFiles() {
            while (designs.size() > 0) {
                removeDesign(designs.get(0), false);
            }
            MobileTogetherActivityBase.deleteRecursive(new File(getServerDir()));
        }

        /**
         * The design index is assigned before the sorted insert, which also derives fileName from
         * the path.
         */
        DesignFile addDesign(String path) {
            DesignFile designFile = new DesignFile();
            designFile.path = path;
            assignDesignIndex(designFile);
            insertDesignSorted(designFile);
            return designFile;
        }

        /**
         * Removes every design with this path, not just the first. After a removal the loop does
         * not advance, because the next design has moved into slot i. With save true, the settings
         * are saved once per removed design.
         */
        public void removeDesignByPath(String path, boolean save) {
            if (path != null) {
                int i = 0;
                while (i < designs.size()) {
                    if (designs.get(i).path.equals(path)) {
                        removeDesign(designs.get(i), save);
                        continue;
                    }
                    i++;
                }
            }
        }

        /**
         * Deletes the design's folder, then removes the design from the list by identity.
         */
        public void removeDesign(DesignFile designFile, boolean save) {
            if (designFile != null) {
                designFile.deleteDesignFiles(getServerDir());
                designs.remove(designFile);
                if (save) {
                    MobileTogetherSettings.this.save(true);
                }
            }
        }

        /**
         * Null and "" count as the same value, so changing one to the other returns false and
         * writes nothing. On a change, the file is rewritten (or deleted when empty) and the cache
         * is cleared, so the next getNoResetSettings reads it from disk.
         */
        boolean setNoResetSettings(String path, String noResetSettings) {
            DesignFile designFile = findDesign(path);
            if (designFile != null) {
                String existing = designFile.noResetSettings != null ? designFile.noResetSettings : "";
                String newSettings = noResetSettings != null ? noResetSettings : "";
                boolean changed = !existing.equals(newSettings);
                if (changed) {
                    designFile.saveNoResetSettings(getServerDir(), noResetSettings);
                    return true;
                }
            }
            return false;
        }

        /**
         * Changes memory only. The value goes to the preferences with the next save, unlike the
         * file-backed setters beside it.
         */
        boolean setPersSettings(String path, String persSettings) {
            DesignFile designFile = findDesign(path);
            if (designFile != null) {
                String existing = designFile.persSettings != null ? designFile.persSettings : "";
                String newSettings = persSettings != null ? persSettings : "";
                boolean changed = !existing.equals(newSettings);
                if (changed) {
                    designFile.persSettings = persSettings;
                    return true;
                }
            }
            return false;
        }

        /**
         * Null and "" are treated as equal. A change writes the file and clears the cache, so the
         * next read comes from disk.
         */
        boolean setPersistentXmlChanged(String path, String persistentXml) {
            DesignFile designFile = findDesign(path);
            if (designFile != null) {
                String existing = designFile.persistentXml != null ? designFile.persistentXml : "";
                String newSettings = persistentXml != null ? persistentXml : "";
                boolean changed = !existing.equals(newSettings);
                if (changed) {
                    designFile.savePersistentXml(getServerDir(), persistentXml);
                    return true;
                }
            }
            return false;
        }

        /**
         * Copies only the status flags. Name, address, credentials and designs stay unchanged.
         */
        public void copyFlagsFrom(ServerConfig serverConfig) {
            passwordFlag = serverConfig.passwordFlag;
            archiveVersion = serverConfig.archiveVersion;
            newerWorkflows = serverConfig.newerWorkflows;
            embedded = serverConfig.embedded;
            shortcutCreated = serverConfig.shortcutCreated;
        }

        /**
         * Deletes the design's "DesignFileContent.xml" from its folder.
         */
        void deleteDesignContent(DesignFile designFile) {
            MobileTogetherActivityBase.deleteRecursive(new File(designFile.getDesignDir(getServerDir()) + "DesignFileContent.xml"));
        }

        public void setLoginProvider(MobileTogetherServerSettingsActivityBase.LoginProviderInfo info) {
            loginDisplayName = info.displayName;
            loginPrefix = info.prefix;
            loginSuffix = info.suffix;
        }

        /**
         * Use a different port, remembering the original one; SSL is switched off
         */
        void overridePort(String port) {
            // Only the first override records the original port. Example: port "443" changed to
            // "80" and then to "8080" keeps "443" in pendingPort, and a revert restores "443".
            if (pendingPort == null) {
                pendingPort = this.port;
            }
            this.port = port;
            useSsl = false;
        }

        /**
         * Keep the overridden port and save, or go back to the original port with SSL
         */
        void commitPortChange(boolean keep) {
            // Keeping clears pendingPort and saves. Reverting restores the original port with SSL
            // on, saves nothing and leaves pendingPort set. Nothing happens when no override is
            // pending.
            String originalPort = pendingPort;
            if (originalPort != null) {
                if (keep) {
                    pendingPort = null;
                    MobileTogetherSettings.this.save(true);
                } else {
                    port = originalPort;
                    useSsl = true;
                }
            }
        }

        public int getArchiveVersion() {
            return archiveVersion;
        }

        public void setArchiveVersion(int archiveVersion) {
            this.archiveVersion = archiveVersion;
        }

        public boolean isLocked() {
            return locked;
        }

        public void setLocked(boolean locked) {
            this.locked = locked;
        }

        public int getNewerWorkflows() {
            return newerWorkflows;
        }

        public void setNewerWorkflows(int newerWorkflows) {
            this.newerWorkflows = newerWorkflows;
        }

        public boolean isEmbedded() {
            return embedded;
        }

        public void setEmbedded(boolean embedded) {
            this.embedded = embedded;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPort() {
            return port;
        }

        public void setPort(String port) {
            this.port = port;
        }

        public String getServerId() {
            return serverId;
        }

        /**
         * Returns whether the id changed. Null, empty or unchanged ids are rejected and leave the
         * old id in place.
         */
        public boolean setServerId(String serverId) {
            if(serverId == null || serverId.isEmpty() || serverId.equals(this.serverId)) {
                return false;
            }
            this.serverId = serverId;
            return  true;
        }

        public void setMustSendPush(boolean mustSendPush) {
            this.mustSendPush = mustSendPush;
        }

        public boolean isShortcutCreated() {
            return shortcutCreated;
        }

        public void setShortcutCreated(boolean shortcutCreated) {
            this.shortcutCreated = shortcutCreated;
        }

        public boolean isSavePassword() {
            return savePassword;
        }

        public void setSavePassword(boolean savePassword) {
            this.savePassword = savePassword;
        }

        public boolean isUseSsl() {
            return useSsl;
        }

        public void setUseSsl(boolean useSsl) {
            this.useSsl = useSsl;
        }

        public String getUsername() {
            return username;
        }

        /**
         * Leading and trailing spaces are trimmed before the name is stored.
         */
        public void setUsername(String username) {
            this.username = username.trim();
        }

        public String getPassword() {
            return password;
        }

        /**
         * Sets password and flag together. Whether the password is persisted depends on
         * savePassword at the next save.
         */
        public void setPassword(String new_password, boolean new_passwordFlag) {
            this.password = new_password;
            this.passwordFlag = new_passwordFlag;
        }

        /**
         * Assigns a design index first when the design has none, so the path never contains
         * "Design_-1". A null design returns null.
         */
        public String getDesignDirectory(DesignFile designFile) {
            assignDesignIndex(designFile);
            return designFile != null ? designFile.getDesignDir(getServerDir()) : null;
        }

        public String getDesignName(String path) {
            DesignFile designFile = findDesign(path);
            return designFile != null ? designFile.fileName : "";
        }

        /**
         * Loads the persistent XML from disk on first use and caches it. An unknown path gives "".
         */
        public String getPersistentXml(String path) {
            DesignFile designFile = findDesign(path);
            return designFile != null ? designFile.loadPersistentXml(getServerDir()) : "";
        }

        /**
         * -1 for an unknown path, which is also the default of a design without a stand version.
         */
        int getStandVersion(String path) {
            DesignFile designFile = findDesign(path);
            return designFile != null ? designFile.standVersion : -1;
        }

        public int indexOfDesign(String path) {
            if (path != null) {
                for (int i = 0; i < designs.size(); i++) {
                    if (designs.get(i).path.equals(path)) {
                        return i;
                    }
                }
            }
            return -1;
        }

        public String getPersSettings(String path) {
            DesignFile designFile = findDesign(path);
            return designFile != null ? designFile.persSettings : "";
        }

        /**
         * Searches only this server's designs.
         */
        public DesignFile findDesign(String path) {
            return findDesignIn(path, designs);
        }

        /**
         * Same exact-path search as findDesign.
         */
        public DesignFile findDesignByPath(String path) {
            for (DesignFile designFile : designs) {
                if (designFile.path.equals(path)) {
                    return designFile;
                }
            }
            return null;
        }

        /**
         * Reads the no-reset settings file on first use and caches it. An unknown path gives "".
         */
        public String getNoResetSettings(String path) {
            DesignFile designFile = findDesign(path);
            return designFile != null ? designFile.getNoResetSettings(getServerDir()) : "";
        }

        /**
         * Always deletes the persistent XML file and clears persSettings. The stored content file
         * is also deleted, but only when the no-reset settings are non-empty and the core API
         * reports that resetting persistent XML also resets standalone content.
         */
        public void resetDesignIfNeeded(DesignFile designFile) {
            designFile.clearPersistentSettings(getServerDir());

            String noReset = designFile.getNoResetSettings(getServerDir());
            if (noReset != null && noReset.length() > 0) {
                MobileTogetherCoreAPI api = MobileTogetherActivityBase.GetApiWithoutWorkflow();
                if (api != null && api.IsResetPersistentXMLAlsoResetsStandaloneDesignFileContent(noReset)) {
                    deleteDesignContent(designFile);
                }
            }
        }

        /**
         * Returns the cached image once a load has been tried, even if that load found no file and
         * returned null.
         */
        public Bitmap getDesignImage(DesignFile designFile) {
            if (designFile != null) {
                if (designFile.imageLoaded) {
                    return designFile.image;
                }
                return designFile.getImage(getServerDir());
            }
            return null;
        }

        /**
         * Orders designs by file name ignoring case; see insertDesignSorted for the different
         * case-sensitive order used when adding.
         */
        class FileNameComparator implements Comparator<DesignFile> {
            @Override
            public int compare(MobileTogetherSettings.DesignFile lhs, MobileTogetherSettings.DesignFile rhs) {
                return lhs.fileName.compareToIgnoreCase(rhs.fileName);
            }
        }
    }
    //endregion ServerConfig

    //region DesignFile
    public static class PathOnlyDesignFile extends DesignFile {
        /**
         * Carries only a name in fileName, with path left null. getDesignFilesFromList uses it as
         * a header entry in front of a server's designs.
         */
        PathOnlyDesignFile(String designName) {
            this.fileName = designName;
        }
    }

    /**
     * Holds one design's settings, some stored in the preferences and some in files under its
     * design folder. File-backed values are read lazily and cached in fields, and a null field
     * means "read it from disk next time".
     */
    public static class DesignFile {
        /**
         * Derived from path by deriveFileName; applyAppConfig sets it to "".
         */
        String fileName;
        String path;
        String description;
        boolean favorite;
        // should only be set from getImage or setImage methods
        private Bitmap image;
        /**
         * Persisted in the preferences under "PersSettings", not in a file.
         */
        private String persSettings = null;
        /**
         * Cache of the no-reset settings file. Null means not yet read.
         */
        private String noResetSettings = null;
        /**
         * Persisted under "Timeout", with 15 as the default both here and on load.
         */
        int timeout = 15;

        /**
         * Values above 0 mark a standalone design; -1 is the default here and on load.
         */
        int standVersion = -1;
        int testRuns = 0;
        /**
         * Names the design's folder "Design_<designIndex>/". It is -1 until a ServerConfig assigns
         * a free index.
         */
        private int designIndex = -1;
        /**
         * Set on the first load attempt even when no image file exists, so a missing file is not
         * checked again.
         */
        private boolean imageLoaded = false;
        /**
         * Cache of the persistent XML file. Null means not yet read.
         */
        private String persistentXml = null;
        /**
         * Static, so a single buffer is shared by every DesignFile's readFile.
         */
        private static final char[] readBuffer = new char[8192];


        private String getNoResetSettingsPath(String serverDir) {
            return getDesignDir(serverDir) + "PersistentSettingsNoReset.xml";
        }

        /**
         * Example: serverDir "/f/Server_2/" and designIndex 5 give "/f/Server_2/Design_5/".
         */
        private String getDesignDir(String serverDir) {
            return serverDir + "Design_" + designIndex + File.separator;
        }

        private String getImagePath(String serverDir) {
            return getDesignDir(serverDir) + "Image.png";
        }

        /**
         * A missing file reads as "", which is cached as non-null, so the file is not read again
         * until saveNoResetSettings clears the cache.
         */
        String getNoResetSettings(String serverDir) {
            if (noResetSettings == null) {
                noResetSettings = readFile(getNoResetSettingsPath(serverDir));
            }
            return noResetSettings;
        }

        private String getPersistentXmlPath(String serverDir) {
            return getDesignDir(serverDir) + "PersistentXML.xml";
        }

        /**
         * Checks the cached XML and persSettings first, then loads the file. XML loaded only for
         * this check is dropped again, so it does not stay in memory.
         */
        private boolean hasPersistentSettings(String serverDir) {
            if (persistentXml != null && persistentXml.length() > 0)
                return true;
            if (persSettings != null && persSettings.length() > 0)
                return true;
            loadPersistentXml(serverDir);
            if (persistentXml != null && persistentXml.length() > 0) {
                persistentXml = null; // still in memory not needed
                return true;
            }
            return false;
        }

        public void setPersistentXml(String persistentXml) {
            this.persistentXml = persistentXml;
        }

        /**
         * Reads the file only while the cache is null. A missing file caches "".
         */
        private String loadPersistentXml(String serverDir) {
            if (persistentXml == null) {
                persistentXml = readFile(getPersistentXmlPath(serverDir));
            }
            return persistentXml;
        }

        /**
         * Recycles the bitmap and deletes the whole design folder, including the image, the XML
         * files and the content file.
         */
        private void deleteDesignFiles(String serverDir) {
            if (image != null) {
                image.recycle();
            }
            MobileTogetherActivityBase.deleteRecursive(new File(getDesignDir(serverDir)));
        }

        /**
         * Writing null deletes the persistent XML file.
         */
        private void clearPersistentSettings(String serverDir) {
            savePersistentXml(serverDir, null);
            persSettings = null;
        }

        /**
         * The cache is cleared after writing, so the next loadPersistentXml reads the file back
         * from disk.
         */
        private void savePersistentXml(String serverDir, String persistentXml) {
            writeFile(serverDir, getPersistentXmlPath(serverDir), persistentXml);
            this.persistentXml = null;
        }

        /**
         * Like savePersistentXml: writes the file, or deletes it when the content is empty, and
         * clears the cache.
         */
        private void saveNoResetSettings(String serverDir, String noResetSettings) {
            writeFile(serverDir, getNoResetSettingsPath(serverDir), noResetSettings);
            this.noResetSettings = null;
        }

        private void deriveFileName() {
            fileName = extractFileName(path);
        }

        /**
         * Keys use the server's list position and the design's list position. Example:
         * "Server_0_File_3_Path". A null persSettings given to putString removes that key.
         */
        private void saveToPreferences(int serverIndex, int fileIndex, SharedPreferences.Editor spe) {
            String prefix = "Server_" + serverIndex + "_File_" + fileIndex + "_";
            spe.putInt(prefix + "Idx", designIndex);
            spe.putString(prefix + "Path", path);
            spe.putString(prefix + "Description", description);
            spe.putBoolean(prefix + "Favorite", favorite);
            spe.putString(prefix + "PersSettings", persSettings);
            spe.putInt(prefix + "Timeout", timeout);
            spe.putInt(prefix + "StandVersion", standVersion);
            spe.putInt(prefix + "TestRuns", testRuns);
        }

        /**
         * A missing "PersSettings" key loads as "", not null. The file name is derived from the
         * loaded path.
         */
        private void loadFromPreferences(int serverIndex, int fileIndex, SharedPreferences sp) {
            String prefix = "Server_" + serverIndex + "_File_" + fileIndex + "_";
            designIndex = sp.getInt(prefix + "Idx", -1);
            path = sp.getString(prefix + "Path", "");
            description = sp.getString(prefix + "Description", "");
            favorite = sp.getBoolean(prefix + "Favorite", false);
            persSettings = sp.getString(prefix + "PersSettings", "");
            timeout = sp.getInt(prefix + "Timeout", 15);
            standVersion = sp.getInt(prefix + "StandVersion", -1);
            testRuns = sp.getInt(prefix + "TestRuns", 0);
            deriveFileName();
        }

        /**
         * Null or empty content deletes the file. Any other content creates the design folder if
         * needed and overwrites the file with the default character set. Errors are only logged.
         */
        void writeFile(String serverDir, String path, String content) {
            if (content == null) {
                content = "";
            }
            try {
                if (content.length() > 0) {
                    ensureDesignDir(serverDir);
                    try (FileOutputStream fos = new FileOutputStream(path); OutputStreamWriter writer = new OutputStreamWriter(fos)) {
                        writer.write(content);
                    }
                } else {
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Creates the design folder and any missing parent folders.
         */
        private void ensureDesignDir(String serverDir) {
            File f = new File(getDesignDir(serverDir));
            if (!f.exists()) {
                f.mkdirs();
            }
        }

        public String getFileName() {
            return fileName;
        }

        public String getPath() {
            return path;
        }

        public boolean isFavorite() {
            return favorite;
        }

        public void setFavorite(boolean favorite) {
            this.favorite = favorite;
        }

        public String getDescription() {
            return description;
        }

        public int getTestRuns() {
            return testRuns;
        }

        /**
         * Reads the image file on the first call only. BitmapFactory.decodeFile returns null if
         * the file cannot be decoded, and that null is then returned on every later call.
         */
        Bitmap getImage(String serverDir) {
            if (!imageLoaded) {
                imageLoaded = true;
                String path = getImagePath(serverDir);
                if (new File(path).exists()) {
                    image = BitmapFactory.decodeFile(path);
                }
            }
            return image;
        }

        /**
         * Writes the image as a PNG; the quality argument has no effect for PNG. A null image
         * deletes the image file instead. Errors are only logged.
         */
        void saveImage(String serverDir) {
            try {
                String path = getImagePath(serverDir);
                if (image != null) {
                    ensureDesignDir(serverDir);
                    FileOutputStream fos = new FileOutputStream(path);
                    image.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                } else {
                    MobileTogetherActivityBase.deleteRecursive(new File(path));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void setPersSettings(String persSettings) {
            this.persSettings = persSettings;
        }

        /**
         * Null or empty bytes clear the image. With scale set, a decoded image is resized to a
         * square of getItemSize pixels on each side, without keeping its aspect ratio. Example:
         * density 2.0 gives 130x130.
         */
        private void setImageBytes(byte[] bytes, boolean scale) {
            if (bytes == null || bytes.length == 0) {
                image = null;
            } else {
                image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (scale && image != null) {
                    // transforms it to square
                    int w = getItemSize();
                    int h = getItemSize();
                    image = Bitmap.createScaledBitmap(image, w, h, true);
                }
            }
        }

        /**
         * Always scales to the square item size.
         */
        void setImage(byte[] bytes) {
            setImageBytes(bytes, true);
        }

        /**
         * Keeps the part after the last '/' or '\\'. Example: "a/b\\c.mtd" gives "c.mtd", and a
         * path without separators is returned unchanged. A null path reports an assertion failure
         * and gives "".
         */
        public static String extractFileName(String path) {
            if (path != null) {
                int index = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
                if (index != -1) {
                    path = path.substring(index + 1);
                }
            } else {
                MobileTogetherActivityBase.MobileTogetherAssertFailed("No design file path set!");
                path = "";
            }
            return path;
        }

        /**
         * Returns "" when the file is missing or cannot be read. Otherwise it returns the whole
         * file, read in chunks the size of the shared buffer using the default character set.
         */
        private String readFile(String path) {
            String s = new String();
            try {
                if (new File(path).exists()) {
                    StringBuilder sb = new StringBuilder();
                    try (FileInputStream fis = new FileInputStream(path); InputStreamReader reader = new InputStreamReader(fis)) {
                        int rc = 0;
                        while (rc >= 0) {
                            rc = reader.read(readBuffer, 0, readBuffer.length);
                            if (rc > 0) {
                                sb.append(readBuffer, 0, rc);
                            }
                        }
                    }
                    s = sb.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return s;
        }
    }
    //endregion DesignFile
}
