/*
 * Checks that touches dispatched on the launcher's window reach VireJNI.eventTouchInput in order,
 * with action, pointer id, position and pointer count. It also checks that, while wallpaper taps
 * are enabled, down events reach the wallpaper manager as COMMAND_TAP. The second test drives
 * WorkerThread directly. It checks that tasks run in order, that a failing task is survived, that
 * producers waiting behind a blocked task get through, and that a task queuing more work from the
 * worker's own thread still completes.
 */
package app.engine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import com.vire.engine.VireJNI;
import com.vire.launcher.VireLauncher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWallpaperManager.WallpaperCommandRecord;

/** Touches on the launcher's layout reach the engine on its worker. */
@RunWith(RobolectricTestRunner.class)
public class TouchInputTest {
    /**
     * Bumped before each event, so every event gets a later time than the one before.
     */
    private static long time = 0;

    /** A touch with one pointer per x, y pair, pointer i having id i. */
    private static MotionEvent touch(int action, float... xy) {
        // Half the coordinates, so an odd trailing value is ignored.
        int count = xy.length / 2;
        PointerProperties[] ids = new PointerProperties[count];
        PointerCoords[] points = new PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new PointerProperties();
            ids[i].id = i;
            points[i] = new PointerCoords();
            points[i].x = xy[2 * i];
            points[i].y = xy[2 * i + 1];
        }
        // Down time 0 and the next event time; meta state and button state 0, precisions 1, and
        // device id, edge flags, source and flags all 0.
        return MotionEvent.obtain(0, ++time, action, count, ids, points, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesReachTheEngineInOrder() throws Exception {
        VireLauncher launcher = Launch.start();
        // Enables the wallpaper taps that are checked below; finally turns them off again for
        // other tests.
        IconPackManager.WallpaperUtils.tapEnabled = true;
        try {
            launcher.window.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
            launcher.window.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 12, 24));
            launcher.window.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 14, 28));
            // ACTION_POINTER_DOWN for pointer index 1 (5 | 1 << 8 = 261) with two pointers; the
            // expected inputs hold no entry for it, so seven events give six calls.
            launcher.window.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN
                    | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 14, 28, 50, 60));
            launcher.window.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 14, 28));
            launcher.window.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 30, 40));
            launcher.window.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 30, 40));
            // The calls arrive from the engine's worker thread, so this polls for all six for up
            // to 1000 × 10 ms.
            for (int wait = 0; wait < 1000 && VireJNI.calls("eventTouchInput").size() < 6; wait++) Thread.sleep(10);
        } finally {
            IconPackManager.WallpaperUtils.tapEnabled = false;
        }
        List<String> inputs = new ArrayList<>();
        for (Object[] call : VireJNI.calls("eventTouchInput"))
            inputs.add(call[0] + " " + call[1] + " " + call[2] + "," + call[3] + " " + call[5]);
        // Action codes 0 down, 2 move, 1 up and 3 cancel, each with one pointer.
        assertEquals(List.of("0 0 10.0,20.0 1", "2 0 12.0,24.0 1", "2 0 14.0,28.0 1", "1 0 14.0,28.0 1",
                "0 0 30.0,40.0 1", "3 0 30.0,40.0 1"), inputs);
        List<String> taps = new ArrayList<>();
        // Only the two DOWN events tap the wallpaper, at integer positions and with the launcher
        // window's token.
        for (WallpaperCommandRecord tap : shadowOf(AppContext.getWallpaperManager()).getWallpaperCommandRecords())
            taps.add(tap.action + " " + tap.x + "," + tap.y + " " + (tap.windowToken == launcher.window.getWindowToken()));
        assertEquals(List.of(WallpaperManager.COMMAND_TAP + " 10,20 true", WallpaperManager.COMMAND_TAP + " 30,40 true"), taps);
    }

    /** Waits until n tasks have run, or 5 s. */
    private static List<String> ran(List<String> ran, int n) throws InterruptedException {
        // Caps the wait at 500 × 10 ms and returns the list either way, so a failed assertion
        // shows what did run.
        for (int wait = 0; wait < 500 && ran.size() < n; wait++) Thread.sleep(10);
        return ran;
    }

    /** The engine's worker runs every task once, in the order queued, whatever a task does. */
    @Test
    public void workerRunsEveryTaskInOrder() throws Exception {
        // Synchronized because the worker adds to the list while this thread reads it.
        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        List<String> expected = new ArrayList<>();
        // more tasks in one drain than 100 keys, and one that fails
        WorkerThread worker = new WorkerThread(150);
        for (int i = 0; i < 120; i++) {
            String name = "t" + i;
            worker.enqueue(() -> ran.add(name));
            expected.add(name);
            if (i == 60) worker.enqueue(() -> { throw new IllegalStateException(); });
        }
        // Started only after all 121 tasks are queued, so the worker finds them waiting together.
        worker.start();
        // The throwing task adds nothing, so the expected order is t0 to t119 alone.
        assertEquals(expected, ran(ran, 120));

        // two producers wait on a full queue; a task on the worker queues more than fit
        ran.clear();
        WorkerThread full = new WorkerThread(1);
        CountDownLatch hold = new CountDownLatch(1);
        // This first task blocks the worker on hold, so everything queued behind it waits until
        // hold is released.
        full.enqueue(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        full.enqueue(() -> ran.add("b"));
        new Thread(() -> full.enqueue(() -> ran.add("c"))).start();
        new Thread(() -> full.enqueue(() -> ran.add("d"))).start();
        // Gives both producer threads time to reach enqueue before the worker starts.
        Thread.sleep(300);
        full.start();
        Thread.sleep(300);
        hold.countDown();
        // A task on the worker queues three more from the worker's own thread, which must not
        // stall.
        full.enqueue(() -> { full.enqueue(() -> ran.add("e")); full.enqueue(() -> ran.add("f")); full.enqueue(() -> ran.add("g")); });
        ran(ran, 6);
        // Sorted because c and d come from two threads in either order.
        assertEquals(List.of("b", "c", "d", "e", "f", "g"), ran.stream().sorted().toList());
    }
}
