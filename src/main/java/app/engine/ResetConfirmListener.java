package app.engine;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Resets the engine settings: the keys under the engine's config prefixes go, the profiles and
 * OS-specific keys stay; the engine reloads and the screen closes.
 */
final class ResetConfirmListener implements DialogInterface.OnClickListener {
    private ResetPreference settings;

    ResetConfirmListener(ResetPreference object) {
        settings = object;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings.preferences);
        SharedPreferences.Editor editor = prefs.edit();
        // "__engine_config" starts both __engine_config__ and __engine_config_restart__.
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("__engine_config"))
                editor.remove(key);
        }
        editor.commit();
        AppContext.getInstance().reloadEngine();
        settings.activity.finish();
    }
}
