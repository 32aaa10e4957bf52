/*
 * Clears the default shared preferences except the keys in settings.profileKeys, which are written
 * back with their old values, then restarts the activity without transition animations.
 */
package app.engine;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

final class ResetPreferencesListener implements DialogInterface.OnClickListener {
    private ResetPreference settings;

    ResetPreferencesListener(ResetPreference object) {
        settings = object;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings.preferences);
        SharedPreferences.Editor editor = prefs.edit();

        Map<String, ?> values = prefs.getAll();

        editor.clear();
        for(String key : settings.profileKeys) {
            // Values are cast to String; a missing key is put as null, which SharedPreferences
            // treats as removal.
            editor.putString(key, (String) values.get(key));
        }
        // commit writes synchronously, so the restarted activity reads the reset values.
        editor.commit();
        settings.activity.finish();
        settings.activity.overridePendingTransition(0, 0);
        settings.activity.startActivity(settings.activity.getIntent());
        settings.activity.overridePendingTransition(0, 0);
    }
}
