package app.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The weather locations kept in the preferences (WEATHER_LOCATIONS, a JSON array of
 * {"name","key"}), handed to the engine.
 */
final class WeatherService {
	final SharedPreferences prefs;
	/** Set once started. */
	Context context;
	
	WeatherService(Context context) {
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/** Keeps the chosen location's key, and whether its weather is fetched anew. */
	final void saveLocation(String key, boolean refresh) {
		prefs.edit().putString("WEATHER_LOCATION", key).putBoolean("WEATHER_REFRESH", refresh).commit();
	}
	
	/** Hands the stored locations to the engine. */
	final void reloadLocations() {
		EventBus.post("vire.locations_changed", 42,
				"{\"locations\":" + prefs.getString("WEATHER_LOCATIONS", "[]") + "}");
	}
}
