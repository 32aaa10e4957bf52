package com.vire.launcher;

import android.content.Intent;
import android.view.Menu;

import app.engine.AppContext;
import app.engine.IconPackManager;
import app.engine.LauncherMenuListener;
import app.engine.WallpaperMenuListener;
import app.engine.WidgetUpdater;

import com.vire.engine.VireJNI;

/**
 * The home-screen launcher: the engine's host, with the options menu and the wallpaper chooser's
 * result.
 */
public final class VireLauncher extends AppContext {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(WidgetUpdater.options_menu, menu);
        menu.findItem(R.id.screen_manager).setOnMenuItemClickListener(new LauncherMenuListener(this));
        menu.findItem(R.id.wallpaper).setOnMenuItemClickListener(new WallpaperMenuListener(this));
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 8: the wallpaper chooser closed; a live wallpaper takes the taps, and a changed one
        // reaches the engine.
        if (requestCode == 8) {
            IconPackManager.WallpaperUtils.tapEnabled = getWallpaperManager().getWallpaperInfo() != null;
            if (IconPackManager.WallpaperUtils.applyWallpaperSetting())
                VireJNI.wallPaperUpdated();
        }
    }
}
