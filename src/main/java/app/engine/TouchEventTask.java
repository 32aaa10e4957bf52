package app.engine;

import android.view.MotionEvent;

/**
 * Hands one copied touch event to the engine on its worker, then frees the copy.
 */
final class TouchEventTask implements Runnable {
    private MotionEvent event;

    TouchEventTask(MotionEvent copy) {
        event = copy;
    }

    @Override
    public final void run() {
        TouchEventDispatcher.handleTouch(event);
        TouchEventDispatcher.recycle(event);
    }
}
