package app.engine;

import android.content.DialogInterface;

import com.vire.engine.VirePreferences;

/**
 * This class implements the confirmation of a backup: it runs the backup as mode 1 does.<br/>
 * <br/>
 *
 * @category event.listener
 * @package app.engine
 */
final class BackupConfirmListener implements DialogInterface.OnClickListener {

    /** The preference that asked. */
    private BackupPreference preference;

    /**
     * Instantiates a new backup confirm listener.
     *
     * @param preference the preference
     */
    BackupConfirmListener(BackupPreference preference) {

        this.preference = preference;
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {

        VirePreferences activity = (VirePreferences) preference.getContext();
        new BackupPreference(activity, 1, activity).onPreferenceClick(preference);
    }
}
