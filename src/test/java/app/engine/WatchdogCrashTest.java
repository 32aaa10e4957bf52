package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.vire.engine.VireExceptionActivity;
import com.vire.launcher.R;
import com.vire.launcher.VireLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatchdogCrashTest {

    /** Runs the UI thread's work for ms milliseconds. */
    private static void runUi(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20))
            Launch.idle();
    }

    /** The crash screen that the launcher started (waited for), shown: its message and close button. */
    private static ViewGroup crashScreen(VireLauncher launcher) throws InterruptedException {
        Intent started = null;
        for (int i = 0; i < 400 && (started = shadowOf(launcher).getNextStartedActivity()) == null; i++)
            Thread.sleep(20);
        assertEquals(VireExceptionActivity.class.getName(), started.getComponent().getClassName());
        VireExceptionActivity screen = Robolectric.buildActivity(VireExceptionActivity.class, started).setup().get();
        return (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String message(ViewGroup screen) {
        return ((TextView) screen.getChildAt(0)).getText().toString();
    }

    @Test
    public void watchdogReportsAHungUiThread() throws Exception {
        VireLauncher launcher = Launch.start();
        runUi(2100); // every running watchdog has been pinged before the timeout shortens
        while (shadowOf(launcher).getNextStartedActivity() != null) ; // drops reports of earlier tests' watchdogs
        WatchdogThread.timeout = 3500;
        try {
            // While the UI thread runs the watchdog's HangTask, its pings keep the watchdog quiet.
            runUi(4000);
            assertNull(shadowOf(launcher).getNextStartedActivity());
            // Once the UI thread runs nothing, the watchdog reports it hung.
            assertEquals(launcher.getString(R.string.launcher_hung), message(crashScreen(launcher)));
        } finally {
            WatchdogThread.timeout = WatchdogThread.SHORT_TIMEOUT;
        }
    }

    @Test
    public void renderThreadFailureShowsItsCodeAndFinishesTheLauncher() throws Exception {
        VireLauncher launcher = Launch.start();
        RenderThread renderThread = AppContext.engineWindow.renderer.renderThread;
        renderThread.interrupt(); // its wait for a frame throws
        renderThread.join(5000);
        Launch.idle();
        assertTrue(launcher.isFinishing());

        ViewGroup screen = crashScreen(launcher);
        assertEquals(launcher.getString(R.string.engine_failed, 17476), message(screen));
        Button close = (Button) screen.getChildAt(1);
        close.performClick();
        // The tint reaches the layers of the button's background (a ripple).
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY),
                ((LayerDrawable) close.getBackground()).getDrawable(0).getColorFilter());
        assertTrue(((VireExceptionActivity) close.getContext()).isFinishing());
    }

    @Test
    public void watchdogResumesAfterAPause() throws Exception {
        Launch.start();
        WatchdogThread watchdog = new WatchdogThread();
        watchdog.start();
        watchdog.ping(65536); // paused
        Thread.sleep(2500); // its first wait is over: it waits out the pause
        WatchdogThread.timeout = 500;
        try {
            watchdog.ping(0); // resumed, and no ping follows: it finds slot 0 hung and ends
            watchdog.join(5000);
            assertFalse(watchdog.isAlive());
        } finally {
            WatchdogThread.timeout = WatchdogThread.SHORT_TIMEOUT;
        }
    }
}
