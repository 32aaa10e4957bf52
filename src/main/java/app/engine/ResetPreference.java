package app.engine;

import android.app.AlertDialog;
import android.preference.Preference;

import com.vire.engine.VirePreferences;

/**
 * This class implements the reset preference button.<br/>
 * <br/>
 * 
 * @category settings
 * @package app.engine
 */
public final class ResetPreference extends Preference implements Preference.OnPreferenceClickListener {

    /** The decode table. */
    private static final byte DEC_TAB[] = new byte[] { 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7, 14, -7, 27, 4 };

    /**
     * Profile related preference keys.
     */
    final String[] profileKeys = new String[] { "PROFILE_NAMES", "PROFILE_CURRENT", "PRESET_PROFILES" };

    /** Holds the activity context. */
    VirePreferences preferences;

    /** Selects which reset is offered on click. */
    private int mode;

    /** The activity. */
    VirePreferences activity;

    /**
     * Instantiates a new reset preference.<br/>
     * <br/>
     *
     * @param context the context
     * @param mode the mode
     * @param activity the activity
     */
    public ResetPreference(VirePreferences context, int mode, VirePreferences activity) {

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
            // Mode 0 confirms a reset of all settings, and mode 1 a plain settings reset. Each
            // mode has its own confirm and cancel listeners, and any other mode shows nothing.
            if (mode == 0) {

                /** create & setup the confirmation dialog */
                AlertDialog.Builder builder = new AlertDialog.Builder(preferences);
                CharSequence msg = null;
                try {
                    // getString is looked up by name on the decoded class and invoked on the
                    // activity with the resource id.
                    msg = (CharSequence) Class.forName(decodeString(0, 0)).getMethod("getString", int.class)
                            .invoke(preferences, com.vire.launcher.R.string.reset_all_settings);
                } catch (Throwable e) {
                    // This unwraps the reflective wrapper so the real exception from getString
                    // propagates.
                    throw e.getCause();
                }
                builder.setMessage(msg);

                /** add positive button */
                builder.setPositiveButton(android.R.string.yes, new ResetPreferencesListener(this));

                /** add negative button */
                builder.setNegativeButton(android.R.string.cancel, new DismissClickListener(this));

                /** show the dialog */
                builder.show();
            } else if (mode == 1) {

                /** create & setup the confirmation dialog */
                AlertDialog.Builder builder = new AlertDialog.Builder(preferences);
                CharSequence msg = null;
                try {
                    msg = (CharSequence) Class.forName(decodeString(0, 0)).getMethod("getString", int.class)
                            .invoke(preferences, com.vire.launcher.R.string.reset_settings);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                builder.setMessage(msg);

                /** add positive button */
                builder.setPositiveButton(android.R.string.yes, new ResetConfirmListener(this));

                /** add negative button */
                builder.setNegativeButton(android.R.string.cancel, new DismissClickListener(this));

                /** show the dialog */
                builder.show();
            }
            // Returning true marks the click as handled, also for unknown modes.
            return true;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * offset must be 0, because the loop reads 22 table bytes starting from it.
     */
    private static String decodeString(int shift, int offset) {
        int n = 0;
        int dec = shift + 97;
        byte table[] = DEC_TAB;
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
