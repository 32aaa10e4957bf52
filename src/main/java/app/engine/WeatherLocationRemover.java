/*
 * Removes every saved weather location whose key matches the holder's state and writes the
 * filtered array back under WEATHER_LOCATIONS. It then posts a locations-changed event naming the
 * removed key.
 */
package app.engine;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WeatherLocationRemover implements DialogInterface.OnClickListener {
	private ClearClickListener holder;
	
	WeatherLocationRemover(ClearClickListener listener) {
		holder = listener;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		WeatherService owner = holder.state.weather;
		String locKey = holder.state.key;
		
		// Remove saved json location data from preferences.
		String locations = owner.prefs.getString(
	    		"WEATHER_LOCATIONS", "");
	    
	    // With no saved locations nothing is written or posted, but the activity is still
	    // finished.
	    if(locations.length() > 0) {
	    	JSONObject event = new JSONObject();
	    	
		    try {
		    	// Any JSONException, such as an entry without a "key" field, skips the save, so
		    	// the stored list stays unchanged.
		    	JSONArray locationArray = new JSONArray(locations);
		    	JSONArray updatedArray = new JSONArray();
		    	for(int i = 0; i < locationArray.length(); i++) {
		    		JSONObject location = locationArray.getJSONObject(i);
		    		
		    		// Copy all of the entries except for the record we're removing.
		    		if(!(location.getString("key").equals(locKey))) {
		    			updatedArray.put(location);
		    		}
		    	}
		    	
		    	locations = updatedArray.toString();
				SharedPreferences.Editor edit = owner.prefs.edit();
				edit.putString("WEATHER_LOCATIONS",
					locations);
				edit.commit();
				
				// This is set only after the commit; if parsing fails, the event below is posted
				// as an empty object.
				event.put("remove", locKey);
		    }
		    catch (JSONException e) {
		    	
		    }
		    
		    EventBus.post("vire.locations_changed", 42, event.toString());
	    }
	    
	    // Close the owning activity.
	    holder.state.activity.finish();
	}
}
