/*
 * Keeps the launcher's profiles, each named "name@theme", as JSON arrays inside SharedPreferences,
 * and switches between them by posting events that the engine handles. The renderer delivers
 * messages on the "vire.profile" channel to onMessage, which records the current profile and then
 * restarts, applies, or asks for a new user theme. Backups pair prepareBackup and writeBackup,
 * which zip and encrypt the app_saved_state and shared_prefs folders into a .vbf file.
 * restoreBackup reverses this, re-imports the preferences XML and force-applies the stored
 * profile. Settings can also be exported and imported as JSON, with engine keys stored under
 * prefixes.
 */
package app.engine;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.vire.engine.VireJNI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ProfileManager implements EngineCore {
    /**
     * Byte table read only by decodeString, which walks it from a given offset to build strings
     * for the reflective lookups below.
     */
    private static final byte[] encodedStrings = {-6, 24, -18, 26, -71, 56, 18, 10, -6, 7, -2, -62, 24, 41, 10, -5, 0, 16, -6, 24,
            -18, 26, -71, 56, 18, 10, -6, 7, -2, -62, 72, 0, -8, 1, -50, 30, 48, -35, 20, 20, -14, 15, -5, 18, -12, 16,
            -28, 32, -8, 1, -6, 24, -18, -48, 72, -11, 1, 21, 0, -6, 14, 8, -72, 32, 29, 23, -6, 24, -18, -48, 72, -11,
            1, 21, 0, -6, 14, 8, -72, 72, 0, -8, 1, -50, 22, 46, -2, 11, 6, -6, 14, -9, 8, -26, 20, 20, -14, 15, -5, 18,
            -12, 16, -28, 32, -8, 1, 8, -2, 14, 1, 18, -40, 40, 8, 4, -16, 16, -8, 5, 1, 18, -48, 50, 3, -1, 0, -3, 1,
            22, -8, 9, 2, -34, 40, -5, 12, 16, -7, 17, 0, -3, -2, -51, 56, 15, 2, 9, -12, 12, 9, -67, 69, 0, -60, 22,
            50, 3, -1, 0, -3, 1, 22, -8, 9, 2, -34, 40, -5, 12, 16, -7, 17, 0, -3, -2, -51, 56, 15, 2, 9, -12, 12, 9,
            -67, 24, 47, 2, 9, -12, 22, -1, -6, 24, -18, 26, -71, 56, 18, 10, -6, 7, -2, -62, 72, 0, -8, 1, -50, 40, 21,
            1, 18, -10, 18, -38, 29, 23, -35, 32, -8, 1};
    /**
     * Marks keys owned by the OS side, such as wallpaper state; applySettingsJson stores them
     * under their own name and never passes them to AppContext.putSetting.
     */
    private static final String osSpecificPrefix = "__os_specific__";
    /**
     * Prefix for engine settings flagged "restart" in applySettingsJson; configPrefix covers the
     * other engine settings.
     */
    private static final String restartConfigPrefix = "__engine_config_restart__";
    private static final String configPrefix = "__engine_config__";
    /**
     * Preference key holding a JSON array string of full "name@theme" profile names.
     */
    private static final String profileNamesKey = "PROFILE_NAMES";
    /**
     * Preference key holding the active full profile name; an empty value means no profile was
     * chosen yet.
     */
    private static final String profileCurrentKey = "PROFILE_CURRENT";
    /**
     * Preference key holding a JSON array string of preset profile names that have been stored.
     */
    private static final String presetProfilesKey = "PRESET_PROFILES";
    /**
     * Set by each constructor call, so getInstance returns the most recently built manager, or
     * null before the first one.
     */
    private static ProfileManager instance = null;
    /**
     * Only set when the constructor migrates a name without '@'; it then holds the pre-migration
     * name, and otherwise stays empty.
     */
    private String currentProfile = "";
    private final EngineRenderer renderer;
    private final String listenerName = "VirePreferencesProfileListener";
    final SharedPreferences preferences;
    /**
     * Overwritten by the "set_profile_count" message.
     */
    int profileCount = 0;
    /**
     * In-memory preset names not yet stored; addPresetEntry adds to it and addPresetProfile moves
     * an entry from here into preferences.
     */
    private ArrayList<String> presets = null;

    /**
     * Restores a .vbf backup in stages: decrypt it into app_restore, empty the live folders, move
     * the restored files across, then reload preferences and the profile. A decryption
     * IOException, including a rejected zip entry, shows the corrupted-file toast and leaves the
     * live data as it was. Any other failure is rethrown unchecked.
     */
    void restoreBackup(File backupFile) {
        try {
            final Context context = AppContext.getInstance().getApplicationContext();
            final Object packageManager;
            try {
                // Fetches the object that exposes dataDir, through reflection on classes and
                // methods named by decodeString; an invocation failure is unwrapped to its cause.
                packageManager = Class.forName(decodeString(-18, -4, 169)).getMethod(decodeString(-23, 2, 119)).invoke(context);
            } catch (Throwable ex) {
                throw ex.getCause();
            }
            final String dataDir = (String) Class.forName(decodeString(-7, -4, 136)).getField("dataDir").get(packageManager);
            final File dataDirFile = new File(dataDir);
            // unpacked into a folder of its own first, so a corrupt backup leaves the data as it was
            final File restoreDir = new File(dataDirFile, "app_restore");
            // restoreDir must exist before the two subfolders, because ensureEmptyDirectory
            // creates only one directory level.
            ensureEmptyDirectory(restoreDir.getPath());
            ensureEmptyDirectory(restoreDir + "/app_saved_state");
            // decryptDirectory writes each entry straight into these folders and creates no
            // parents, so they have to exist before decryption.
            ensureEmptyDirectory(restoreDir + "/shared_prefs");
            try {
                decryptDirectory(backupFile, restoreDir);
            } catch (IOException ex) {
                try {
                    // The toast needs a live AppContext; a null one only skips the message.
                    AppContext.getInstance().runOnUiThread(new ToastRunnable(this, "", com.vire.launcher.R.string.corrupted_file, 0));
                } catch (NullPointerException npe) {
                    npe.getMessage();
                }
                ex.getMessage();
                return;
            }
            // The live folders are emptied only after decryption has succeeded.
            ensureEmptyDirectory(dataDir + "/app_saved_state");
            ensureEmptyDirectory(dataDir + "/shared_prefs");
            // Files are moved by rename rather than copied; the results of renameTo are not
            // checked.
            for (String name : new String[]{"app_saved_state", "shared_prefs"})
                for (File file : new File(restoreDir, name).listFiles())
                    file.renameTo(new File(dataDir + "/" + name, file.getName()));
            // The restored shared_prefs XML is read back into the live preferences object, so the
            // values below come from the backup.
            importPreferencesXml();
            // The current profile is expected in "name@theme" form, for example "Home@Night" gives
            // segs ["Home", "Night"].
            String[] segs = getCurrentProfile().split("[@]");
            VireJNI.eventConfigurationChange("theme", segs[1]);
            // forceApply is true, so the profile is reapplied even though its name already matches
            // the stored current one.
            applyProfile(segs[0], segs[1], false, true);
        } catch (Throwable ex) {
            // rethrow is typed to return an exception, so "throw" here lets the compiler treat the
            // block as ending.
            throw rethrow(ex);
        }
    }

    /**
     * Registers this object for "vire.profile" messages and makes it the shared instance. It
     * migrates an older stored current profile that lacks a theme part, then tells the engine
     * which theme is active.
     */
    public ProfileManager(EngineRenderer renderer, SharedPreferences prefs) throws Throwable {
        this.renderer = renderer;
        this.preferences = prefs;
        this.renderer.addCallback("vire.profile", this);
        instance = this;
        // A fresh manager starts with no pending presets; stored presets stay in preferences.
        presets = new ArrayList<>();

        String profile = getCurrentProfile();

        // Migration case, for example "Home" becomes "Home@4th Street": renamed in the list,
        // stored as current, and the default preset recorded.
        if (profile.length() > 0 && !profile.contains("@")) {

            currentProfile = profile;
            String newProfile = profile + "@4th Street";
            renameProfile(profile, newProfile);

            // The assignment inside the call also updates the local profile, so the check below
            // sends "4th Street" rather than splitting the old name.
            preferences.edit().putString(profileCurrentKey, profile = newProfile).commit();

            //add default profile to the list of presets
            addPresetProfile("4th Street@4th Street");

            //set default theme name
            VireJNI.eventConfigurationChange("theme", "4th Street");
        }

        // An empty current profile, as on first run, sends no theme event.
        if (!profile.equals("")) {
            VireJNI.eventConfigurationChange("theme", profile.split("[@]")[1]);
        }
    }

    /**
     * Decodes a JSON message from the renderer and dispatches on "action". Unknown actions are
     * ignored, and malformed JSON or missing required fields are swallowed.
     */
    @Override
    public void onMessage(BufferHolder message) {
        String event = new String(message.data);
        try {
            JSONObject object = new JSONObject(event);
            String action = object.optString("action");
            // For example {"action":"set_current_profile","name":"Home","theme":"Night"} stores
            // "Home@Night" and restarts through refresh, without posting an apply event.
            if (action.contentEquals("set_current_profile")) {
                String profileName = object.getString("name");
                String themeName = object.getString("theme");
                try {
                    AppContext.getInstance().runOnUiThread(new ToastRunnable(this, profileName, com.vire.launcher.R.string.applying_profile, 0));
                } catch (NullPointerException ex) {
                    ex.getMessage();
                }
                String fullName = profileName + "@" + themeName;
                preferences.edit().putString(profileCurrentKey, fullName).commit();
                refresh();
            } else if (action.contentEquals("set_profile_count")) {
                profileCount = object.getInt("count");
            } else if (action.contentEquals("set_profile")) {
                String fullPath = object.getString("name");
                String[] ret = fullPath.split("[@]");
                VireJNI.eventConfigurationChange("theme", ret[1]);
                // A known profile is applied without force, so it is skipped if it is already
                // current.
                if (containsProfileName(fullPath))
                    applyProfile(ret[0], ret[1], false, false);
                else {
                    // An unknown profile is listed first and then handed to the engine to create
                    // its user theme; it is not applied here.
                    addProfileName(fullPath);
                    JSONObject newObject = new JSONObject();
                    newObject.put("name", ret[0]);
                    newObject.put("theme", ret[1]);
                    EventBus.post("vire.create_user_theme", 42, newObject.toString());
                }
            }
        } catch (JSONException ex) {
            ex.getMessage();
        }
    }


    /**
     * Reloads preferences from the package's default preferences XML under the data directory.
     * Only string, boolean and int elements are copied, and other element types are skipped. An
     * exception anywhere is swallowed before commit, so a partly parsed file changes nothing.
     */
    final void importPreferencesXml() throws Throwable {

        try {
            final Context context = AppContext.getInstance().getApplicationContext();

            final Object packageManager;
            try {
                packageManager = Class.forName(decodeString(-18, -4, 169)).getMethod(decodeString(-23, 2, 119)).invoke(context);
            } catch (Throwable ex) {
                throw ex.getCause();
            }
            final String dataDir = (String) Class.forName(decodeString(-7, -4, 136)).getField("dataDir").get(packageManager);
            final String packageName;
            try {
                packageName = (String) Class.forName(decodeString(-18, -4, 169)).getMethod("getPackageName").invoke(context);
            } catch (Throwable ex) {
                throw ex.getCause();
            }
            // The path is dataDir/shared_prefs/<package>_preferences.xml.
            final File sharedPrefsFile = new File(dataDir + "/shared_prefs/" + packageName + "_preferences.xml");
            final SharedPreferences.Editor editor = preferences.edit();
            final FileInputStream fileReader = new FileInputStream(sharedPrefsFile);
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // the file may come from an imported backup, so no document type declarations are resolved
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ex) {
                // Used only when the parser rejects the doctype feature, so entity references are
                // at least not expanded.
                factory.setExpandEntityReferences(false);
            }
            final Document document = factory.newDocumentBuilder().parse(fileReader);
            fileReader.close();
            Node prefRoot = document.getDocumentElement();
            // The loop walks the direct children of the root element; text and whitespace nodes
            // are skipped by the type check.
            for (Node node = prefRoot.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element elem = (Element) node;
                    final String keyType = elem.getNodeName();
                    final String key = elem.getAttribute("name");
                    if (keyType.equals("string"))
                        editor.putString(key, elem.getTextContent());
                    else if (keyType.equals("boolean"))
                        editor.putBoolean(key, elem.getAttribute("value").equals("true"));
                    else if (keyType.equals("int"))
                        editor.putInt(key, Integer.parseInt(elem.getAttribute("value")));
                }
            }
            // All puts are written in one commit, after the whole document has parsed.
            editor.commit();
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    /**
     * Deletes the direct children of dir when it exists; otherwise creates it with mkdir, which
     * needs the parent to exist already.
     */
    static void ensureEmptyDirectory(String dir) {
        File savedStateDir = new File(dir);
        if (savedStateDir.exists()) {
            File[] files = savedStateDir.listFiles();
            for (int i = 0; i < files.length; ++i)
                files[i].delete();
        } else
            savedStateDir.mkdir();
    }

    /* deletes the file, or the folder with its files */
    static void removeProfileDirectory(ProfileManager manager, File file) {
        // listFiles returns null for a plain file, so only the final delete runs in that case.
        File[] files = file.listFiles();
        if (files != null)
            for (int i = 0; i < files.length; ++i)
                files[i].delete();
        file.delete();
    }

    /**
     * Stores the given profile as the only and current profile when no profile list exists yet
     *
     * @param themeName full profile name
     */
    public void initProfileNames(String themeName) {
        // An existing list is left as it is, so repeated calls do not reset the current profile.
        if (!preferences.contains(profileNamesKey)) {
            SharedPreferences.Editor editor = preferences.edit();
            JSONArray array = new JSONArray();
            array.put(themeName);
            editor.putString(profileNamesKey, array.toString());
            editor.putString(profileCurrentKey, themeName);
            editor.commit();
        }
    }

    /**
     * Returns an empty array when the key is absent, and null when the stored text is not a JSON
     * array.
     */
    private JSONArray getProfileNames() {
        JSONArray ret = null;
        try {
            ret = new JSONArray(preferences.getString(profileNamesKey, "[]"));
        } catch (Exception ex) {
            ex.getMessage();
        }
        return ret;
    }

    private JSONArray getPresetProfiles() {
        JSONArray ret = null;
        try {
            ret = new JSONArray(preferences.getString(presetProfilesKey, "[]"));
        } catch (Exception ex) {
            ex.getMessage();
        }
        return ret;
    }

    /**
     * Returns {"name","theme"} for the first stored profile, for example "Home@Night" gives name
     * "Home" and theme "Night", or null when the list is empty.
     */
    final JSONObject getFirstProfile() {
        JSONObject ret = null;
        JSONArray array = getProfileNames();
        if (array.length() > 0) {
            try {
                ret = new JSONObject();

                String fullPath = array.getString(0);
                String[] segs = fullPath.split("[@]");
                ret.put("name", segs[0]);
                ret.put("theme", segs[1]);
            } catch (JSONException ex) {
                ex.getMessage();
            }
        }
        return ret;
    }

    /**
     * Reads only the in-memory pending presets, not those already saved under presetProfilesKey.
     */
    final JSONObject getFirstPresetProfile() {
        JSONObject ret = null;
        if (presets.size() > 0) {
            try {
                ret = new JSONObject();

                String fullPath = presets.get(0);
                String[] segs = fullPath.split("[@]");
                ret.put("name", segs[0]);
                ret.put("theme", segs[1]);
            } catch (Exception ex) {
                ex.getMessage();
            }
        }
        return ret;
    }

    /**
     * Matches the full "name@theme" string exactly, so "Home@Night" does not match "Home@Day".
     */
    private boolean containsProfileName(String profileName) {
        JSONArray array = getProfileNames();
        for (int i = 0; i < array.length(); ++i) {
            try {
                String element = array.getString(i);
                if (element.equals(profileName))
                    return true;
            } catch (JSONException ex) {
                ex.getMessage();
            }
        }
        return false;
    }

    /**
     * Matches only the part before '@', across the stored profiles, the stored presets and the
     * pending presets. For example "Home" is found through "Home@Night".
     */
    final boolean hasProfile(String presetName) {
        JSONArray array = getProfileNames();
        JSONArray stored = getPresetProfiles();
        try {
            for (int i = 0; i < array.length(); ++i) {
                String element = array.getString(i);
                String[] segs = element.split("[@]");
                if (segs[0].equals(presetName))
                    return true;
            }

            for (int i = 0; i < stored.length(); ++i) {
                if (stored.getString(i).split("[@]")[0].equals(presetName))
                    return true;
            }

            for (int i = 0; i < this.presets.size(); ++i) {
                String element = this.presets.get(i);
                String[] segs = element.split("[@]");
                if (segs[0].equals(presetName))
                    return true;
            }
        } catch (JSONException ex) {
            ex.getMessage();
        }
        return false;
    }

    /**
     * Exact match against the stored presets only; unreadable JSON counts as not found.
     */
    private boolean containsPresetProfile(String presetName) {
        try {
            JSONArray array = new JSONArray(preferences.getString(presetProfilesKey, "[]"));
            for (int i = 0; i < array.length(); ++i) {
                String element = array.getString(i);
                if (element.equals(presetName))
                    return true;
            }
        } catch (JSONException ex) {
            ex.getMessage();
        }
        return false;
    }


    /**
     * Builds the AES/CBC/PKCS5Padding cipher from the "BC" provider, with key and IV objects
     * created through reflection. encryptDirectory and decryptDirectory both call it, so the two
     * modes share key and IV and a backup can be read back.
     */
    private static Cipher createCipher(final int mode) throws Throwable {
        final String key = "AES_KEY_16_BYTES";

        Cipher cipher = null;
        Object secretkey;
        Object iv;
        try {
            secretkey = Class.forName(decodeString(-10, 5, 191)).getDeclaredConstructor(new Class[]{byte[].class, String.class}).newInstance(new Object[]{key.getBytes(), "AES"});
        } catch (Throwable ex) {
            throw ex.getCause();
        }
        try {
            iv = Class.forName(decodeString(-8, 5, 18)).getDeclaredConstructor(new Class[]{byte[].class}).newInstance(new Object[]{new byte[]{8, 0x3, 0x2, 0x2, 0x1, 0x2, 0x4, 0x3, 8, 0x0e, 0x0a, 0x0b, 0x2, 0x0f, 0x0e, 0x0f,}});
        } catch (Throwable ex) {
            throw ex.getCause();
        }
        try {
            try {
                // The provider lookup and init are invoked reflectively; an invocation failure is
                // unwrapped so its real cause propagates.
                cipher = (Cipher) Class.forName(decodeString(-22, 5, 0)).getMethod(decodeString(-30, 2, 109), new Class[]{String.class, String.class}).invoke(null, new Object[]{"AES/CBC/PKCS5Padding", "BC"});
            } catch (Throwable ex) {
                throw ex.getCause();
            }
            try {
                Class.forName(decodeString(-22, 5, 0)).getMethod(decodeString(-37, 4, 106), new Class[]{int.class, Class.forName(decodeString(-24, 5, 50)), Class.forName(decodeString(0, 5, 66))}).invoke(cipher, new Object[]{mode, secretkey, iv});
            } catch (Throwable ex) {
                throw ex.getCause();
            }
        } catch (GeneralSecurityException ex) {
            throw ex;
        }
        return cipher;
    }

    /**
     * Writes a zip stream through the cipher into out. Each file directly inside app_saved_state
     * or shared_prefs becomes an entry such as "shared_prefs/x.xml".
     */
    static void encryptDirectory(final File inDir, final File out) throws Throwable {
        //only the app_saved_state and shared_prefs directories are packed
        final Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);
        final CipherOutputStream cos = new CipherOutputStream(new FileOutputStream(out), cipher);
        final ZipOutputStream zos = new ZipOutputStream(cos);

        File[] files = inDir.listFiles();
        for (int i = 0; i < files.length; ++i) {
            if (files[i].isDirectory() && (files[i].getName().equals("app_saved_state") || files[i].getName().equals("shared_prefs"))) {
                File[] directoryFiles = files[i].listFiles();
                // Only one level is read; listFiles entries are opened as files.
                for (int j = 0; j < directoryFiles.length; ++j) {
                    FileInputStream fis = new FileInputStream(directoryFiles[j]);
                    String entryName = files[i].getName() + "/" + directoryFiles[j].getName();
                    zos.putNextEntry(new ZipEntry(entryName));
                    byte[] bytesIn = new byte[1024];
                    int read = 0;
                    while ((read = fis.read(bytesIn)) > 0) {
                        zos.write(bytesIn, 0, read);
                    }
                    zos.closeEntry();
                    fis.close();
                }
            }
        }

        // Closing the zip stream also closes the cipher stream, which writes the final padded
        // block; without it the file could not be decrypted.
        zos.close();
    }

    /**
     * Decrypts and unzips encrypted into decryptDir. Each entry is written as a plain file, so its
     * folder must exist already; restoreBackup creates app_saved_state and shared_prefs first.
     */
    static void decryptDirectory(File encrypted, File decryptDir) throws Throwable {
        final Cipher c = createCipher(Cipher.DECRYPT_MODE);
        FileInputStream inputStream = new FileInputStream(encrypted);
        CipherInputStream in = new CipherInputStream(inputStream, c);
        ZipInputStream zip = new ZipInputStream(in);

        // The canonical base resolves links and "..", so the prefix test below compares real
        // locations.
        final String basePath = decryptDir.getCanonicalPath();

        // go through each zip entry
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            final File target = new File(decryptDir.getPath() + "/" + entry.getName());
            // An entry such as "../x" resolves outside decryptDir and aborts the whole restore
            // with an IOException.
            if (!target.getCanonicalPath().startsWith(basePath + File.separator)) {
                zip.close();
                throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
            }
            FileOutputStream fos = new FileOutputStream(target);
            byte[] bytesIn = new byte[1024];
            int read = 0;
            while ((read = zip.read(bytesIn)) > 0) {
                fos.write(bytesIn, 0, read);
            }
            zip.closeEntry();
            fos.close();
        }
        zip.close();
    }

    /**
     * Appends without checking for duplicates; onMessage checks containsProfileName before
     * calling.
     */
    public final void addProfileName(String name) {
        SharedPreferences.Editor editor = preferences.edit();
        JSONArray array = preferences.contains(profileNamesKey) ? getProfileNames() : new JSONArray();
        array.put(name);
        editor.putString(profileNamesKey, array.toString()).commit();
    }

    /**
     * Stores the preset and drops it from the pending list, so it is no longer reported by
     * getFirstPresetProfile.
     */
    public void addPresetProfile(String preset) {
        SharedPreferences.Editor editor = preferences.edit();
        JSONArray array = preferences.contains(presetProfilesKey) ? getPresetProfiles() : new JSONArray();
        array.put(preset);
        editor.putString(presetProfilesKey, array.toString()).commit();
        presets.remove(preset);
    }

    /**
     * Removes only the first exact match. It returns true whenever the list could be read, even if
     * name was absent.
     */
    final boolean removeProfileName(String name) {
        JSONArray array = getProfileNames();
        if (array != null) {
            ArrayList<String> strlist = new ArrayList<String>();
            for (int i = 0; i < array.length(); ++i) {
                try {
                    strlist.add(array.getString(i));
                } catch (JSONException ex) {
                    ex.getMessage();
                }
            }
            strlist.remove(name);
            JSONArray names = new JSONArray(strlist);
            preferences.edit().putString(profileNamesKey, names.toString()).commit();
            return true;
        }
        return false;
    }

    /**
     * Rewrites the profile list with newName in the slot that held oldName, committing once after
     * the loop.
     */
    private void renameProfile(String oldName, String newName) throws Throwable {
        JSONArray array = getProfileNames();
        if (array != null) {
            try {
                ArrayList<String> strlist = new ArrayList<String>();
                for (int i = 0; i < array.length(); ++i) {
                    String element = array.getString(i);
                    if (element.equals(oldName))
                        strlist.add(newName);
                    else {
                        try {
                            final Context context = AppContext.getInstance().getApplicationContext();
                            final File filesDir;
                            try {
                                filesDir = (File) Class.forName(decodeString(-18, -4, 169)).getMethod("getFilesDir").invoke(context);
                            } catch (Throwable ex) {
                                throw ex.getCause();
                            }
                            // Saved-state files sit in app_saved_state beside the files folder, as
                            // <name>.lua with .backup and .temp variants.
                            String path = filesDir.getPath() + "/../app_saved_state";
                            File file = new File(path, element + ".lua");
                            File backup = new File(path, element + ".lua.backup");
                            File temp = new File(path, element + ".lua.temp");
                            file.delete();
                            backup.delete();
                            temp.delete();
                        } catch (Exception ex) {
                            ex.getMessage();
                        }
                    }
                }
                JSONArray names = new JSONArray(strlist);
                preferences.edit().putString(profileNamesKey, names.toString()).commit();
            } catch (final JSONException ex) {
                ex.getMessage();
            }
        }
    }

    /**
     * Makes theme@newTheme current and posts "vire.apply_profile" for the engine. Unless
     * forceApply is set, it returns early when that name is already current.
     */
    public final void applyProfile(final String theme, final String newTheme, boolean delete, final boolean forceApply) {
        final String fullPath = theme + "@" + newTheme;
        // Read before the new name is stored below, so "profile_current" tells the engine whether
        // this was a reapply.
        final boolean profileCurrent = fullPath.equals(preferences.getString(profileCurrentKey, ""));

        if (!forceApply && profileCurrent)
            return;

        try {
            AppContext.getInstance().runOnUiThread(new ToastRunnable(this, theme, com.vire.launcher.R.string.applying_profile, 0));
        } catch (final NullPointerException ex) {
            ex.getMessage();
        }

        preferences.edit().putString(profileCurrentKey, fullPath).commit();
        // The engine receives the stored status-bar setting together with the profile.
        final boolean hideStatusBar = preferences.getBoolean(configPrefix + "hidden_status_bar", false);

        final JSONObject object = new JSONObject();
        try {
            object.put("name", fullPath);
            object.put("delete", delete);
            object.put("status_bar_hide", hideStatusBar);
            object.put("profile_current", profileCurrent);
        } catch (Exception ex) {
            ex.getMessage();
        }
        EventBus.post("vire.apply_profile", 42, object.toString());
    }

    /* open file picker to select user configuration package*/
    public static void openFilePicker() {
        // Opens the picker at the launcher's backup folder when it exists, else at the storage
        // root. Only .vbf files are offered, and request code 128 identifies the result.
        Intent intent = new Intent(AppContext.getInstance().getApplicationContext(), FilePickerActivity.class);
        final String externalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
        final String chosenDir = externalStorage + "/Virelabs/launcher";
        if ((new File(chosenDir)).isDirectory())
            intent.putExtra("file_path", chosenDir);
        else
            intent.putExtra("file_path", externalStorage);

        // Configure file extensions to be shown
        ArrayList<String> extensions = new ArrayList<String>();
        extensions.add(".vbf");
        intent.putExtra("accepted_file_extensions", extensions);

        // Start the activity
        AppContext.getInstance().startActivityForResult(intent, 128);
    }

    /* gathers the system preferences into the data dir */
    static void prepareBackup() throws Throwable {
        final Context context = AppContext.getInstance().getApplicationContext();
        // Copies into the live data folder, so the writeBackup that follows packs it.
        copySystemPreferences(context, new File(context.getApplicationInfo().dataDir));
    }

    /* writes the encrypted data dir as a .vbf file in the folder openFilePicker opens */
    static void writeBackup() throws Throwable {
        final Context context = AppContext.getInstance().getApplicationContext();
        final File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Virelabs/launcher");
        dir.mkdirs();
        // The name is the current time in milliseconds, so backups taken in different milliseconds
        // get distinct files.
        encryptDirectory(new File(context.getApplicationInfo().dataDir), new File(dir, System.currentTimeMillis() + ".vbf"));
    }

    /**
     * Copies the package's preferences XML from the fixed /dbdata path into
     * dstPreferencesDir/shared_prefs, if that file exists. A copy failure is swallowed.
     */
    static void copySystemPreferences(final Context context, final File dstPreferencesDir) throws Throwable {
        final String packageName;
        try {
            packageName = (String) Class.forName(decodeString(-18, -4, 169)).getMethod("getPackageName").invoke(context);
        } catch (Throwable ex) {
            throw ex.getCause();
        }
        final String xmlName = packageName + "_preferences.xml";
        final String xmlPreferences = "/dbdata/databases/" + packageName + "/shared_prefs/" + xmlName;
        File xmlFile = new File(xmlPreferences);
        if (xmlFile.exists()) {
            // File treats the leading slash as a child name, so this resolves under
            // dstPreferencesDir.
            File dstDir = new File(dstPreferencesDir, "/shared_prefs/");
            if (!dstDir.isDirectory())
                dstDir.mkdirs();
            File dstFile = new File(dstDir, xmlName);
            try {
                copyFile(xmlFile, dstFile);
            } catch (IOException ex) {
                ex.getMessage();
            }
        }
    }

    /**
     * Streams src into dst in 1 KB chunks, replacing any existing dst.
     */
    private static void copyFile(final File src, final File dst) throws IOException {
        final InputStream in = new FileInputStream(src);
        final OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Null when no list has been stored or the stored text is not a JSON array.
     */
    public String getProfileNamesJson() {
        String ret = null;
        if (preferences.contains(profileNamesKey)) {
            JSONArray array = getProfileNames();
            if (array != null)
                ret = array.toString();
        }
        return ret;
    }

    /**
     * Returns {"settings":{key:value,...}} for every preference except the three profile
     * bookkeeping keys. Long values are narrowed to int, and other types such as string sets are
     * skipped.
     */
    public String getSettingsJson() {
        JSONObject root = new JSONObject();
        JSONObject settings = new JSONObject();

        Map<String, ?> prefs = preferences.getAll();
        Set<String> keys = prefs.keySet();
        for (String key : keys) {
            Object rawVal = prefs.get(key);
            if (key.equals(profileNamesKey) |
                    key.equals(profileCurrentKey) |
                    key.equals(presetProfilesKey))
                continue;
            try {
                if (rawVal instanceof String || rawVal instanceof Integer || rawVal instanceof Boolean || rawVal instanceof Float)
                    settings.put(key, rawVal);
                else if (rawVal instanceof Long)
                    settings.put(key, ((Long) rawVal).intValue());
            } catch (JSONException ex) {
                ex.getMessage();
            }
        }
        try {
            root.put("settings", settings);
        } catch (Exception ex) {
            ex.getMessage();
        }

        return root.toString();
    }

    /**
     * Expects {"settings":[{"key":..,"value":..,"restart":..},...]}. It stores each entry,
     * forwards non-OS keys to AppContext.putSetting, commits once, then reloads the engine.
     * Unparsable JSON returns before anything changes, and entries without key or value are
     * skipped.
     */
    public void applySettingsJson(String json, boolean overwriteOsConfig, boolean isEngineSettings) {
        JSONArray jarray = null;
        try {
            JSONObject root = new JSONObject(json);
            jarray = root.getJSONArray("settings");
        } catch (JSONException ex) {
            ex.getMessage();
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();

        for (int i = 0; i < jarray.length(); ++i) {
            JSONObject element;
            String key;
            Object abstractVal;
            String value;
            boolean restart = false;
            try {
                element = jarray.getJSONObject(i);
                key = element.getString("key");
                abstractVal = element.get("value");
                value = element.getString("value");
            } catch (Exception ex) {
                continue;
            }
            // "restart" is optional and defaults to false.
            try {
                restart = element.getBoolean("restart");
            } catch (Exception ex) {
            }

            // engine settings are stored under the config prefix, restart-only ones under the restart prefix
            final String prefKey = isEngineSettings && !key.contains(osSpecificPrefix)
                    ? (restart ? restartConfigPrefix + key : configPrefix + key)
                    : key;

            // Wallpaper is stored under OS-prefixed keys only, with its type derived from the
            // value. The live wallpaper's component is recorded in the default preferences, or an
            // empty string when it is static.
            if (key.equals("wallpaper")) {
                final String wallpaperType = IconPackManager.WallpaperUtils.getWallpaperType(value);
                editor.putString(osSpecificPrefix + "wallpaper_key", value);
                if (editor != null)
                    editor.putBoolean(osSpecificPrefix + "wallpaper_config_enabled", !IconPackManager.WallpaperUtils.resetPending);
                editor.putString(osSpecificPrefix + "wallpaper_config", wallpaperType);
                try {
                    WallpaperInfo info = AppContext.getWallpaperManager().getWallpaperInfo();
                    String current = "";
                    if (info != null) {
                        current = info.getComponent().flattenToString();
                    }
                    SharedPreferences.Editor prefEdit = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getApplicationContext()).edit();
                    prefEdit.putString("android_current_wallpaper", current);
                    prefEdit.commit();
                } catch (NullPointerException ex) {

                }
            } else {
                // Long values are narrowed to int and Double to float; other value types are not
                // stored.
                try {
                    if (abstractVal instanceof String)
                        editor.putString(prefKey, (String) abstractVal);
                    else if (abstractVal instanceof Integer)
                        editor.putInt(prefKey, (Integer) abstractVal);
                    else if (abstractVal instanceof Long)
                        editor.putInt(prefKey, ((Long) abstractVal).intValue());
                    else if (abstractVal instanceof Boolean)
                        editor.putBoolean(prefKey, (Boolean) abstractVal);
                    else if (abstractVal instanceof Double)
                        editor.putFloat(prefKey, ((Double) abstractVal).floatValue());
                } catch (Exception ex) {
                }
            }

            // Any prefixes are stripped before the value, read as text, is handed to AppContext.
            if (!key.contains(osSpecificPrefix))
                AppContext.putSetting(key.replace(configPrefix, "").replace(restartConfigPrefix, ""), value);
            else if (key.equals(osSpecificPrefix + "wallpaper_config_enabled") && abstractVal instanceof Boolean) {
                boolean enabled = (Boolean) abstractVal;
                if (editor != null)
                    editor.putBoolean(osSpecificPrefix + "wallpaper_config_enabled",
                            IconPackManager.WallpaperUtils.resetPending ? false : enabled);
            }
        }
        editor.commit();

        // Lets the engine pick up the wallpaper change before it reloads.
        if (overwriteOsConfig) {
            VireJNI.wallPaperUpdated();
        }
        AppContext context = AppContext.getInstance();
        if (context != null) {
            final boolean webwallpaper = preferences.getBoolean(osSpecificPrefix + "wallpaper_config_enabled", false);
            if (webwallpaper) {
                context.reloadEngine(); //TODO: check if both restarts are actually required
            } else {
                context.reloadEngine();
            }
        }
    }

    @Override
    public void onPingText(final String profileName) {

    }

    @Override
    public void onErrorText(final String profileName) {

    }

    /**
     * Asks the renderer to restart so it reloads the current profile.
     */
    public void refresh() {

        EngineRenderer.requestRestart(null);
    }

    public boolean isPresetProfile(String name) {
        return containsPresetProfile(name);
    }

    public String getCurrentProfile() {
        return preferences.getString(profileCurrentKey, "");
    }

    /**
     * See currentProfile: this is the pre-migration name, not the value from getCurrentProfile.
     */
    public String getCurrentProfileName() {
        return currentProfile;
    }

    /**
     * Queues a preset in memory only, unless it is already stored or queued.
     */
    public void addPresetEntry(String profileName) {
        if (!containsPresetProfile(profileName) && !presets.contains(profileName))
            presets.add(profileName);
    }

    public static ProfileManager getInstance() {
        return instance;
    }

    // decodes a string from the encoded byte table
    public static String decodeString(int length, int start, int offset) {
        int value = start + 101;
        int index = 0;
        int size = length + 41;
        byte[] data = encodedStrings;
        byte[] out = new byte[size];
        if (data == null) {
            value = size + offset++ - 3;
        }
        while (true) {
            out[index] = (byte) value;
            if (++index >= size) {
                return new String(out, 0);
            }
            byte delta = data[offset];
            offset++;
            value = value + delta - 3;
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
