/*
 * Turns battery broadcasts into engine events: the last level is kept in the shared
 * StringDecoder.batteryLevel, and a battery JSON message goes to core.system only when that level
 * changes.
 */
package app.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public final class BatteryReceiver extends BroadcastReceiver {
    private StringDecoder monitor;
    
    public BatteryReceiver(StringDecoder decoder) {
        super();
        monitor = decoder;
    }
    
    @Override
    public final void onReceive(Context context, Intent intent) {
        // A missing extra reads as 0, which counts as a real level.
        int level = intent.getIntExtra("level", 0);
        
        // StringDecoder.batteryLevel holds the last reported level, and -1 means no reading yet.
        // The first broadcast only records the level and posts nothing.
        if(StringDecoder.batteryLevel == -1) {
            StringDecoder.batteryLevel = level;
            return;
        }
        
        // Example: stored 58, broadcast 57, so the message carries type battery, enabled true and
        // state 57; a repeat of 57 posts nothing.
        if(StringDecoder.batteryLevel != level) {
            StringDecoder.batteryLevel = level;
            JSONObject json = new JSONObject();
            try {
                json.put("type", "battery");
                json.put("enabled", true);
                json.put("state", StringDecoder.batteryLevel);
            }
            catch(JSONException e) {
                e.printStackTrace();
            }
            EventBus.post("core.system", 6, json.toString());
        }
    }
}
