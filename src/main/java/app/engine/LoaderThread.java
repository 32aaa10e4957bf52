/*
 * Loads one string set by index at minimum priority and rebuilds the matching object on the
 * RenderEngine. It then re-registers that object as a renderer callback and marks the index done
 * under the engine lock. Index 0 builds applications, 7 builds widgets and 8 builds shortcuts; any
 * other index only updates the flags.
 */
package app.engine;

final class LoaderThread extends Thread {
	private RenderEngine host;
	private int index;
	
	LoaderThread(RenderEngine engine, int i) {
		host = engine;
		this.setPriority(Thread.MIN_PRIORITY);
		index = i;
	}
	
	@Override
	public final void run() {
		String[] strings = RenderEngine.loadStrings(index);
		switch(index) {
			case 0:
				// The old instance's callback is removed first, so the renderer holds only the
				// replacement under this name.
				if(host.applications != null) {
					host.renderer.removeCallback("renderer.update_applications", host.applications);
				}
				// Four strings per application, so 12 strings give a count of 3.
				host.applications = new ApplicationsWidget(host, strings.length / 4, strings, index);
				host.renderer.addCallback("renderer.update_applications", host.applications);
			break;
			case 7:
				if(host.widgets != null) {
					host.renderer.removeCallback("renderer.update_widgets", host.widgets);
				}
				// Widgets use three strings per entry, so 9 strings give 3.
				host.widgets = new WidgetUpdater(host, strings.length / 3, strings, index);
				host.renderer.addCallback("renderer.update_widgets", host.widgets);
			break;
			case 8:
				if(host.shortcuts != null) {
					host.renderer.removeCallback("renderer.update_shortcuts", host.shortcuts);
				}
				host.shortcuts = new ShortcutsWidget(host, strings.length / 4, strings, index);
				host.renderer.addCallback("renderer.update_shortcuts", host.shortcuts);
			break;
		}
		
		// All three flags change inside one lock hold, so a reader taking the same lock sees them
		// updated together.
		host.lock.lock();
		host.loaded[index] = true;
		host.loading[index] = false;
		host.complete[index] = true;
		host.lock.unlock();
	}
}
