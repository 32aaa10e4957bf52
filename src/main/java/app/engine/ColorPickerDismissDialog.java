package app.engine;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the dismissal of a color picker dialog by dispatching the
 * picked color as an event.
 */
final class ColorPickerDismissDialog extends ColorPickerDialog {
	private ColorApplyTask owner;
	
	ColorPickerDismissDialog(ColorApplyTask task, AppContext context, int color) {
		super(context, color);
		owner = task;
	}
	
	@Override
	public final void dismiss() {
		// Craft the data object for the event.
		JSONObject j = new JSONObject();
		// A JSON failure is only logged. The event is still posted with whatever fields were set,
		// and the dialog is then dismissed.
		try {
			// Channels are scaled to 0..1, e.g. 0x80 gives 128 / 255 ≈ 0.502. The unsigned shift
			// keeps alpha non-negative.
			int color = owner.picker.theme.host.color;
			double fc = 255.0;
			j.put("a", (color >>> 24) / fc);
			j.put("r", ((color >> 16) & 0xff) / fc);
			j.put("g", ((color >> 8) & 0xff) / fc);
			j.put("b", (color & 0xff) / fc);
			j.put("id", owner.picker.themeId);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Pass the event on to be handled. 
		EventBus.post("vire.color_picker_dialog_response", 42, j.toString());
		super.dismiss();
	}
}
