package app.engine;

import android.app.AlertDialog;
import android.preference.Preference;

import com.vire.engine.VirePreferences;

/**
 * This class implements the backup preference button.<br/>
 * <br/>
 *
 * @category settings
 * @package app.engine
 */
public final class BackupPreference extends Preference implements Preference.OnPreferenceClickListener {
    
    private static final byte DEC_TAB[] = new byte[] { 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7, 14, -7, 27, 4 };

    /** Holds the activity context. */
    private VirePreferences preferences;

    /** Selects the action performed on click. */
    private int mode;

    /** The activity. */
    private VirePreferences activity;
    
    /**
     * Instantiates a new backup preference.
     *
     * @param context the context
     * @param mode the mode
     * @param activity the activity
     */
    public BackupPreference(VirePreferences context, int mode, VirePreferences activity) {

        super(context);
        this.preferences = context;
        this.mode = mode;
        this.activity = activity;
        setOnPreferenceClickListener(this);
        // The button stores no value of its own in shared preferences.
        setPersistent(false);
        setEnabled(true);
    }
    
    /* (non-Javadoc)
     * @see android.preference.Preference.OnPreferenceClickListener#onPreferenceClick(android.preference.Preference)
     */
    @Override
    public final boolean onPreferenceClick(Preference preference) {
        try {
            // Mode 0 asks for confirmation first, and mode 1 runs the backup at once. Any other
            // mode does nothing.
            if (mode == 0) {
                
                /** create & setup the confirmation dialog */
                AlertDialog.Builder builder = new AlertDialog.Builder(preferences);
                CharSequence message = null;
                try {
                    // getString is looked up by name on the class decoded here and called on the
                    // activity with the resource id.
                    message = (CharSequence) Class.forName(decodeString(0, 0))
                            .getMethod("getString", int.class)
                            .invoke(preferences, com.vire.launcher.R.string.backup_settings);
                } catch (Throwable e) {
                    // This unwraps the reflective wrapper so the real exception from getString
                    // propagates.
                    throw e.getCause();
                }
                builder.setMessage(message);
                
                /** add positive button */
                builder.setPositiveButton(android.R.string.yes, new BackupConfirmListener(this));
                
                /** add negative button */
                builder.setNegativeButton(android.R.string.cancel, new NoOpClickListener(this));
                
                /** show the dialog */
                builder.show();
            } else if (mode == 1) {
                
                /** run the backup steps */
                ProfileManager.prepareBackup();
                // This runs after prepareBackup, and the two steps keep this order before the
                // activity closes.
                ProfileManager.writeBackup();
                
                /** close the activity */
                activity.finish();
            }
            // Returning true marks the click as handled, also for unknown modes.
            return true;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * offset must be 0, because 22 table bytes are read starting from it.
     */
    private static String decodeString(int offset, int shift) {
        byte table[] = DEC_TAB;
        int n = 0;
        int dec = shift + 97;
        byte[] signature = new byte[23];
        if (table == null) {
            offset++;
            dec = 23 + 0 - 8;
        }
        while (true) {
            signature[n] = (byte) dec;
            if (++n >= 23) {
                return new String(signature, 0);
            }
            byte b = table[offset];
            offset++;
            dec = dec + b - 8;
        }
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because T is erased, the cast lets a checked exception pass undeclared. This method
        // never returns normally.
        throw (T) thrown;
    }
}
