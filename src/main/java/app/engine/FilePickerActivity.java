/*
 * Lets the user pick a file. The folder from the "file_path" extra is listed, showing only its
 * subfolders and the files whose names end with one of the "accepted_file_extensions". Tapping a
 * folder lists that folder instead. Tapping a file ends the activity with RESULT_OK and the file's
 * path as "file_path". A long press on a file asks whether to delete it through
 * DeleteFileListener, and the folder is listed again when that dialog closes.
 */
package app.engine;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the folders and the files with an accepted extension ("accepted_file_extensions") of the
 * folder given in "file_path". A folder opens, a file is returned as "file_path" with RESULT_OK,
 * and a long press on a file asks to delete it.
 */
public final class FilePickerActivity extends ListActivity
        implements AdapterView.OnItemLongClickListener, DialogInterface.OnDismissListener {
    private File directory;
    private ArrayList<String> extensions;
    private final ArrayList<File> files = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        extensions = getIntent().getStringArrayListExtra("accepted_file_extensions");
        getListView().setOnItemLongClickListener(this);
        // new File throws NullPointerException if the intent has no "file_path" extra.
        open(new File(getIntent().getStringExtra("file_path")));
    }

    /** Lists the folder's folders and accepted files. */
    void open(File dir) {
        directory = dir;
        // files and the adapter's names are filled in the same order, so a list position indexes
        // files directly.
        files.clear();
        ArrayList<String> names = new ArrayList<String>();
        File[] list = dir.listFiles();
        // listFiles returns null when dir is not a readable folder; the list is then shown empty.
        if (list != null) {
            // Files compare by path, so folders and files are mixed in one alphabetical order.
            Arrays.sort(list);
            for (File file : list) {
                if (file.isDirectory()) {
                    files.add(file);
                    names.add(file.getName() + "/");
                } else {
                    // The first matching extension adds the file and stops the loop, so "a.zip"
                    // with extensions ".zip" and "zip" is listed once. Matching is case-sensitive,
                    // so "A.ZIP" would not match ".zip".
                    for (String extension : extensions) {
                        if (file.getName().endsWith(extension)) {
                            files.add(file);
                            names.add(file.getName());
                            break;
                        }
                    }
                }
            }
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        File file = files.get(position);
        if (file.isDirectory()) {
            open(file);
        } else {
            // The path goes back in the same extra name the picker was started with.
            setResult(RESULT_OK, new Intent().putExtra("file_path", file.getPath()));
            finish();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        File file = files.get(position);
        // Returning false leaves a long press on a folder unhandled, and no dialog is shown.
        if (file.isDirectory())
            return false;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(file.getName())
                .setMessage(com.vire.launcher.R.string.delete_file)
                .setPositiveButton(android.R.string.yes, new DeleteFileListener(ProfileManager.getInstance(),
                        new Intent().putExtra("file_path", file.getPath())))
                .setNegativeButton(android.R.string.no, null)
                .create();
        // The folder is re-read after either button, so a deleted file disappears from the list.
        dialog.setOnDismissListener(this);
        dialog.show();
        return true;
    }

    /** The list shows the folder as it is after the dialog. */
    @Override
    public void onDismiss(DialogInterface dialog) {
        open(directory);
    }
}
