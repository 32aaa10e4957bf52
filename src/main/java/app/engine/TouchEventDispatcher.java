package app.engine;

import android.app.WallpaperManager;
import android.os.IBinder;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;

import com.vire.engine.VireJNI;

/** 
 * This class extracts appropriate touch (tap) event data for later processing 
 * on the Vire thread (native / JNI).<br/>
 * <br/>
 * 
 * @category touch_event
 * @package app.engine
 */
public class TouchEventDispatcher {

    /** The state flag for each tracked pointer; set while a move is being dispatched. */
    private static volatile SparseBooleanArray pressed = new SparseBooleanArray();
    
    /** The queue of pending motion events (i.e. touch move events). */
    private static volatile SparseArray<MotionEvent> pendingEvents = new SparseArray<MotionEvent>();
    
    /** Holds the sync object for synchronizing pointer state. */
    private static final Object LOCK = new Object();
    
    /**
     * Resets the state flag of every tracked pointer.<br/>
     * <br/>
     */
    public static void clearPressed() {
        // A reset keeps pointers tracked: hasPressedPointers still counts them, and only their
        // move flag clears.
        synchronized (LOCK) {
            final int pointerCount = pressed.size();
            for (int i = 0; i < pointerCount; i++) {
                final int pointerId = pressed.keyAt(i);
                pressed.put(pointerId, false);
            }
        }
    }

    /**
     * This method obtains a clone of the current {@link MotionEvent} and packages the clone into a runnable
     * for execution on the Vire thread.<br/>
     * <br/>
     *
     * @param event The current (system supplied) motion event.
     * @return Always true.
     */
    public static boolean forwardEvent(MotionEvent event) {
        
        /** Make a clone of this event. */
        final MotionEvent copy = MotionEvent.obtain(event);
        
        /** Dispatch the clone to the activity for handling. */
        if (!AppContext.dispatchTouch(new TouchEventTask(copy))) {
            
            /** Safe to clean up the copy. */
            copy.recycle();
        }
        
        // The copy is needed because the system may recycle the original after this call. Once
        // dispatch is accepted, the task owns the copy and frees it through recycle. Returning
        // true consumes the event even when dispatch is refused.
        return true;
    }
    
