/*
 * Covers backup and restore: the file picker that openFilePicker starts, and writing a backup and
 * restoring it through the launcher's activity result. It also covers rejecting a file that is not
 * a backup, failing when the cipher provider is missing, and deleting a file by long press. The
 * picker is built from the intent the launcher recorded, and its result intent is handed back to
 * the launcher with receiveResult, as the system would.
 */
package app.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import com.vire.engine.VireJNI;
import com.vire.launcher.VireLauncher;

import java.io.File;
import java.io.FileWriter;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RestoreBackupTest {
    /** The folder openFilePicker opens and the backup is written to. */
    private static File folder() {
        return new File(Environment.getExternalStorageDirectory(), "Virelabs/launcher");
    }

    /**
     * Creates missing folders and writes text that is not a backup, so any file made here fails a
     * restore.
     */
    private static File file(File dir, String name) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        new FileWriter(file).append("not a backup").close();
        return file;
    }

    /** The picker openFilePicker starts, as the launcher starts it. */
    private static ShadowActivity.IntentForResult openPicker(VireLauncher launcher) {
        ProfileManager.openFilePicker();
        return shadowOf(launcher).getNextStartedActivityForResult();
    }

    private static FilePickerActivity picker(ShadowActivity.IntentForResult started) {
        // Built from the recorded intent, so the picker opens where openFilePicker pointed it.
        return Robolectric.buildActivity(FilePickerActivity.class, started.intent).setup().get();
    }

    /**
     * Folders appear with a trailing slash, such as old/.
     */
    private static List<Object> items(FilePickerActivity picker) {
        ListAdapter adapter = picker.getListAdapter();
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); ++i) items.add(adapter.getItem(i));
        return items;
    }

    @Test
    public void pickerListsOpensAndReturns() throws Exception {
        file(folder(), "a.vbf");
        file(folder(), "notes.txt");
        File inner = file(new File(folder(), "old"), "b.vbf");
        ShadowActivity.IntentForResult started = openPicker(Launch.start());
        // 128 is the request code the launcher's result handling gets back.
        assertEquals(128, started.requestCode);
        FilePickerActivity picker = picker(started);
        // Only .vbf files and folders are listed; notes.txt is left out.
        assertEquals(List.of("a.vbf", "old/"), items(picker));

        // Clicking position 1, the old/ folder, opens it and lists its contents instead.
        picker.getListView().performItemClick(null, 1, 0);
        assertEquals(List.of("b.vbf"), items(picker));
        picker.getListView().performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The chosen file comes back in file_path as its full path.
        assertEquals(inner.getPath(), shadowOf(picker).getResultIntent().getStringExtra("file_path"));
    }

    @Test
    public void restoresBackup() throws Throwable {
        VireLauncher launcher = Launch.start();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(launcher);
        ProfileManager.getInstance().initProfileNames("Home@Night");
        prefs.edit().putInt("__engine_config__grid", 4).commit();
        // prepareBackup runs before writeBackup; the backup holds grid 4 and the Home@Night
        // profile.
        ProfileManager.prepareBackup();
        ProfileManager.writeBackup();
        // The later change to 6 shows that the restore puts 4 back; clearing the calls leaves only
        // the restore's engine calls to check.
        prefs.edit().putInt("__engine_config__grid", 6).commit();
        VireJNI.calls.clear();

        ShadowActivity.IntentForResult started = openPicker(launcher);
        FilePickerActivity picker = picker(started);
        // Position 0 is the backup just written, the only file in the folder.
        picker.getListView().performItemClick(null, 0, 0);
        shadowOf(launcher).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        assertEquals(4, prefs.getInt("__engine_config__grid", 0));
        // The first config change after restoring is the restored profile's theme.
        assertArrayEquals(new Object[]{"theme", "Night"}, VireJNI.calls("eventConfigurationChange").get(0));
        assertEquals("Home@Night", new JSONObject(Launch.posted("vire.apply_profile").get(0)).getString("name"));
    }

    @Test
    public void nonBackupShowsCorruptedFile() throws Exception {
        VireLauncher launcher = Launch.start();
        ProfileManager.getInstance().initProfileNames("Home@Night");
        // A saved-state file for the Home profile, which must still exist after the failed
        // restore.
        File state = file(new File(launcher.getApplicationInfo().dataDir, "app_saved_state"), "Home.lua");
        File bad = file(folder(), "bad.vbf");
        // The result intent is built by hand and points at a file whose text is not a backup.
        shadowOf(launcher).receiveResult(openPicker(launcher).intent, Activity.RESULT_OK,
                new Intent().putExtra("file_path", bad.getPath()));
        assertTrue(ShadowToast.showedToast("The file is not a valid backup"));
        // nothing is restored: the data stays, and no profile is applied
        assertTrue(state.exists());
        assertEquals(0, Launch.posted("vire.apply_profile").size());
    }

    @Test
    public void backupWithoutItsCipherWritesNoFile() throws Throwable {
        Launch.start();
        Provider bc = Security.getProvider("BC");
        // Security provider positions are 1-based, so indexOf + 1 is where BC goes back.
        int at = Arrays.asList(Security.getProviders()).indexOf(bc) + 1;
        Security.removeProvider("BC");
        try {
            assertThrows(GeneralSecurityException.class, ProfileManager::writeBackup);
        } finally {
            // Put back in finally so later tests still find the BC provider.
            Security.insertProviderAt(bc, at);
        }
        // The folder exists but holds no file.
        assertArrayEquals(new String[0], folder().list());
    }

    @Test
    public void longPressDeletes() throws Exception {
        File doomed = file(folder(), "a.vbf");
        FilePickerActivity picker = picker(openPicker(Launch.start()));
        // A long press on position 0 asks for confirmation in an alert dialog, and its positive
        // button confirms.
        picker.getListView().getOnItemLongClickListener().onItemLongClick(picker.getListView(), null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the work queued by the confirmation run before the checks.
        Launch.idle();
        assertFalse(doomed.exists());
        // The picker's list is refreshed without the deleted file.
        assertEquals(List.of(), items(picker));
    }
}
