/*
 * A runnable that calls finish on the AppContext it was built with whenever it is run.
 */
package app.engine;

final class FinishRunnable implements Runnable {
	private RenderThread host;
	private AppContext appContext;
	
	FinishRunnable(RenderThread thread, AppContext context) {
		host = thread;
		appContext = context;
	}
	
	@Override
	public final void run() {
	    appContext.finish();
	}
}
