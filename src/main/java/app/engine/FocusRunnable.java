/*
 * Gives the input dialog's text field focus and asks the input method to show the keyboard for it,
 * using the activity reached through the task's host.
 */
package app.engine;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/** Focuses the input dialog's field and shows the keyboard for it. */
final class FocusRunnable implements Runnable {
    private InputDialogTask task;
    private EditText inputField;

    FocusRunnable(InputDialogTask task, EditText inputField) {
        this.task = task;
        this.inputField = inputField;
    }

    @Override
    public final void run() {
        // Focus comes first because showSoftInput acts on the view that is being typed into;
        // SHOW_IMPLICIT asks for the keyboard without forcing it.
        inputField.requestFocus();
        ((InputMethodManager) task.host.activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);
    }
}
