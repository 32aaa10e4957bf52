package app.engine;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Asks the system to uninstall the package named by the preference's title.
 */
final class YesClickListener implements DialogInterface.OnClickListener {
    private UninstallPreference preference;

    YesClickListener(UninstallPreference uninstall) {
        preference = uninstall;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        preference.settings.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + preference.title)));
    }
}
