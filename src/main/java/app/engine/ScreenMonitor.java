package app.engine;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

/**
 * Registers and unregisters the screen-state receiver on the UI thread when EngineRenderer posts
 * enableTask (a frame while the engine wants screen states) or disableTask (setRenderFlags).
 */
public final class ScreenMonitor {
    static ScreenMonitor instance = null;
    private final Context context;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True while the receiver waits to be registered: from the start and after disableTask.
     * enableTask clears it, so later frames post nothing until the next disableTask.
     */
    volatile boolean active = true;
    /** Set by the frame that posts enableTask, cleared when it runs. */
    volatile boolean pending = false;

    final Runnable enableTask = new Runnable() {
        @Override
        public final void run() {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            ScreenTexture.screenReceiver = new ScreenTexture.ScreenStateReceiver();
            context.registerReceiver(ScreenTexture.screenReceiver, filter);
            active = false;
            pending = false;
        }
    };

    final Runnable disableTask = new Runnable() {
        @Override
        public final void run() {
            try {
                ScreenTexture.unregisterScreenReceiver(context);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            active = true;
        }
    };

    public ScreenMonitor(Context context) {
        this.context = context;
        instance = this;
    }
}
