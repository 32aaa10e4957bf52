/*
 * Opens the system chooser for apps that handle ACTION_SET_WALLPAPER from the current AppContext,
 * using request code 8.
 */
package app.engine;

import android.content.Intent;

final class WallpaperChooserRunnable implements Runnable {
	private MenuHandler context;
	
	WallpaperChooserRunnable(MenuHandler handler) {
		context = handler;
	}
	@Override
	public final void run() {
		AppContext context = AppContext.getInstance();
	    context.startActivityForResult(Intent.createChooser(
	    	new Intent(Intent.ACTION_SET_WALLPAPER), context.getString(com.vire.launcher.R.string.Select_Wallpaper)), 8);
	}
}
