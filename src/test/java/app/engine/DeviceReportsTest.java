/*
 * Starts the launcher through Launch, then drives it with system broadcasts, engine messages and a
 * simulated location. Each check reads the engine calls VireJNI records: events posted to the
 * engine, screen states and location readings. broadcast idles the looper after each intent, so
 * every receiver has run before the recorded calls are read.
 */
package app.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.vire.engine.VireJNI;
import com.vire.launcher.VireLauncher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Battery, date and time, screen state and location reach the engine. */
@RunWith(RobolectricTestRunner.class)
public class DeviceReportsTest {
    /**
     * Idling after the send lets the receivers run before the test reads VireJNI's recorded calls.
     */
    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        Launch.idle();
    }

    @Test
    public void batteryLevelChangesReachTheEngine() {
        StringDecoder.batteryLevel = -1; // as in a new process: no reading yet
        Launch.start();
        for (int level : new int[] {50, 50, 42})
            broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level));
        List<String> events = new ArrayList<>();
        for (Object[] call : VireJNI.calls("postEvent"))
            if (call[0].equals("core.system")) events.add(call[1] + " " + call[2]);
        // Exactly one core.system event is expected, with type 6 and the last level, 42;
        // StringDecoder must then hold 42 as well.
        assertEquals(List.of("6 {\"type\":\"battery\",\"enabled\":true,\"state\":42}"), events);
        assertEquals(42, new StringDecoder().getValue());
    }

    @Test
    public void dateAndTimeReachTheEngine() throws Exception {
        Launch.start();
        broadcast(new Intent(Intent.ACTION_TIME_TICK));
        broadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        Launch.send("vire.date_n_time", "{\"action\":\"update\"}");
        Launch.send("vire.date_n_time", "{\"action\":\"other\"}");
        List<String> dates = Launch.posted("core.date");
        // Four core.date posts are expected, each with exactly these eleven keys, no more and no
        // fewer.
        assertEquals(4, dates.size());
        Set<String> fields = Set.of("date", "time", "hour", "minute", "second", "day_of_week", "day", "month", "year",
                "is24h", "zone_offset");
        for (String date : dates) {
            Set<String> keys = new TreeSet<>();
            for (Iterator<String> it = new JSONObject(date).keys(); it.hasNext(); ) keys.add(it.next());
            assertEquals(fields, keys);
        }
    }

    @Test
    public void screenStatesReachTheEngineWhileTheReceiverIsEnabled() {
        VireLauncher launcher = Launch.start();
        Launch.idle(); // runs the enableTask that the start's frame posted
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // The next screen-on arrives while the keyguard reports restricted input mode.
        shadowOf(launcher.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // setRenderFlags posts disableTask; the following idle runs it and unregisters the screen
        // receiver.
        AppContext.engineWindow.renderer.setRenderFlags(1, -1);
        Launch.idle();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        List<Object> states = new ArrayList<>();
        for (Object[] call : VireJNI.calls("onScreenState")) states.add(call[0]);
        assertEquals(List.of(0, 1, 2, 2, 1), states);
    }

    @Test
    public void locationUpdatesReachTheEngine() {
        VireLauncher launcher = Launch.start();
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(48.21);
        location.setLongitude(16.37);
        shadowOf(launcher.getSystemService(LocationManager.class)).simulateLocation(location);
        Launch.idle();
        // The simulated network fix reaches the engine as latitude and longitude doubles in the
        // first locationSensor call.
        assertArrayEquals(new Object[] {48.21, 16.37}, VireJNI.calls("locationSensor").get(0));
    }
}
