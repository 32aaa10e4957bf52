/*
 * Builds and shows a text-entry dialog from a JSON request. The id, title, default text, button
 * labels and password flag are parsed first. An EditText with the alphanumeric filter is then
 * wired to OK and Cancel listeners, which each receive the request id and the field. Because it
 * creates views and shows a dialog, it has to run on the UI thread.
 */
package app.engine;

import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

final class InputDialogTask implements Runnable {
    final ActivityHost host;
    private String json;

    InputDialogTask(ActivityHost host, String json) {
        this.host = host;
        this.json = json;
    }

    @Override
    public final void run() {
        String requestId;
        String title;
        String text;
        String positiveButton;
        String negativeButton;
        Boolean passwordInput;
        try {
            JSONObject data = new JSONObject(json);
            // Only id is required; a missing id or malformed JSON throws JSONException, and the
            // method returns without showing anything.
            requestId = data.getString("id");
            title = data.optString("title", "");
            text = data.optString("default_text", "");
            positiveButton = data.optString("pos_label", "OK");
            negativeButton = data.optString("neg_label", "Cancel");
            passwordInput = data.optBoolean("password", false);
        }
        catch(JSONException e) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(host.activity);
        builder.setTitle(title);
        final EditText inputField = new EditText(host.activity);

        inputField.setInputType(passwordInput ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT);
        inputField.setText(text, TextView.BufferType.EDITABLE);
        inputField.setFilters(new android.text.InputFilter[] { new AlphanumericInputFilter(this) });
        // Selecting the default text lets the first keystroke replace it.
        inputField.selectAll();
        builder.setView(inputField);

        builder.setPositiveButton(positiveButton, new OkClickListener(this, requestId, inputField));

        builder.setNegativeButton(negativeButton, new CancelClickListener(this, requestId, inputField));

        // The 200 ms delay lets the dialog attach the field before FocusRunnable runs against it.
        inputField.postDelayed(new FocusRunnable(this, inputField), 200);

        builder.show();
    }
}
