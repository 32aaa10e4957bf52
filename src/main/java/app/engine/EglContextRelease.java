/*
 * Stores the EGL context current on the calling thread in AppContext, then releases the engine
 * window's context semaphore.
 */
package app.engine;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

final class EglContextRelease implements Runnable {
	@Override
	public final void run() {
		AppContext.eglContext = ((EGL10)EGLContext.getEGL()).eglGetCurrentContext();
		// The release comes after the store, so a thread that acquires this permit sees eglContext
		// already set.
		AppContext.engineWindow.contextSemaphore.release();
	}
}
