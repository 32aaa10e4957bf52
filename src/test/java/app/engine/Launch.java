package app.engine;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.vire.engine.VireJNI;
import com.vire.launcher.VireLauncher;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the launcher as its host does, and reads what reached the engine stand-in. */
final class Launch {
    static ActivityController<VireLauncher> controller;

    /** Starts the launcher and runs one engine frame, which registers its callbacks. */
    static VireLauncher start() {
        VireJNI.calls.clear();
        controller = Robolectric.buildActivity(VireLauncher.class).setup();
        AppContext.engineWindow.renderer.onDrawFrame(null);
        return controller.get();
    }

    /** The engine's message on a topic, as the engine sends it, then the UI thread's work. */
    static void send(String topic, String json) {
        EventBus.deliver(topic, json);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The JSON of each event posted to the engine on the topic. */
    static List<String> posted(String topic) {
        List<String> found = new ArrayList<>();
        for (Object[] call : VireJNI.calls("postEvent"))
            if (call[0].equals(topic)) found.add((String) call[2]);
        return found;
    }
}
