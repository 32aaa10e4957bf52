/*
 * Menu click handler that posts an empty message of kind 20 to core.screen_manager, whichever item
 * was clicked.
 */
package app.engine;

import android.view.MenuItem;

import com.vire.launcher.VireLauncher;

/**
 * Menu item listener that notifies the screen manager.
 */
public final class LauncherMenuListener implements MenuItem.OnMenuItemClickListener {
    private VireLauncher activity;
    
    public LauncherMenuListener(VireLauncher activity) {
        this.activity = activity;
    }
    
    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        EventBus.post("core.screen_manager", 20, "");
        // Returning true marks the click as consumed.
        return true;
    }
}
