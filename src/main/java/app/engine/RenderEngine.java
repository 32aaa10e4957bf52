package app.engine;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The string sets the engine shows: applications (set 0), widgets (7) and shortcuts (8), each
 * loaded on its own LoaderThread and handed to the engine by its widget when the engine asks.
 */
public final class RenderEngine {
    /** The one the launcher's start made. */
    static RenderEngine instance = null;
    final ReentrantLock stateLock = new ReentrantLock();
    /** Per set: its strings have not reached the engine yet. */
    final boolean[] widgetPending = new boolean[9];
    final ReentrantLock lock = new ReentrantLock();
    final boolean[] loaded = new boolean[9];
    final boolean[] loading = new boolean[9];
    final boolean[] complete = new boolean[9];
    ApplicationsWidget applications;
    WidgetUpdater widgets;
    ShortcutsWidget shortcuts;
    /** The widgets register on their topics here, and leave them here once answered. */
    final EngineRenderer renderer;

    public RenderEngine(EngineRenderer renderer) {
        instance = this;
        this.renderer = renderer;
        for (int set : new int[] {0, 7, 8}) {
            loading[set] = true;
            widgetPending[set] = true;
            new LoaderThread(this, set).start();
        }
    }

    /** Tells the engine that the strings of the set now reached it. */
    static void runCommand(int set) {
        EventBus.post("renderer.command", set, "");
    }

    /**
     * Set 0: label, package, class and the icon pack's drawable ("" without one) of each
     * launchable activity; 7: label, package and class of each widget provider; 8: as 0, for
     * each shortcut activity. Any other set is empty. One loader at a time: the first to ask the
     * icon pack for a drawable loads it whole before another reads it.
     */
    static synchronized String[] loadStrings(int set) {
        PackageManager pm = AppContext.getInstance().getPackageManager();
        ArrayList<String> strings = new ArrayList<String>();
        if (set == 7) {
            for (AppWidgetProviderInfo info : AppWidgetManager.getInstance(AppContext.getInstance().getApplicationContext()).getInstalledProviders()) {
                strings.add(info.loadLabel(pm));
                strings.add(info.provider.getPackageName());
                strings.add(info.provider.getClassName());
            }
        } else if (set == 0 || set == 8) {
            Intent intent = set == 0 ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    : new Intent(Intent.ACTION_CREATE_SHORTCUT);
            for (ResolveInfo resolve : pm.queryIntentActivities(intent, 0)) {
                ActivityInfo info = resolve.activityInfo;
                String drawable;
                try {
                    drawable = IconPackManager.getInstance().getDrawableFor(info.packageName + "/" + info.name);
                } catch (Throwable t) {
                    throw new RuntimeException(t);
                }
                strings.add(resolve.loadLabel(pm).toString());
                strings.add(info.packageName);
                strings.add(info.name);
                strings.add(drawable == null ? "" : drawable);
            }
        }
        return strings.toArray(new String[0]);
    }
}
