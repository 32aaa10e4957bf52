/*
 * A thread that runs the weather service's location reload off the caller's thread.
 */
package app.engine;

final class RefreshThread extends Thread {
	private WeatherService owner;
	
	RefreshThread(WeatherService service) {
		owner = service;
	}
	
	@Override
	public final void run() {
		owner.reloadLocations();
	}
}