    /**
     * This method interprets/compresses individual motion events down to types that Vire core
     * can deal with.<br/>
     * <br/>
     *
     * @param event The current (system supplied) motion event.
     */
    public static void handleTouch(MotionEvent event) {
        
        /** Get the action code. */
        int action = event.getAction();
        
        /** Extract the number of pointers involved in this event. */
        final int pointerCount = event.getPointerCount();

        /** Extract the active/changed pointer's array index. */
        final int pointerIndex = event.getActionIndex();

        /** Extract pointer id (actual pointer identifier). */
        final int pointerId = event.getPointerId(pointerIndex);
        
        /** Get the event time. */
        long time = event.getEventTime();
        
        /** filter pointers beyond the first */
        if (pointerCount > 1) {
            
            /** Filter pointers beyond the first (i.e. multi-touch). */
            if (pointerIndex != 0) {
                // With several pointers down, only changes at pointer index 0 pass. Moves always
                // carry index 0, so they pass too.
                return;
            }
        }
        
        // A cancel, with zero coordinates and no event attached.
        if (pointerIndex >= pointerCount) {

            /** Pointer index out of range, report a cancel. */
            VireJNI.eventTouchInput(MotionEvent.ACTION_CANCEL, pointerId, 0, 0, time, pointerCount, null);
        } else {
            
            /** Get the pointer's coordinates. */
            final float x = event.getX(pointerIndex);
            final float y = event.getY(pointerIndex);
            
            /** Interpret this event's action (mask the pointer index bits out). */
            int finalAction = action & MotionEvent.ACTION_MASK;
            // POINTER_DOWN (5) becomes DOWN (0), and POINTER_UP (6) becomes UP (1).
            if (finalAction == MotionEvent.ACTION_POINTER_DOWN || finalAction == MotionEvent.ACTION_POINTER_UP) {
                
                /** Make sub-dispatch action value valid (touch event constants are 0-4). */
                finalAction -= 0x5;
            }
            
            /** Deal with touch (move) events. */
            if (finalAction == MotionEvent.ACTION_MOVE) {
                
                /** read the pointer's state flag */
                Boolean isPressed;
                // Only pressed is guarded by LOCK; pendingEvents is read and written outside it.
                synchronized (LOCK) {
                    isPressed = pressed.get(pointerId);
                }
                // While a move is outstanding, later moves are parked. Only the newest move per
                // pointer is kept, and the older one is recycled.
                if (isPressed != null && isPressed) {
                    
                    /** Try to obtain any pending events. */
                    MotionEvent pevent = pendingEvents.get(pointerId);
                    if (pevent != null) {
                        
                        /** Replace the pending event, recycle the existing object. */
                        pevent.recycle();
                    }
                    
                    /** Queue this move event as the pointer's pending event. */
                    pendingEvents.put(pointerId, event);
                    
                    /** Do not dispatch this move event now. */
                    return;
                }

                /** Get this pointer's pending event. */
                MotionEvent pevent = pendingEvents.get(pointerId);
                // The equals check keeps a replay of the parked event from recycling the event it
                // is dispatching.
                if (pevent != null && !pevent.equals(event)) {
                    
                    /** Derefer and recycle the event. */
                    pendingEvents.delete(pointerId);
                    pevent.recycle();
                }
            }
            switch (finalAction) {
                case MotionEvent.ACTION_DOWN: {
                    // False means the pointer is tracked with no move outstanding; an absent key
                    // means it is untracked.
                    synchronized (LOCK) {
                        
                        /** Reset the pointer's state flag. */
                        pressed.put(pointerId, false);
                    }
                    
                    /** check if wallpaper tap events are enabled */
                    if (IconPackManager.WallpaperUtils.tapEnabled) {
                        
                        /** get the wallpaper manager */
                        WallpaperManager wpm = AppContext.getWallpaperManager();
                        
                        /** get the application context */
                        AppContext context = AppContext.getInstance();
                        
                        /** check if context is valid and has a wallpaper manager */
                        if (context != null && context.window != null && wpm != null) {
                            
                            /** get the window token */
                            IBinder token = context.window.getWindowToken();

                            /** send tap event to wallpaper manager */
                            wpm.sendWallpaperCommand(token, WallpaperManager.COMMAND_TAP, (int) x, (int) y,
                                                     0, null);
                        }
                    }
                } break;
                case MotionEvent.ACTION_UP: {

                    /** Get this pointer's pending event. */
                    final MotionEvent pevent = pendingEvents.get(pointerId);
                    // The parked move is replayed before the up is reported, so the last position
                    // comes before the release.
                    if (pevent != null) {
                        
                        /** Process pending touch event. */
                        handleTouch(pevent);
                        
                        /** Dereference event. */
                        pendingEvents.delete(pointerId);
                    }
                    
                    synchronized (LOCK) {
                        
                        /** Stop tracking the pointer. */
                        pressed.delete(pointerId);
                    }
                    finalAction = MotionEvent.ACTION_UP;
                } break;
                case MotionEvent.ACTION_MOVE: {
                    synchronized (LOCK) {
                        
                        /** Mark the pointer as having a move in progress. */
                        pressed.put(pointerId, true);
                    }
                    finalAction = MotionEvent.ACTION_MOVE;
                } break;
                case MotionEvent.ACTION_CANCEL: {
                    synchronized (LOCK) {
                        
                        /** Stop tracking the pointer. */
                        pressed.delete(pointerId);
                    }
                    
                    /** Try to obtain any pending events. */
                    final MotionEvent pevent = pendingEvents.get(pointerId);
                    if (pevent != null) {
                        
                        /** Dereference event. */
                        pendingEvents.delete(pointerId);
                        
                        /** Dispose of the pending event. */
                        pevent.recycle();
                    }
                    finalAction = MotionEvent.ACTION_CANCEL;
                } break;
                // Outside is reported to native code as a cancel first, then as outside.
                case MotionEvent.ACTION_OUTSIDE: {
                    synchronized (LOCK) {
                        
                        /** Stop tracking the pointer. */
                        pressed.delete(pointerId);
                    }
                    
                    /** Try to obtain any pending events. */
                    final MotionEvent pevent = pendingEvents.get(pointerId);
                    if (pevent != null) {
                        
                        /** Dereference event. */
                        pendingEvents.delete(pointerId);
                        
                        /** Dispose of the pending event. */
                        pevent.recycle();
                    }
                    finalAction = MotionEvent.ACTION_OUTSIDE;
                    
                    /** Also report the pointer as cancelled. */
                    VireJNI.eventTouchInput(MotionEvent.ACTION_CANCEL, pointerId, x, y, time, pointerCount, null);
                } break;
                // Any other action, such as hover or scroll, is dropped without dispatch.
                default: {
                    return;
                }
            }
            
            /** Try to obtain the current context. */
            AppContext context = AppContext.getInstance();
            // Every pointer's flag is reset before queuing, including the flag a move just set.
            if (context != null) {
                
                /** Notify the current context of the touch input. */
                context.touchDispatcher.clearPressed();
            }

            /** Queue the event data for later processing on the Vire thread. */
            VireJNI.eventTouchInput(finalAction, pointerId, x, y, time, pointerCount, event);
        }
    }
    
    /**
     * This method checks whether at least one pointer is tracked.<br/>
     * <br/>
     *
     * @return True if at least one pointer is tracked.
     */
    public static boolean hasPressedPointers() {
        // This counts tracked pointers, whatever their flag value.
        synchronized (LOCK) {
            
            /** Check whether at least one pointer is tracked. */
            return (pressed.size() != 0);
        }
    }
    
    /**
     * This method recycles a {@link MotionEvent} when a Vire thread touch event task has completed its lifetime.<br/>
     * <br/>
     *
     * @param event The motion event that will be recycled.
     */
    public static void recycle(MotionEvent event) {

        // Null is accepted, so a task without an event can call this unchecked.
        if (event != null) {

            /** Recycle the android event object. */
            event.recycle();
        }
    }
    
    /**
     * This method controls and translates action codes during touch event dispatching.<br/>
     * <br/>
     *
     * @param action The action code passed to clampAction().
     * @return The final action code to dispatch with the current touch event.
     */
    public static int clampAction(int action) {
        
        /** Switch statement for mapping action codes. */
        switch (action) {

            /** Keep default action codes. */
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_MOVE:
                return action;

            /** Map everything else into a cancel. */
            default:
                // Pointer-down and pointer-up codes also become a cancel here, so callers must
                // remap them first.
                return MotionEvent.ACTION_CANCEL;
        }
    }
}
