/*
 * Hosts the engine in an activity. onCreate turns the stored "__engine_config" preferences into
 * init options for EngineRenderer, puts its VireWindow in a ScreenLayout, starts the worker,
 * watchdog and render threads, and registers the callbacks, receivers and location updates that
 * feed the engine. The static instance lets other classes reach the running activity. active
 * follows onResume/onPause, and alive follows onCreate/onDestroy. onDestroy stops the threads by
 * clearing their running flags and waking them, then undoes the registrations made in onCreate.
 */
package app.engine;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.vire.engine.VireJNI;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGLContext;

import o.ė;

/**
 * The engine's host activity: its start creates the engine's window, threads and the classes that
 * the engine's messages and calls reach, and joins them.
 */
public class AppContext extends Activity {
    /**
     * Set by onCreate. getInstance and the static helpers read it, so they return null or false
     * before any activity has been created.
     */
    private static AppContext instance = null;
    /** The GL thread's context, handed over by EglContextRelease. */
    static EGLContext eglContext = null;
    /** The engine's window. */
    static VireWindow engineWindow = null;
    /**
     * True from the start of onCreate until the start of onDestroy; dispatchTouch refuses tasks
     * while it is false.
     */
    public boolean alive = false;
    /**
     * volatile so that isActive, called from another thread, sees the latest write made by
     * onResume or onPause.
     */
    private volatile boolean active = false;
    /** The view whose window token the wallpaper commands use. */
    public View window = null;
    public final TouchEventDispatcher touchDispatcher = new TouchEventDispatcher();
    /** The billing helper. */
    EngineCore engine = null;
    /**
     * Takes the tasks handed over by dispatchTouch; onDestroy clears its running flag and releases
     * workAvailable.
     */
    WorkerThread worker;
    private RenderThread renderThread;
    private TimeReceiver timeReceiver;
    private StringDecoder battery;
    private LocationUpdateListener location;
    WidgetHost widgetHost;

    public static AppContext getInstance() {
        return instance;
    }

    public static WallpaperManager getWallpaperManager() {
        return instance == null ? null : WallpaperManager.getInstance(instance);
    }

    public static boolean isWidgetsEnabled() {
        return VireWindow.isSupported();
    }

    /** True while the launcher is resumed. */
    public static boolean isActive() {
        return instance != null && instance.active;
    }

    /** Runs the task on the engine's worker; false when the launcher can take none. */
    public static boolean dispatchTouch(Runnable task) {
        // instance is read once, so the checks and the enqueue below all act on the same activity
        // even if instance is reassigned meanwhile.
        AppContext context = instance;
        // The checks run in order, so alive and the worker are only read once an instance exists.
        if (context == null || !context.alive || !context.worker.running) return false;
        context.worker.enqueue(task);
        return true;
    }

    /** Hands one changed engine setting to the running engine. */
    public static void putSetting(String key, String value) {
        VireJNI.eventConfigurationChange(key, value);
    }

    /** Whether the engine may draw: while the launcher is resumed. */
    public final boolean setState(int state) {
        return active;
    }

    public final void reloadEngine() {
        EngineRenderer.requestRestart(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the engine classes below are made, because code such as
        // RenderEngine.loadStrings reaches the activity through getInstance.
        instance = this;
        alive = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The stored engine settings, without their prefixes, are the engine's init options.
        Map<String, String> options = new HashMap<>();
        for (Map.Entry<String, ?> setting : prefs.getAll().entrySet()) {
            // Both prefixes are stripped: "__engine_config_restart__fps" and
            // "__engine_config__fps" both become the option "fps". Each value is turned into text
            // with String.valueOf, so a stored boolean true becomes "true".
            if (setting.getKey().startsWith("__engine_config"))
                options.put(setting.getKey().replace("__engine_config_restart__", "").replace("__engine_config__", ""),
                        String.valueOf(setting.getValue()));
        }
        EngineRenderer engineRenderer = new EngineRenderer(options);
        engineWindow = new VireWindow(this, engineRenderer);
        ScreenLayout layout = new ScreenLayout(this);
        layout.addView(engineWindow);
        setContentView(layout);
        window = layout;

        worker = new WorkerThread(10);
        worker.start();
        WatchdogThread watchdog = new WatchdogThread();
        watchdog.start();
        renderThread = new RenderThread(engineWindow, watchdog);
        // The renderer gets its thread reference before that thread is started.
        engineRenderer.renderThread = renderThread;
        renderThread.start();
        engineRenderer.textureHost = ViewRenderer.getInstance();

        // Any Throwable from these constructors or from register is rethrown unchecked, so
        // onCreate fails instead of going on half set up.
        try {
            new MenuHandler(engineRenderer);
            new ProfileManager(engineRenderer, prefs);
            new IconPackManager(engineRenderer);
            timeReceiver = new TimeReceiver(this, engineRenderer);
            timeReceiver.register(this);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
        engineRenderer.addCallback("vire.color_picker_dialog", new ThemeColor().listener);
        engineRenderer.addCallback("vire.input_dialog", new ActivityHost(this));
        // Made before it is registered on the billing topic just below, and kept in engine.
        engine = new ė(this);
        engineRenderer.addCallback("vire.engine.in_app_billing", engine);
        ContactsHelper.setContext(this);

        battery = new StringDecoder();
        battery.mReceiver = new BatteryReceiver(battery);
        // Battery changes are received until onDestroy unregisters this same receiver.
        registerReceiver(battery.mReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        new ScreenMonitor(this);
        location = new LocationUpdateListener();
        // Network location updates come at most every 60000 ms and only after 100 m of movement. A
        // SecurityException (no location permission) or an IllegalArgumentException (no such
        // provider) is printed, and the launcher starts without location.
        try {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE))
                    .requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 100, location);
        } catch (SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        widgetHost = new WidgetHost(this, 0);
        widgetHost.startListening();
        // Made last, after IconPackManager: the sets it loads ask IconPackManager.getInstance for
        // each activity's drawable.
        new RenderEngine(engineRenderer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        // active is cleared before super.onPause, so isActive turns false as soon as pausing
        // begins.
        active = false;
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 128: a backup chosen in the file picker.
        if (requestCode == 128 && resultCode == RESULT_OK && data != null)
            ProfileManager.getInstance().restoreBackup(new File(data.getStringExtra("file_path")));
    }

    @Override
    protected void onDestroy() {
        alive = false;
        new ReflectiveRunnable(this).run();
        // Each thread's flag is cleared before it is woken, so a thread that is waiting for work
        // sees the flag when it wakes.
        renderThread.running = false;
        renderThread.signal();
        worker.running = false;
        worker.workAvailable.release();
        widgetHost.stopListening();
        unregisterReceiver(battery.mReceiver);
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(location);
        // Guarded as its register in onCreate was; a failure is printed so the rest of the
        // teardown still runs.
        try {
            timeReceiver.unregister(this);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
