/*
 * A lazily built singleton that lets Android Canvas drawing land in engine textures. Its
 * constructor starts a max-priority WorkerThread and queues EglInitTask. That task makes an ES 2
 * pbuffer context, shared with VireWindow's context, current and looks up hidden GLES20Canvas
 * hooks by reflection; the constructor then waits up to 500 ms on initDone for ReleaseTask. The
 * static textures array is shared with RenderThread and TextureDeleteTask, and renderLock guards
 * walks over it. destroy stops the worker, destroys every texture and drops the instance.
 */
package app.engine;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.util.SparseArray;

import com.vire.engine.VireJNI;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public final class ViewRenderer {
   static String LOG_TAG = "VireViewRenderer";
   private static ReentrantLock instanceLock = new ReentrantLock();
   private static ViewRenderer instance = null;
   final WorkerThread worker;
   /**
    * Keyed by texture id; TextureDeleteTask removes entries by textureId.
    */
   static volatile SparseArray<ScreenTexture> textures = new SparseArray<>();
   /**
    * Set only at the end of EglInitTask, after the context is current and every reflected member
    * has been found.
    */
   boolean ready = false;
   private Class<?> canvasClass = null;
   Constructor<?> canvasConstructor = null;
   Method onPreDrawMethod = null;
   Method onPostDrawMethod = null;
   Method setViewportMethod = null;
   private EGL10 egl;
   private EGLDisplay display;
   private EGLConfig config;
   private EGLContext eglContext;
   private EGLSurface surface;
   private int depthSize;
   private int redSize;
   private int greenSize;
   private int blueSize;
   private int alphaSize;
   private int stencilSize;
   /**
    * Used as the attribute key in contextAttribs, so the context is requested with client version
    * 2.
    */
   private static int eglContextClientVersion = EGL14.EGL_CONTEXT_CLIENT_VERSION;
   private final int[] configAttribs;
   private final int[] contextAttribs;
   /**
    * A 32x32 pbuffer gives the context a surface to be current on; drawing goes to textures bound
    * through bindToTarget.
    */
   int[] surfaceAttribs;
   // Guards walks over the texture list.
   final ReentrantLock renderLock;
   /**
    * Released by TextureResizeTask and TextureUploadTask once their GL work is done.
    */
   final Semaphore resizeDone;
   // Note: semaphore is used as condition variable.
   final Semaphore initDone;
   /**
    * Released by RenderThread after each texture walk, never past one permit.
    */
   final Semaphore frameDone;

   static void visitTextures() {
      int size = textures.size();
      for(int i=0; i < size; i++) {
         textures.valueAt(i);
      }
   }

   /**
    * Needs the pbuffer context current on the calling thread. Reflection and null failures are
    * printed and swallowed, so callers get no failure signal; the default framebuffer is bound
    * again in every case.
    */
   static void drawCanvas(ViewRenderer renderer, int width, int height, int textureId, Object canvasObject, ViewPainter painter) {
      Canvas canvas = (Canvas)canvasObject;
      try {
         VireJNI.bindToTarget(textureId);
         renderer.setViewportMethod.invoke(canvas, width, height);
         // The null is wrapped in an array so invoke passes one null Rect argument; a bare null
         // would be taken as the whole argument array.
         renderer.onPreDrawMethod.invoke(canvas, new Object[]{null});
         GLES20.glScissor(0, 0, width, height);
         // Scissor and viewport match the texture, so the clear and the painter cover exactly its
         // area.
         GLES20.glViewport(0, 0, width, height);
         GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
         GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
         painter.draw(canvas);
         // Reads and discards a pending GL error before onPostDraw.
         GLES20.glGetError();
         renderer.onPostDrawMethod.invoke(canvas);
         // glFinish makes the drawing complete before the texture is used from the shared engine
         // context.
         GLES20.glFinish();
      } catch (IllegalArgumentException e) {
         e.printStackTrace();
      } catch (IllegalAccessException e) {
         e.printStackTrace();
      } catch (InvocationTargetException e) {
         e.printStackTrace();
      } catch (NullPointerException e) {
         e.printStackTrace();
      } finally {
         GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
      }
   }

   private ViewRenderer(boolean createSurface) {
      this.configAttribs = new int[]{EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE};
      this.contextAttribs = new int[]{eglContextClientVersion, 2, EGL10.EGL_NONE};
      this.surfaceAttribs = new int[]{EGL10.EGL_WIDTH, 32, EGL10.EGL_HEIGHT, 32, EGL10.EGL_NONE};
      this.renderLock = new ReentrantLock();
      this.resizeDone = new Semaphore(0);
      this.initDone = new Semaphore(0);
      this.frameDone = new Semaphore(0);
      if (!VireWindow.isSupported()) {
         this.worker = null;
      } else {
         this.worker = new WorkerThread(5);
         this.worker.setPriority(Thread.MAX_PRIORITY);
         this.worker.start();
         this.worker.enqueue(this.new EglInitTask(false));
         // Stale permits are drained so that only ReleaseTask's release ends the wait below.
         this.initDone.drainPermits();
         this.worker.enqueue(new ReleaseTask(this));

         try {
            // The result is ignored: after 500 ms the constructor returns even if EGL setup is
            // still running, and ready stays false until that setup completes.
            this.initDone.tryAcquire(500, TimeUnit.MILLISECONDS);
         } catch (InterruptedException e) {
         }
      }
   }

   public static void recycleTexture(ScreenTexture texture) {
      if (texture != null) {
         texture.destroy();
      }
   }

   public static ViewRenderer getInstance() {
      // The lock keeps two callers from both building the instance; the first call can block up to
      // 500 ms in the constructor.
      instanceLock.lock();
      if (instance == null) {
         instance = new ViewRenderer(false);
      }
      instanceLock.unlock(); return instance;
   }

   public static void destroy() {
      if (instance != null) {
         if (instance.worker != null) {
            // Clearing running and releasing workAvailable wakes the worker so it can see the
            // stop.
            instance.worker.running = false;
            instance.worker.workAvailable.release();
         }

         instance.renderLock.lock();
         int size = textures.size();
         for(int i=0; i < size; i++) {
            ScreenTexture tex = textures.valueAt(i);
            if (tex != null) {
               tex.destroy();
            }
         }
         instance.renderLock.unlock();

         // The next getInstance builds a fresh renderer, worker and EGL context.
         instance = null;
      }
   }

   /**
    * Runs on the worker thread, so eglMakeCurrent binds the pbuffer context to that thread.
    */
   final class EglInitTask implements Runnable {
      private ViewRenderer owner;
      private boolean use565;

      EglInitTask(boolean bool) {
         this.owner = ViewRenderer.this;
         this.use565 = false;
      }

      public final void run() {
         this.owner.egl = (EGL10)EGLContext.getEGL();
         this.owner.display = this.owner.egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
         this.owner.egl.eglInitialize(this.owner.display, null);
         if (this.use565) {
            this.owner.redSize = 5;
            this.owner.greenSize = 6;
            this.owner.blueSize = 5;
            this.owner.alphaSize = 0;
            this.owner.depthSize = 16;
            this.owner.stencilSize = 0;
         } else {
            this.owner.redSize = 8;
            this.owner.greenSize = 8;
            this.owner.blueSize = 8;
            this.owner.alphaSize = 8;
            this.owner.depthSize = 24;
            this.owner.stencilSize = 8;
         }

         int[] numConfig = new int[1];
         // The first call only counts the matching configs; the second fills an array of that
         // size.
         this.owner.egl.eglChooseConfig(this.owner.display, this.owner.configAttribs, null, 0, numConfig);
         EGLConfig[] configs = new EGLConfig[numConfig[0]];
         this.owner.egl.eglChooseConfig(this.owner.display, this.owner.configAttribs, configs, numConfig[0], numConfig);
         // Keep the config closest to the wanted sizes; alpha weighs tenfold, configs without depth are ruled out.
         int bestScore = Integer.MAX_VALUE;
         int[] out = new int[1];
         for(EGLConfig candidate : configs) {
            // With the 8/8/8/8/24/8 targets, a candidate with 8/8/8/0/16/0 scores 0+0+0+80+8+8 =
            // 96 and beats 5/6/5/0/16/0 at 3+2+3+80+8+8 = 104; ties keep the earlier config.
            int candidateScore = 0;
            this.owner.egl.eglGetConfigAttrib(this.owner.display, candidate, EGL10.EGL_RED_SIZE, out);
            candidateScore += Math.abs(this.owner.redSize - out[0]);
            this.owner.egl.eglGetConfigAttrib(this.owner.display, candidate, EGL10.EGL_GREEN_SIZE, out);
            candidateScore += Math.abs(this.owner.greenSize - out[0]);
            this.owner.egl.eglGetConfigAttrib(this.owner.display, candidate, EGL10.EGL_BLUE_SIZE, out);
            candidateScore += Math.abs(this.owner.blueSize - out[0]);
            this.owner.egl.eglGetConfigAttrib(this.owner.display, candidate, EGL10.EGL_ALPHA_SIZE, out);
            candidateScore += Math.abs(this.owner.alphaSize - out[0]) * 10;
            this.owner.egl.eglGetConfigAttrib(this.owner.display, candidate, EGL10.EGL_DEPTH_SIZE, out);
            candidateScore += Math.abs(this.owner.depthSize - out[0]);
            // A depthless config's score is reset to 1000000 before the stencil term is added, so
            // it wins only when no config has depth.
            if (out[0] == 0) {
               candidateScore = 1000000;
            }

            this.owner.egl.eglGetConfigAttrib(this.owner.display, candidate, EGL10.EGL_STENCIL_SIZE, out);
            candidateScore += Math.abs(this.owner.stencilSize - out[0]);
            if (candidateScore < bestScore) {
               bestScore = candidateScore;
               this.owner.config = candidate;
            }
         }

         // Passing VireWindow's context as the share context lets both contexts use the same
         // texture objects.
         this.owner.eglContext = this.owner.egl.eglCreateContext(this.owner.display, this.owner.config, VireWindow.getSharedContext(), this.owner.contextAttribs);
         this.owner.surface = this.owner.egl.eglCreatePbufferSurface(this.owner.display, this.owner.config, this.owner.surfaceAttribs);
         if (this.owner.surface != null && this.owner.surface != EGL10.EGL_NO_SURFACE) {
            // A failure here, or in surface creation, throws on the worker thread and leaves ready
            // false.
            if (!this.owner.egl.eglMakeCurrent(this.owner.display, this.owner.surface, this.owner.surface, this.owner.eglContext)) {
               throw new RuntimeException("Unable to make EGL current");
            } else {
               try {
                  // Any lookup failure is printed and swallowed, leaving ready false and some
                  // reflected members null.
                  this.owner.canvasClass = Class.forName("android.view.GLES20Canvas");
                  if (this.owner.canvasClass != null) {
                     this.owner.canvasConstructor = this.owner.canvasClass.getDeclaredConstructor(Boolean.TYPE);
                  }

                  if (this.owner.canvasConstructor != null) {
                     this.owner.canvasConstructor.setAccessible(true);
                  }

                  if (this.owner.canvasClass != null) {
                     this.owner.onPreDrawMethod = this.owner.canvasClass.getDeclaredMethod("onPreDraw", Rect.class);
                     this.owner.onPostDrawMethod = this.owner.canvasClass.getDeclaredMethod("onPostDraw");
                     this.owner.onPreDrawMethod.setAccessible(true);
                     this.owner.onPostDrawMethod.setAccessible(true);
                     this.owner.setViewportMethod = this.owner.canvasClass.getDeclaredMethod("setViewport", Integer.TYPE, Integer.TYPE);
                  }

                  this.owner.ready = true;
               } catch (IllegalArgumentException e) {
                  e.printStackTrace();
               } catch (ClassNotFoundException e) {
                  e.printStackTrace();
               } catch (NoSuchMethodException e) {
                  e.printStackTrace();
               }

            }
         } else {
            throw new RuntimeException("Unable to create EGL surface");
         }
      }
   }
}
