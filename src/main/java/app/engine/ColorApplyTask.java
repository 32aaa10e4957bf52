package app.engine;

/**
 * Shows the colour picker for the engine's request, at the requested colour, as the ThemeColor's
 * host; the picked colour reaches the listener.
 */
final class ColorApplyTask implements Runnable {
	final ThemeColor.ThemeListener picker;
	private AppContext context;
	private int color;
	
	ColorApplyTask(ThemeColor.ThemeListener listener, AppContext context, int color) {
		picker = listener;
		this.context = context;
		this.color = color;
	}
	
	@Override
	public final void run() {
		picker.theme.host = new ColorPickerDismissDialog(this, context, color);
		picker.theme.host.listener = picker;
		picker.theme.host.show();
	}
}
