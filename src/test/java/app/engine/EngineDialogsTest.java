/*
 * Sends the engine's dialog requests through Launch and works the dialogs that open through
 * Robolectric's shadows. It checks what each dialog shows and the one reply it posts, with its
 * request id, when it is confirmed, cancelled or closed. A request with no "id" opens no dialog at
 * all, for the input dialog and the colour picker alike.
 */
package app.engine;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The engine's requests for a line of text and for a colour, and the replies they get. */
@RunWith(RobolectricTestRunner.class)
public class EngineDialogsTest {

    @Test
    public void inputDialogRepliesWithTheTextOrAsCancelled() throws Exception {
        AppContext launcher = Launch.start();
        // Without an "id" the request opens no dialog.
        Launch.send("vire.input_dialog", "{\"title\":\"Name\"}");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Launch.send("vire.input_dialog", "{\"id\":\"r1\",\"title\":\"Name\",\"default_text\":\"abc\"}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Name", shadowOf(dialog).getTitle().toString());
        EditText field = (EditText) shadowOf(dialog).getView();
        // The default text "abc" opens fully selected, from 0 to 3, so typing replaces it.
        assertEquals(0, field.getSelectionStart());
        assertEquals(3, field.getSelectionEnd());
        assertFalse(field.getTransformationMethod() instanceof PasswordTransformationMethod);
        // Lets work posted in the next 200 ms run before the checks on focus and the soft
        // keyboard.
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        assertTrue(field.hasFocus());
        assertTrue(shadowOf((InputMethodManager) launcher.getSystemService(Context.INPUT_METHOD_SERVICE))
                .isSoftInputVisible());

        // Typing replaces the selected text; a chunk with other characters is refused whole.
        field.getText().replace(0, 3, "Ann 2");
        field.getText().append("x!");
        // A space and a digit pass, so "Ann 2" is kept as typed.
        assertEquals("Ann 2", field.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the reply reach the engine before Launch.posted reads it.
        Launch.idle();
        List<String> replies = Launch.posted("vire.input_dialog_response");
        assertEquals(1, replies.size());
        JSONObject ok = new JSONObject(replies.get(0));
        assertEquals("r1", ok.getString("id"));
        assertEquals("Ann 2", ok.getString("text"));

        // "password": true hides the typed characters.
        Launch.send("vire.input_dialog", "{\"id\":\"r2\",\"password\":true}");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        field = (EditText) shadowOf(dialog).getView();
        assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Launch.idle();
        replies = Launch.posted("vire.input_dialog_response");
        assertEquals(2, replies.size());
        JSONObject cancel = new JSONObject(replies.get(1));
        assertEquals("r2", cancel.getString("id"));
        // Cancelling posts a reply with the request's id and "cancelled": true.
        assertTrue(cancel.getBoolean("cancelled"));
    }

    @Test
    public void colorPickerShowsTheColourAndRepliesWithThePickedOne() throws Exception {
        Launch.start();
        // -16776961 is the signed int 0xff0000ff, opaque blue, as the check on picker.color shows.
        Launch.send("vire.color_picker_dialog", "{\"default_color\":-16776961}");
        assertNull(ShadowDialog.getLatestDialog());

        Launch.send("vire.color_picker_dialog", "{\"id\":\"c1\",\"default_color\":-16776961}");
        ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        assertEquals(0xff0000ff, picker.color);
        // With opaque blue, bar 3 starts at 255 and bar 1 at 0.
        assertEquals(255, picker.bars[3].getProgress());
        assertEquals(0, picker.bars[1].getProgress());

        // The user moves the red and alpha bars, then closes the picker with back.
        picker.bars[1].setProgress(255);
        // Bar 1 at 255 sets red to full and bar 0 at 51 sets alpha to 51/255.
        picker.bars[0].setProgress(51);
        // Back closes the picker and still replies with the colour picked.
        picker.onBackPressed();
        Launch.idle();
        assertFalse(picker.isShowing());
        List<String> replies = Launch.posted("vire.color_picker_dialog_response");
        assertEquals(1, replies.size());
        JSONObject reply = new JSONObject(replies.get(0));
        assertEquals("c1", reply.getString("id"));
        // Each channel is sent as its bar value over 255: alpha 51/255 = 0.2, red 255/255 = 1.0,
        // green 0, and blue stays at 1.0.
        assertEquals(0.2, reply.getDouble("a"), 1e-9);
        assertEquals(1.0, reply.getDouble("r"), 1e-9);
        assertEquals(0.0, reply.getDouble("g"), 1e-9);
        assertEquals(1.0, reply.getDouble("b"), 1e-9);
    }
}
