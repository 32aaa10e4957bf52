package app.engine;

import com.vire.engine.VirePreferences;

/**
 * What the weather page's parts share: the page, its weather service, and the key of the location
 * asked about for removal.
 */
public final class WeatherState {
	final VirePreferences activity;
	final WeatherService weather;
	/** The location the removal dialog asks about. */
	String key;
	/** A saved location's weather is fetched anew. */
	final boolean refresh = true;
	
	public WeatherState(VirePreferences page) {
		activity = page;
		weather = new WeatherService(page);
	}
}
