/*
 * Opens the VirePreferences screen for a settings page the engine asks for. The page's key,
 * instance id and values are passed as the intent extras "settings_key", "instance_id" and
 * "values".
 */
package app.engine;

import android.content.Intent;

import com.vire.engine.VirePreferences;

/**
 * Opens the settings screen for the engine's settings page, with its key, instance and values.
 */
final class OpenSettingsTask implements Runnable {
    private MenuHandler owner;
    private String settingsKey;
    private String instanceId;
    private String values;

    OpenSettingsTask(MenuHandler handler, String settingsKey, String instanceId, String values) {
        owner = handler;
        this.settingsKey = settingsKey;
        this.instanceId = instanceId;
        this.values = values;
    }

    @Override
    public final void run() {
        // Uses whichever activity getInstance returns at run time rather than the handler's, so
        // one must have been created first.
        AppContext context = AppContext.getInstance();
        Intent intent = new Intent(context, VirePreferences.class);
        intent.putExtra("settings_key", settingsKey);
        intent.putExtra("instance_id", instanceId);
        intent.putExtra("values", values);
        context.startActivity(intent);
    }
}
