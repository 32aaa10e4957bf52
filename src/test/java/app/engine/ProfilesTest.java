/*
 * Exercises profile handling through the vire.profile topic and ProfileManager: setting the
 * current profile, adding and applying profiles, storing settings, and migrating a stored name
 * that lacks a theme. Profile names take the form name@theme. Results are read from preferences,
 * from posted events, and from the recorded eventConfigurationChange and restartEngine calls.
 */
package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.vire.engine.VireJNI;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The engine restarts on the next frame. */
    private static int restarts() {
        // Counts every restartEngine call since the last Launch.start, so a test expecting one
        // restart calls this once.
        AppContext.engineWindow.renderer.onDrawFrame(null);
        return VireJNI.calls("restartEngine").size();
    }

    private static String lastSetting(String key) {
        // Keeps the last value sent for the key, so the newest change wins; null when the key
        // never reached the engine.
        String value = null;
        for (Object[] call : VireJNI.calls("eventConfigurationChange"))
            if (call[0].equals(key)) value = (String) call[1];
        return value;
    }

    @Test
    public void setCurrentProfile() {
        Launch.start();
        Launch.send("vire.profile", "{\"action\":\"set_current_profile\",\"name\":\"Work\",\"theme\":\"Night\"}");
        assertEquals("Applying profile Work", ShadowToast.getTextOfLatestToast());
        // The message's name and theme are stored joined with @.
        assertEquals("Work@Night", prefs().getString("PROFILE_CURRENT", null));
        assertEquals(1, restarts());
    }

    @Test
    public void setProfile() throws Exception {
        // Stored before start so that the applied profile's status_bar_hide reflects it.
        prefs().edit().putBoolean("__engine_config__hidden_status_bar", true).commit();
        Launch.start();
        ProfileManager.getInstance().initProfileNames("A@T");

        // unknown: added and created as a user theme
        Launch.send("vire.profile", "{\"action\":\"set_profile\",\"name\":\"B@U\"}");
        // The unknown name is appended to the list, and its create_user_theme event carries the
        // name and theme split at @; nothing is applied yet.
        assertEquals("[\"A@T\",\"B@U\"]", ProfileManager.getInstance().getProfileNamesJson());
        JSONObject created = new JSONObject(Launch.posted("vire.create_user_theme").get(0));
        assertEquals("B", created.getString("name"));
        assertEquals("U", created.getString("theme"));
        assertEquals(0, Launch.posted("vire.apply_profile").size());

        // known: applied
        Launch.send("vire.profile", "{\"action\":\"set_profile\",\"name\":\"B@U\"}");
        // On the second request the name is known, so apply_profile is posted with delete and
        // profile_current false and the stored status-bar flag.
        JSONObject applied = new JSONObject(Launch.posted("vire.apply_profile").get(0));
        assertEquals("B@U", applied.getString("name"));
        assertFalse(applied.getBoolean("delete"));
        assertEquals(true, applied.getBoolean("status_bar_hide"));
        assertFalse(applied.getBoolean("profile_current"));
        assertEquals("B@U", ProfileManager.getInstance().getCurrentProfile());
        assertEquals("U", lastSetting("theme"));

        Launch.send("vire.profile", "{\"action\":\"set_profile_count\",\"count\":3}");
        assertEquals(3, ProfileManager.getInstance().profileCount);
    }

    @Test
    public void applyAndGetSettings() throws Exception {
        Launch.start();
        ProfileManager profiles = ProfileManager.getInstance();
        profiles.initProfileNames("A@T");
        // Each key gets the __engine_config__ prefix, or __engine_config_restart__ when restart is
        // true, while __os_specific__ keys keep their name; the JSON type picks the preference
        // type: 4 int, "60" string, true boolean, 0.35 float.
        profiles.applySettingsJson("{\"settings\":[{\"key\":\"grid\",\"value\":4},"
                + "{\"key\":\"fps\",\"value\":\"60\",\"restart\":true},"
                + "{\"key\":\"__os_specific__sound\",\"value\":true},{\"key\":\"dim\",\"value\":0.35}]}", false, true);

        assertEquals(4, prefs().getInt("__engine_config__grid", 0));
        assertEquals("60", prefs().getString("__engine_config_restart__fps", null));
        assertEquals(true, prefs().getBoolean("__os_specific__sound", false));
        assertEquals(0.35f, prefs().getFloat("__engine_config__dim", 0), 0);
        // Engine settings are also sent to the engine as strings without their prefix, but the
        // __os_specific__ key is only stored.
        assertEquals("4", lastSetting("grid"));
        assertEquals("60", lastSetting("fps"));
        assertEquals(null, lastSetting("__os_specific__sound"));
        assertEquals(1, restarts());

        JSONObject settings = new JSONObject(profiles.getSettingsJson()).getJSONObject("settings");
        assertEquals(4, settings.getInt("__engine_config__grid"));
        assertEquals("60", settings.getString("__engine_config_restart__fps"));
        // The float comes back as the string 0.35, and the profile bookkeeping keys are left out.
        assertEquals("0.35", settings.getString("__engine_config__dim"));
        assertFalse(settings.has("PROFILE_NAMES") || settings.has("PROFILE_CURRENT"));

        // the next start's init options hold the decimal
        Launch.start();
        List<String> options = Arrays.asList((String[]) VireJNI.calls("init").get(0)[0]);
        assertEquals("0.35", options.get(options.indexOf("dim") + 1));
    }

    @Test
    public void oldProfileMovesToDefaultTheme() {
        // A stored name without @ is migrated at start: the default theme is appended to it and to
        // the name list, and the preset list is written.
        prefs().edit().putString("PROFILE_CURRENT", "Old").putString("PROFILE_NAMES", "[\"Old\"]").commit();
        Launch.start();
        assertEquals("Old@4th Street", prefs().getString("PROFILE_CURRENT", null));
        assertEquals("[\"Old@4th Street\"]", prefs().getString("PROFILE_NAMES", null));
        assertEquals("[\"4th Street@4th Street\"]", prefs().getString("PRESET_PROFILES", null));
        assertEquals("4th Street", lastSetting("theme"));
    }
}
