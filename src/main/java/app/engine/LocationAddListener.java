package app.engine;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements an event listener for adding a new location.<br/>
 * <br/>
 *
 * @category event.listener
 * @package app.engine
 */
final class LocationAddListener implements DialogInterface.OnClickListener {
    
    /** The picker. */
    private LocationPickerDialog picker;
    
    /**
     * Instantiates a new location add listener.
     *
     * @param picker the picker
     */
    LocationAddListener(LocationPickerDialog picker) {
        
        this.picker = picker;
    }
    
    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        
        /** get the name & key */
        String name = picker.locations[which].name;
        // which is the index of the chosen row and must be within picker.locations.
        String key = picker.locations[which].key;
        
        /** get the weather service */
        WeatherService service = picker.host.state.weather;
        
        /** store the location unless it is already stored */
        addLocation: {
            
            /** declare json array for existing location data */
            JSONArray existing = null;
            
            /** check if locations preference exists */
            if (service.prefs.contains("WEATHER_LOCATIONS")) {
                
                /** get current location data */
                String data = service.prefs.getString("WEATHER_LOCATIONS", "");
                // A stored list that was written before is read back and checked so the same key
                // is never stored twice.
                try {
                    
                    /** create a new JSON array from current location data */
                    existing = new JSONArray(data);
                    
                    /** check if a location with the same key exists */
                    for (int i = 0; i < existing.length(); i++) {
                        
                        /** extract location key */
                        JSONObject item = existing.getJSONObject(i);
                        // getString throws if an item has no "key" entry, and that case also lands
                        // in the catch below.
                        String cmp = item.getString("key");
                        
                        /** location already stored, skip adding it */
                        if (cmp.equals(key)) {
                            // A duplicate key skips storing and posting the event, but the
                            // location is still saved, refreshed and the activity finished.
                            break addLocation;
                        }
                    }
                } catch (JSONException e) {
                    // Stored data that cannot be parsed is discarded, so the saved list is
                    // rewritten with only the new location.
                    existing = new JSONArray();
                }
            } else {
                
                /** create new JSON array for location data */
                existing = new JSONArray();
            }
            
            /** create item & event objects */
            JSONObject item = new JSONObject();
            JSONObject event = new JSONObject();
            try {
                
                /** place name & key into item json object */
                item.put("name", name);
                item.put("key", key);
                
                /** add item object to location array */
                existing.put(item);
                
                /** add key to event object for add event */
                event.put("add", key);
            } catch (JSONException e) {
                // If building the JSON fails, nothing is written and no event is posted.
                break addLocation;
            }
            
            /** turn array into json string */
            String output = existing.toString();
            
            /** update location settings */
            SharedPreferences.Editor editor = service.prefs.edit();
            editor.putString("WEATHER_LOCATIONS", output);
            // commit writes synchronously, so the stored list is in place before the change event
            // is posted.
            editor.commit();
            
            /** post location update event */
            EventBus.post("vire.locations_changed", 42, event.toString());
        }
        
        /** save location */
        service.saveLocation(key, picker.host.state.refresh);
        
        /** check if weather service is started */
        // A refresh runs only once the service has a context; otherwise only the saved location
        // changes.
        if (service.context != null) {
            
            /** create new thread to refresh weather data */
            new RefreshThread(service).start();
        }
        
        /** finish activity */
        picker.host.state.activity.finish();
    }
}
