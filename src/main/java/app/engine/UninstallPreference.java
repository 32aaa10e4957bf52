/*
 * Non-persistent preference that shows a confirmation dialog when clicked. The message is a string
 * resource fetched reflectively, followed by the stored target name. YesClickListener handles the
 * yes button and NoOpClickListener the cancel button. Reflective failures are rethrown through an
 * unchecked helper, so onPreferenceClick declares no exceptions.
 */
package app.engine;

import android.app.AlertDialog;
import android.preference.Preference;

import com.vire.engine.VirePreferences;

/**
 * Simple preference component that asks for confirmation before uninstalling an application.
 */
public final class UninstallPreference extends Preference
        implements Preference.OnPreferenceClickListener {
    private VirePreferences preferences;
    private String label;
    VirePreferences settings;
    String title;
    
    public UninstallPreference(VirePreferences context, String targetName,
                               String targetLabel, VirePreferences preferences) {
        super(context);
        // preferences takes the context argument and settings the last parameter; label holds
        // targetName while title holds targetLabel.
        this.preferences = context;
        this.label = targetName;
        this.title = targetLabel;
        this.settings = preferences;
        setOnPreferenceClickListener(this);
        setPersistent(false);
        setEnabled(true);
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(preferences);
            String message;
            try {
                // The class comes from decodeLookupName, and getString(int) is invoked on the
                // preferences context with the uninstall_application id.
                message = (String) Class.forName(decodeLookupName(0, 0)).getMethod("getString", int.class)
                        .invoke(preferences, com.vire.launcher.R.string.uninstall_application);
            }
            catch(Throwable e) {
                throw e.getCause();
            }
            // For example, with label Notes the message is the resource text, a space, Notes and a
            // question mark.
            dialog.setMessage(message + " " + label + "?");
            dialog.setPositiveButton(android.R.string.yes, new YesClickListener(this));
            dialog.setNegativeButton(android.R.string.cancel, new NoOpClickListener(this));
            dialog.show();
            return true;
        }
        catch(Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    private static final byte[] encodedKey = {21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7, 14, -7, 27, 4};

    // Builds the class name used for the reflective lookup from the encoded table.
    private static String decodeLookupName(int offset, int index)
    {
        int value = offset + 97;
        byte[] source = encodedKey;
        int position = 0;
        byte[] result = new byte[23];
        if(source == null) {
            index++;
            value = 23 + 0 - 8;
        }
        while(true) {
            // Each step stores the running value, then adds the next table byte minus 8, starting
            // at index; after 23 bytes the String is built with high byte 0.
            result[position] = (byte)value;
            if(++position >= 23) {
                return new String(result, 0);
            }
            byte delta = source[index];
            index++;
            value = value + delta - 8;
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
