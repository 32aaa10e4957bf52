/*
 * Bridges the surface renderer to the native engine behind VireJNI. All engine work runs inside
 * onDrawFrame on the render thread. The first successful draw flattens the option map and calls
 * the native init. A pending restart re-inits the engine and registers the callbacks again. Every
 * other draw commits staged EventBus callbacks and renders. Other threads only stage work through
 * requestRender, requestRestart, setRenderFlags and the callback methods, and the next onDrawFrame
 * applies it.
 */
package app.engine;

import android.opengl.GLSurfaceView;

import com.vire.engine.VireJNI;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class EngineRenderer implements GLSurfaceView.Renderer {
   /**
    * Static, so a restart requested through the static requestRestart reaches whichever instance
    * draws next; the constructor and the restart branch clear it.
    */
   private static boolean restartPending = false;
   private String logTag = "VireRenderer";
   public RenderThread renderThread = null;
   private boolean initialized = false;
   /**
    * Written by onSurfaceChanged and reused so init and restart can size the engine to the current
    * surface before starting it.
    */
   private volatile int width = 0;
   private volatile int height = 0;
   private int renderFlags = 0;
   private int renderMode = 1;
   /**
    * Callbacks the EventBus currently holds, one per topic; callbackLock guards this map together
    * with pendingCallbacks.
    */
   private final HashMap<String, EngineCore> activeCallbacks = new HashMap<>();
   /**
    * Filled by addCallback from any thread and moved into activeCallbacks by commitCallbacks on
    * the render thread.
    */
   private final HashMap<String, EngineCore> pendingCallbacks = new HashMap<>();
   private final ReentrantLock callbackLock = new ReentrantLock();
   private volatile boolean callbacksDirty = false;
   public ViewRenderer textureHost = null;
   private Map<String, String> initOptions;

   public EngineRenderer(Map<String, String> initOptions) {
      this.initOptions = initOptions;
      this.initialized = false;
      this.renderThread = null;
      restartPending = false;
      this.width = 0;
      this.height = 0;
      this.renderFlags = 0;
   }

   public void onSurfaceCreated(GL10 gl, EGLConfig config) {
   }

   public void onSurfaceChanged(GL10 gl, int width, int height) {
      this.width = width;
      this.height = height;
      VireJNI.resize(width, height);
      this.requestRender();
   }

   public void onDrawFrame(GL10 gl) {
      AppContext ctx = AppContext.getInstance();
      // A null context counts as screen on; otherwise a false result from setState(0) skips all
      // engine work and the frame is cleared to opaque black.
      boolean screenOn = ctx == null || ctx.setState(0);
      if (screenOn) {
         if (!this.initialized) {
            int s = 0;
            String[] values = null;
            if (this.initOptions != null) {
               // Flattened as key, value, key, value, ...
               values = new String[this.initOptions.size() << 1];

               String k;
               for(Iterator<String> iter = this.initOptions.keySet().iterator();
                   iter.hasNext(); values[s - 1] = this.initOptions.get(k)) {
                  k = iter.next();
                  values[s] = k;
                  s += 2;
               }
            }

            VireJNI.resize(this.width, this.height);
            // A failed init finishes the activity and leaves initialized false, so a later draw
            // calls init again.
            if (!VireJNI.init(values)) {
               if (ctx != null) {
                  ctx.finish();
               }
            } else {
               this.initialized = true;
               this.requestRender();
               WatchdogThread.timeout = WatchdogThread.SHORT_TIMEOUT;
            }
         }

         if (restartPending) {
            restartPending = false;
            VireJNI.resize(this.width, this.height);
            // The long watchdog timeout covers the native restart; it drops back to SHORT_TIMEOUT
            // once the callbacks are registered again.
            WatchdogThread.timeout = WatchdogThread.LONG_TIMEOUT;
            VireJNI.restartEngine(null);
            this.requestRender();
            // The enable task is posted only while bit 0 of renderFlags is clear, and the pending
            // flag stops it from being posted again until that flag is cleared.
            if ((this.renderFlags & 1) == 0 && ScreenMonitor.instance != null) {
               ScreenMonitor inst = ScreenMonitor.instance;
               if (inst.active && !inst.pending) {
                  inst.pending = true;
                  inst.handler.post(inst.enableTask);
               }
            }
            this.commitCallbacks();
            VireJNI.render();
            // The restarted engine needs every active callback registered again.
            this.callbackLock.lock();
            Iterator<String> iter = this.activeCallbacks.keySet().iterator();
            while(iter.hasNext()) {
               String topic = iter.next();
               EventBus.unregister(topic, this.activeCallbacks.get(topic));
               EventBus.register(topic, this.activeCallbacks.get(topic));
            }
            this.callbackLock.unlock();
            WatchdogThread.timeout = WatchdogThread.SHORT_TIMEOUT;
            // Returning here keeps the commit and render below from running a second time in this
            // frame.
            return;
         }

         if ((this.renderFlags & 1) == 0 && ScreenMonitor.instance != null) {
            ScreenMonitor inst = ScreenMonitor.instance;
            if (inst.active && !inst.pending) {
               inst.pending = true;
               inst.handler.post(inst.enableTask);
            }
         }
         this.commitCallbacks();
         VireJNI.render();
      } else {
         gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
         gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
      }
   }

   /**
    * With no RenderThread attached yet, the request is dropped.
    */
   public void requestRender() {
      if (this.renderThread != null) {
         this.renderThread.signal();
      }
   }

   /**
    * True while a frame signal waits unconsumed in the thread's semaphore; false when no thread is
    * attached.
    */
   public boolean isRenderReady() {
      return this.renderThread != null ? this.renderThread.isIdle() : false;
   }

   /**
    * Only sets flags; the restart itself runs on the render thread during the next onDrawFrame.
    */
   public static void requestRestart(AppContext ctx) {
      if (ctx != null) {
         ctx.setState(1);
      }
      restartPending = true;
   }

   public void setRenderFlags(int flags, int size) {
      if (this.renderFlags != flags) {
         this.requestRender();
      }

      this.renderFlags = flags;
      // With bit 0 set and a size of -1, the monitor's disable task is posted, the counterpart of
      // the enable task posted from onDrawFrame.
      if ((this.renderFlags & 1) == 1 && ScreenMonitor.instance != null && size == -1) {
         ScreenMonitor monitor = ScreenMonitor.instance;
         monitor.handler.post(monitor.disableTask);
      }
   }

   /**
    * A second add for the same topic before the next commit replaces the staged callback.
    */
   public final void addCallback(String topic, EngineCore callback) {
      this.callbackLock.lock();
      this.pendingCallbacks.put(topic, callback);
      this.callbacksDirty = true;
      this.callbackLock.unlock();
      this.requestRender();
   }

   public final void removeCallback(String topic, EngineCore callback) {
      // The active entry is dropped only when EventBus reports that it held the callback.
      if (EventBus.unregister(topic, callback)) {
         this.callbackLock.lock();
         this.activeCallbacks.remove(topic);
         this.callbackLock.unlock();
      }
   }

   private void commitCallbacks() {
      // The volatile flag lets a frame skip the lock when nothing is staged. It is cleared under
      // the lock, and addCallback also sets it under the lock, so a concurrent add is not lost.
      if (this.callbacksDirty) {
         this.callbackLock.lock();
         this.callbacksDirty = false;
         Iterator<String> iter = this.pendingCallbacks.keySet().iterator();

         while(iter.hasNext()) {
            String k = iter.next();
            EventBus.register(k, this.pendingCallbacks.get(k));
            this.activeCallbacks.put(k, this.pendingCallbacks.get(k));
         }

         this.pendingCallbacks.clear();
         this.callbackLock.unlock();
      }
   }
}
