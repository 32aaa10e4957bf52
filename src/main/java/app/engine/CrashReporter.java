package app.engine;

import android.content.Intent;

import com.vire.engine.VireExceptionActivity;
import com.vire.launcher.R;

/**
 * Shows the crash screen, VireExceptionActivity, with the failure's message. It is called off the
 * UI thread, which may be the one that hangs.
 */
final class CrashReporter {

    /** The watchdog found the launcher hung. */
    static void report() {
        show(R.string.launcher_hung);
    }

    /** A thread of the engine failed with the code, e.g. RenderThread's 0x4444. */
    static void report(int code) {
        show(R.string.engine_failed, code);
    }

    private static void show(int message, Object... args) {
        AppContext context = AppContext.getInstance();
        context.startActivity(new Intent(context, VireExceptionActivity.class)
                .putExtra("message", context.getString(message, args)));
    }
}
