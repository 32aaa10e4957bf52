/*
 * Drives the launcher's menus: the options menu items a user taps and the open_menu requests the
 * engine sends. It checks the events posted to the engine and the intents started in response.
 * Both wallpaper paths must start the same system chooser with request code 8, which
 * assertWallpaperChooser checks.
 */
package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Menu;

import com.vire.engine.VirePreferences;
import com.vire.launcher.R;
import com.vire.launcher.VireLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {

    /**
     * The chooser wraps ACTION_SET_WALLPAPER in EXTRA_INTENT, and 8 is the request code its result
     * comes back to the launcher with.
     */
    private static void assertWallpaperChooser(ShadowActivity.IntentForResult started) {
        assertEquals(8, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        assertEquals(Intent.ACTION_SET_WALLPAPER,
                ((Intent) started.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void optionsMenuItems() {
        VireLauncher launcher = Launch.start();
        ShadowActivity shadow = shadowOf(launcher);
        Menu menu = new RoboMenu(launcher);
        launcher.onCreateOptionsMenu(menu);

        ((RoboMenuItem) menu.findItem(R.id.screen_manager)).click();
        // The screen manager item posts core.screen_manager with an empty JSON string and 20 as
        // the event's second argument.
        assertEquals("", Launch.posted("core.screen_manager").get(0));
        assertEquals(20, (int) (Integer) com.vire.engine.VireJNI.calls("postEvent").stream()
                .filter(c -> c[0].equals("core.screen_manager")).findFirst().get()[1]);

        ((RoboMenuItem) menu.findItem(R.id.wallpaper)).click();
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertWallpaperChooser(chooser);

        // The chooser's result reaches the launcher: no live wallpaper shows, so none is stored.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(launcher);
        // An earlier value is stored first, so the test can see it overwritten with an empty
        // string rather than left in place.
        prefs.edit().putString("android_current_wallpaper", "old").commit();
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals("", prefs.getString("android_current_wallpaper", null));
    }

    @Test
    public void engineMenuRequests() {
        VireLauncher launcher = Launch.start();
        ShadowActivity shadow = shadowOf(launcher);

        // settings_key, instance_id and values are copied from the message into the
        // VirePreferences intent's extras.
        Launch.send("vire.open_menu", "{\"menu\":\"settings\",\"settings_key\":\"weather\",\"instance_id\":\"7\",\"values\":\"v\"}");
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(VirePreferences.class.getName(), settings.getComponent().getClassName());
        assertEquals("weather", settings.getStringExtra("settings_key"));
        assertEquals("7", settings.getStringExtra("instance_id"));
        assertEquals("v", settings.getStringExtra("values"));
        Launch.send("vire.open_menu", "{\"menu\":\"settings\"}");
        // With no settings_key in the message, the extra defaults to main.
        assertEquals("main", shadow.getNextStartedActivity().getStringExtra("settings_key"));

        Launch.send("vire.open_menu", "{\"menu\":\"wallpaper\"}");
        assertWallpaperChooser(shadow.getNextStartedActivityForResult());
        // Clearing the recorded starts ensures that the next getNextStartedActivity sees only the
        // intent for the url request.
        shadow.clearNextStartedActivities();

        Launch.send("vire.open_menu", "{\"menu\":\"url\",\"url\":\"https://example.org/x\"}");
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/x", view.getDataString());

        // Without a menu field nothing is started, even though a url is present.
        Launch.send("vire.open_menu", "{\"url\":\"https://example.org/x\"}");
        assertNull(shadow.getNextStartedActivity());
    }
}
