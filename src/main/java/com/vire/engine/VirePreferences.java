/*
 * Builds its preference screen in code from the "settings_key" extra. "main" gives backup, two
 * resets and an uninstall entry; "weather" gives a location finder, then one entry per stored
 * location whose click goes to ClearClickListener with that location's key. Any other key, or
 * none, leaves the screen empty.
 */
package com.vire.engine;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import app.engine.BackupPreference;
import app.engine.ClearClickListener;
import app.engine.LocationPickerDialog;
import app.engine.ResetPreference;
import app.engine.UninstallPreference;
import app.engine.WeatherState;

import com.vire.launcher.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings screen, opened by the engine with the page's key ("settings_key"): "main" backs
 * up, resets or uninstalls the launcher; "weather" lists the stored weather locations, each
 * removable, and finds new ones by name.
 */
public class VirePreferences extends PreferenceActivity {

    /** The weather page's state. */
    public WeatherState state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        String key = getIntent().getStringExtra("settings_key");
        if ("main".equals(key)) {
            addEntry(screen, new BackupPreference(this, 0, this), getString(R.string.backup_settings));
            addEntry(screen, new ResetPreference(this, 0, this), getString(R.string.reset_all_settings));
            addEntry(screen, new ResetPreference(this, 1, this), getString(R.string.reset_settings));
            String label = getString(R.string.app_name);
            addEntry(screen, new UninstallPreference(this, label, getPackageName(), this),
                    getString(R.string.uninstall_application) + " " + label);
        } else if ("weather".equals(key)) {
            // Made only for the weather page; on the main page state stays null.
            state = new WeatherState(this);
            addEntry(screen, new LocationPickerDialog(this), getString(R.string.find_location));
            try {
                JSONArray locations = new JSONArray(
                        getPreferenceManager().getSharedPreferences().getString("WEATHER_LOCATIONS", "[]"));
                // A bad entry ends the loop but keeps the rows already added: with
                // [{"name":"A","key":"a"},{"name":"B"}] only A is listed, since reading B's "key"
                // throws.
                for (int i = 0; i < locations.length(); i++) {
                    JSONObject location = locations.getJSONObject(i);
                    Preference entry = new Preference(this);
                    entry.setOnPreferenceClickListener(new ClearClickListener(state, location.getString("key")));
                    addEntry(screen, entry, location.getString("name"));
                }
            } catch (JSONException e) {
                // Stored data that cannot be read lists no locations.
            }
        }
        setPreferenceScreen(screen);
    }

    private static void addEntry(PreferenceScreen screen, Preference entry, String title) {
        entry.setTitle(title);
        // Entries write nothing to the preferences; they serve only as titled, clickable rows.
        entry.setPersistent(false);
        screen.addPreference(entry);
    }
}
