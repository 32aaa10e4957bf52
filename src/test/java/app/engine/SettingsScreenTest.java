/*
 * Tests the four entries of the main settings page (backup, reset all, reset settings, uninstall)
 * and checks that cancelling each one changes nothing. Each test seeds the default shared
 * preferences, opens the page through the launcher's menu event with open, and presses a dialog
 * button with click. It then checks the preferences, the activities started and the engine calls
 * that VireJNI recorded. WeatherLocationsTest reuses the static helpers prefs, open and click.
 */
package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.vire.engine.VireJNI;
import com.vire.engine.VirePreferences;
import com.vire.launcher.VireLauncher;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * The tests seed state through this same preference store and read it back to check the
     * result.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts the launcher and opens the settings page as the engine's menu does. */
    static VirePreferences open(String menu) {
        // The page is not built directly: the menu event makes the launcher start an activity, and
        // that intent with its extras is what the page is built from.
        VireLauncher launcher = Launch.start();
        Launch.send("vire.open_menu", menu);
        // setup() takes the page through create, start and resume, so its preference screen is
        // filled before the caller clicks it.
        return Robolectric.buildActivity(VirePreferences.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    /** Clicks the page's entry, then a button of the dialog it shows. */
    static AlertDialog click(VirePreferences page, int entry, int button) {
        // Goes through the screen's own item handler at the entry's position, so the entry shows
        // its dialog as a tap would; the next line takes that dialog as the latest one shown.
        page.getPreferenceScreen().onItemClick(null, null, entry, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Runs the UI work that the button posted, so its effects exist before the caller asserts.
        Launch.idle();
        return dialog;
    }

    /**
     * The menu event's payload, with no settings_key, opens the page at its main screen.
     */
    private static final String MAIN = "{\"menu\":\"settings\"}";

    @Test
    public void backup() throws Throwable {
        // Seeds a value that must turn up inside the backup file.
        prefs().edit().putString("PROFILE_CURRENT", "A@T").commit();
        VirePreferences page = open(MAIN);
        // Four entries; the tests use positions 0 to 3 as backup, reset all, reset settings and
        // uninstall.
        assertEquals(4, page.getPreferenceScreen().getPreferenceCount());
        click(page, 0, AlertDialog.BUTTON_POSITIVE);
        assertTrue(page.isFinishing());

        // The picker's started intent carries the backup folder in "file_path"; listing that
        // folder gives the files the backup wrote.
        ProfileManager.openFilePicker();
        File[] written = new File(shadowOf(AppContext.getInstance()).getNextStartedActivityForResult()
                .intent.getStringExtra("file_path")).listFiles();
        assertEquals(1, written.length);
        assertTrue(written[0].getName().endsWith(".vbf"));
        // shared_prefs is made before decrypting, and the restored preference XML must hold A@T as
        // element text.
        File out = Files.createTempDirectory("restored").toFile();
        new File(out, "shared_prefs").mkdir();
        ProfileManager.decryptDirectory(written[0], out);
        assertTrue(new String(Files.readAllBytes(new File(out, "shared_prefs/com.vire.launcher_preferences.xml")
                .toPath())).contains(">A@T<"));
    }

    @Test
    public void resetAll() {
        // Three profile keys plus an engine-config key and an os-specific key; reset all must
        // leave only the three profile keys.
        prefs().edit().putString("PROFILE_NAMES", "[\"A@T\"]").putString("PROFILE_CURRENT", "A@T")
                .putString("PRESET_PROFILES", "[]").putString("__engine_config__grid", "4")
                .putBoolean("__os_specific__sound", true).commit();
        VirePreferences page = open(MAIN);
        click(page, 1, AlertDialog.BUTTON_POSITIVE);
        assertEquals(new HashSet<>(Arrays.asList("PROFILE_NAMES", "PROFILE_CURRENT", "PRESET_PROFILES")),
                prefs().getAll().keySet());
        assertTrue(page.isFinishing());
        // After reset all, the page restarts itself at its "main" key.
        Intent restarted = shadowOf(page).getNextStartedActivity();
        assertEquals(VirePreferences.class.getName(), restarted.getComponent().getClassName());
        assertEquals("main", restarted.getStringExtra("settings_key"));
    }

    @Test
    public void resetSettings() {
        // Reset settings must drop both engine-config keys, including the restart one, and keep
        // the profile and os-specific keys.
        prefs().edit().putString("PROFILE_CURRENT", "A@T").putString("__engine_config__grid", "4")
                .putString("__engine_config_restart__fps", "60").putBoolean("__os_specific__sound", true).commit();
        VirePreferences page = open(MAIN);
        click(page, 2, AlertDialog.BUTTON_POSITIVE);
        assertEquals(new HashSet<>(Arrays.asList("PROFILE_CURRENT", "__os_specific__sound")), prefs().getAll().keySet());
        // Drawing one frame lets the queued restart reach the engine, so exactly one restartEngine
        // call is recorded.
        AppContext.engineWindow.renderer.onDrawFrame(null);
        assertEquals(1, VireJNI.calls("restartEngine").size());
        assertTrue(page.isFinishing());
    }

    @Test
    public void uninstall() {
        VirePreferences page = open(MAIN);
        AlertDialog dialog = click(page, 3, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Uninstall Vire Launcher?", shadowOf(dialog).getMessage().toString());
        Intent delete = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.vire.launcher", delete.getDataString());
    }

    @Test
    public void cancelsChangeNothing() {
        prefs().edit().putString("PROFILE_CURRENT", "A@T").putString("__engine_config__grid", "4").commit();
        // Copied into a new map so the snapshot can be compared with a later getAll.
        Map<String, ?> before = new HashMap<>(prefs().getAll());
        VirePreferences page = open(MAIN);
        // Pressing the negative button on every entry must leave the preferences, the started
        // activities, the page, the engine and external storage as they were.
        for (int entry = 0; entry < 4; entry++)
            click(page, entry, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(before, prefs().getAll());
        assertNull(shadowOf(page).getNextStartedActivity());
        assertFalse(page.isFinishing());
        AppContext.engineWindow.renderer.onDrawFrame(null);
        assertEquals(0, VireJNI.calls("restartEngine").size());
        // A cancelled backup creates no Virelabs folder in external storage.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Virelabs").exists());
    }
}
