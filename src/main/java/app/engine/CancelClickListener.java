/*
 * Answers the engine's text-input request when Cancel is pressed. It posts a JSON object with the
 * request's id and "cancelled": true on "vire.input_dialog_response", the same topic
 * OkClickListener uses.
 */
package app.engine;

import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

/** The input dialog's Cancel: replies to the request with its id, as cancelled. */
final class CancelClickListener implements DialogInterface.OnClickListener {
    private InputDialogTask task;
    private String requestId;
    private EditText inputField;

    CancelClickListener(InputDialogTask task, String requestId, EditText inputField) {
        this.task = task;
        this.requestId = requestId;
        this.inputField = inputField;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        JSONObject j = new JSONObject();
        // If put throws, the error is printed and the partly filled object is still posted.
        try {
            j.put("id", requestId);
            j.put("cancelled", true);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        // The reply goes back to the engine through VireJNI.postEvent.
        EventBus.post("vire.input_dialog_response", 42, j.toString());
    }
}
