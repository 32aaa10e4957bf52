package app.engine;

import android.content.Intent;
import android.view.MenuItem;

import com.vire.launcher.VireLauncher;

/**
 * Sets up a click listener for the wallpaper menu item to bring up the wallpaper picker.
 */
public final class WallpaperMenuListener implements MenuItem.OnMenuItemClickListener {
	private VireLauncher launcher;
	
	public WallpaperMenuListener(VireLauncher vireLauncher) {
		launcher = vireLauncher;
	}
	
	@Override
	public final boolean onMenuItemClick(MenuItem mi) {
		// Request code 8 is what the result handler sees. True consumes the click.
		launcher.startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER), launcher.getString(com.vire.launcher.R.string.Select_Wallpaper)), 8);
		return true;
	}
}
