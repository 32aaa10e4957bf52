/*
 * Dialog button handler whose click adds nothing to the dialog's own dismissal.
 */
package app.engine;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    private ResetPreference settings;

    DismissClickListener(ResetPreference resetPref) {
        settings = resetPref;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {}
}
