/*
 * Answers the engine's text-input request when OK is pressed. It posts a JSON object with the
 * request's id and the field's text on "vire.input_dialog_response".
 */
package app.engine;

import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

/** The input dialog's OK: replies to the request with its id and the typed text. */
final class OkClickListener implements DialogInterface.OnClickListener {
    private InputDialogTask task;
    private String requestId;
    private EditText inputField;

    OkClickListener(InputDialogTask task, String requestId, EditText inputField) {
        this.task = task;
        this.requestId = requestId;
        this.inputField = inputField;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        JSONObject j = new JSONObject();
        try {
            j.put("id", requestId);
            // The text is read when OK is clicked, so the engine gets whatever is in the field at
            // that moment, including an empty string.
            j.put("text", inputField.getText().toString());
        }
        catch (JSONException e) {
            // If put fails, the error is printed and the partly filled object is still posted.
            e.printStackTrace();
        }
        EventBus.post("vire.input_dialog_response", 42, j.toString());
    }
}
