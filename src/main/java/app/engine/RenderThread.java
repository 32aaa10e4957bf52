/*
 * Frame loop for the engine's windows. Each pass waits for a permit on frameSemaphore, adopts a
 * newly set window and reports dirty ViewRenderer textures to the engine. It then draws through
 * the window's renderer and swaps buffers. signal and setWindow add permits from other threads;
 * signal never raises the count above one, so several requests between frames yield one frame.
 * When the loop ends or throws, the window is detached, and a FinishRunnable is posted to the UI
 * thread if the activity is alive.
 */
package app.engine;

import com.vire.engine.VireJNI;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

public final class RenderThread extends Thread {
   private VireWindow window = null;
   private volatile VireWindow pendingWindow = null;
   public volatile boolean running = true;
   public Thread thread = null;
   private boolean drawn = true;
   public final Semaphore frameSemaphore;
   private final WatchdogThread watchdog;

   public RenderThread(VireWindow window, WatchdogThread watchdog) {
      this.pendingWindow = window;
      // One initial permit makes the first pass draw without waiting for a request.
      this.frameSemaphore = new Semaphore(1);
      this.watchdog = null;
      this.drawn = true;
   }

   public final void run() {
      try {
         this.thread = Thread.currentThread();

         while(this.running) {
            TouchEventDispatcher.clearPressed();

            // No frame was requested within 8 seconds: collect garbage, then keep waiting.
            if (!this.frameSemaphore.tryAcquire(8L, TimeUnit.SECONDS)) {
               // After the timeout, garbage is collected only once a frame has been drawn and no
               // pointer is pressed; the loop then blocks until a request arrives.
               if (!this.isIdle() && !TouchEventDispatcher.hasPressedPointers() && !this.drawn) {
                  System.gc();
               }

               this.frameSemaphore.acquire();
            }

            if (this.window != null) {
               // The old window is detached before the new one is taken; a null pending window
               // leaves window null and skips drawing.
               if (!this.window.equals(this.getPendingWindow())) {
                  this.window.detach();
                  this.window = this.getPendingWindow();
               }
            } else {
               this.window = this.getPendingWindow();
            }

            if (this.window != null && this.window.isSurfaceValid()) {
               if (AppContext.isActive()) {
                  ViewRenderer vr = ViewRenderer.getInstance();
                  // The walk holds renderLock, the lock ViewRenderer.destroy takes before
                  // destroying textures.
                  vr.renderLock.lock();
                  boolean updated = false;
                  int size = ViewRenderer.textures.size();
                  for(int i=0; i < size; i++) {
                     ScreenTexture tex = ViewRenderer.textures.valueAt(i);
                     if (tex.dirty) {
                        tex.dirty = false;
                        updated = true;
                     }

                     // updated is reset after each notify, so each dirty texture gets its own
                     // textureUpdated call.
                     if (updated) {
                        updated = false;
                        VireJNI.textureUpdated(tex.textureId);
                     }
                  }

                  // Caps frameDone at one permit, so a waiter sees at most one pending frame
                  // however many frames pass.
                  if (vr.frameDone.availablePermits() <= 0) {
                     vr.frameDone.release();
                  }

                  vr.renderLock.unlock();
               }

               if (this.window.gl != null) {
                  // A blank window is cleared to transparent black instead of being drawn.
                  if (!this.window.blank) {
                     this.window.renderer.onDrawFrame(this.window.gl);
                  } else {
                     this.window.gl.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
                     this.window.gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
                  }
               }

               this.drawn = false;
               if (this.window.gl != null) {
                  this.window.swapBuffers();
               }
               this.window.lock.unlock();
            }
         }
      } catch (Exception e) {
         CrashReporter.report('D' << 8 | 'D');
      } finally {
         if (this.window != null) {
            this.window.detach();
            // Unlock failures, such as the lock not being held after an exception, are ignored so
            // the finish can still be posted.
            try {
               this.window.lock.unlock();
            } catch (Exception e) {
            }
         }

         AppContext ctx = AppContext.getInstance();
         if (ctx != null && ctx.alive) {
            ctx.runOnUiThread(new FinishRunnable(this, ctx));
         }
      }
   }

   public final synchronized boolean isIdle() {
      return this.frameSemaphore.availablePermits() > 0;
   }

   public final synchronized void signal() {
      // The check and the release run under this object's monitor, which isIdle and setWindow
      // share.
      if (this.frameSemaphore.availablePermits() <= 0) {
         this.frameSemaphore.release();
      }
   }

   public final synchronized void setWindow(VireWindow window) {
      this.pendingWindow = window;
      // Releases without the check, so a window change wakes the loop even when a frame is already
      // queued.
      this.frameSemaphore.release();
   }

   private synchronized VireWindow getPendingWindow() {
      return this.pendingWindow;
   }
}
