/*
 * Dialog button handler that reads the file_path extra from the stored intent and passes that file
 * to ProfileManager.removeProfileDirectory, whatever the which argument is.
 */
package app.engine;

import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;

public final class DeleteFileListener implements DialogInterface.OnClickListener {
    private ProfileManager browser;
    private Intent intent;
    
    public DeleteFileListener(ProfileManager browser, Intent copy) {
        this.browser = browser;
        this.intent = copy;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        File file = new File(intent.getStringExtra("file_path"));
        ProfileManager.removeProfileDirectory(browser, file);
    }
}
