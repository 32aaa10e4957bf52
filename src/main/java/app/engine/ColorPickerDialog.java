package app.engine;

import android.app.Dialog;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A plain colour picker: one bar each for alpha, red, green and blue (0..255). Each change sets
 * color and hands it to the listener.
 */
class ColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {
	/** Takes each colour picked. */
	interface BusListener {
		void setColor(int color);
	}
	
	BusListener listener;
	int color;
	/** Alpha, red, green and blue. */
	final SeekBar[] bars = new SeekBar[4];
	
	ColorPickerDialog(AppContext context, int color) {
		super(context);
		this.color = color;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		int[] channels = { Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color) };
		for (int i = 0; i < bars.length; i++) {
			bars[i] = new SeekBar(context);
			bars[i].setMax(255);
			bars[i].setProgress(channels[i]);
			bars[i].setOnSeekBarChangeListener(this);
			layout.addView(bars[i]);
		}
		setContentView(layout);
	}
	
	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		color = Color.argb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress(), bars[3].getProgress());
		listener.setColor(color);
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar bar) { }
	
	@Override
	public void onStopTrackingTouch(SeekBar bar) { }
}
