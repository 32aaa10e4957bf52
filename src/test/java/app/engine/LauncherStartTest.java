/*
 * Starts the launcher once with two stored engine settings. It then checks the options menu, the
 * single init call and its options, the topics registered on the EventBus, and that a message on
 * one topic is handled. Finally it prints the registered topics and every recorded engine call to
 * the test log.
 */
package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.Menu;

import com.vire.engine.VireJNI;
import com.vire.launcher.R;
import com.vire.launcher.VireLauncher;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.RuntimeEnvironment;

/** The launcher's start: what it creates, what reaches the engine, and what it prints. */
@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {

    @Test
    public void startsTheEngineAndRegistersItsCallbacks() throws Exception {
        // Keys under __engine_config__ and __engine_config_restart__ reach init without their
        // prefix, as quality and screens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("__engine_config__quality", "high").putInt("__engine_config_restart__screens", 5).commit();
        VireLauncher launcher = Launch.start();

        Menu menu = new RoboMenu(launcher);
        launcher.onCreateOptionsMenu(menu);
        assertEquals(R.id.screen_manager, menu.getItem(0).getItemId());
        assertEquals(R.id.wallpaper, menu.getItem(1).getItemId());

        List<Object[]> init = VireJNI.calls("init");
        assertEquals(1, init.size());
        // The options are a flat array of keys and values, so each value sits right after its key;
        // the int 5 arrives as the string "5".
        List<String> options = Arrays.asList((String[]) init.get(0)[0]);
        assertEquals("high", options.get(options.indexOf("quality") + 1));
        assertEquals("5", options.get(options.indexOf("screens") + 1));

        // listeners is a private static field, so it is read by reflection with get(null).
        Field field = EventBus.class.getDeclaredField("listeners");
        field.setAccessible(true);
        Map<String, EngineCore> listeners = (Map<String, EngineCore>) field.get(null);
        assertTrue(listeners.keySet().containsAll(Arrays.asList("vire.open_menu", "vire.profile", "vire.date_n_time",
                "vire.color_picker_dialog", "vire.input_dialog", "vire.engine.in_app_billing")));

        // A message on a topic reaches the callback registered there.
        int reports = Launch.posted("core.date").size();
        Launch.send("vire.date_n_time", "{\"action\":\"update\"}");
        assertEquals(reports + 1, Launch.posted("core.date").size());

        System.out.println("Started " + launcher.getClass().getName() + "; engine callbacks on: "
                + new TreeSet<>(listeners.keySet()));
        for (Object[] call : VireJNI.calls)
            System.out.println("  engine <- " + call[0] + Arrays.deepToString(Arrays.copyOfRange(call, 1, call.length)));
    }
}
