/*
 * When a stored weather location's entry is clicked, asks whether to remove that location; yes
 * runs WeatherLocationRemover, and cancel runs NoOpClickListener.
 */
package app.engine;

import android.app.AlertDialog;
import android.preference.Preference;

/**
 * A stored location's entry: asks to remove the location, WeatherLocationRemover on yes.
 */
public final class ClearClickListener implements Preference.OnPreferenceClickListener {
	WeatherState state;
	private String key;
	
	public ClearClickListener(WeatherState page, String locationKey) {
		state = page;
		key = locationKey;
	}
	
	@Override
	public final boolean onPreferenceClick(Preference entry) {
		// The key is put into the shared WeatherState before the dialog opens, so the remover,
		// which reaches the state through this listener, acts on this entry's location.
		state.key = key;
		AlertDialog.Builder dialog = new AlertDialog.Builder(state.activity);
		dialog.setTitle(entry.getTitle());
		dialog.setMessage(com.vire.launcher.R.string.remove_location);
		dialog.setPositiveButton(android.R.string.yes, new WeatherLocationRemover(this));
		dialog.setNegativeButton(android.R.string.cancel, new NoOpClickListener(entry));
		dialog.show();
		// true marks the click as handled.
		return true;
	}
}
