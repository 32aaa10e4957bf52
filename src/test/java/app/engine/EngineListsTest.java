/*
 * Checks, under Robolectric, three things: that the application, widget and shortcut lists the
 * launcher loads reach the engine; that an icon pack's appfilter puts drawables into those lists;
 * and that the wallpaper helpers crop and scale bitmaps to the display. Activities and widget
 * providers are registered with the shadow package manager before the launcher starts.
 * startAndLoad then waits for the loaders and draws one frame. update sends a set's update message
 * and reads back the newest setWidgetData call. Each list is flat: four strings per application or
 * shortcut (label, package, class, drawable or empty) and three per widget.
 */
package app.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.vire.engine.VireJNI;
import com.vire.launcher.VireLauncher;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/** The lists the engine shows, the icon pack's drawables in them, and the wallpaper helpers. */
@RunWith(RobolectricTestRunner.class)
public class EngineListsTest {
    /**
     * The Robolectric application whose package manager install fills; each test fills it before
     * starting the launcher.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The nonLocalizedLabel becomes the first string of the entry in the engine's list, e.g. "Ab"
     * for a.b.Main.
     */
    private static ActivityInfo activity(String pkg, String name, String label) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = pkg;
        info.name = name;
        info.nonLocalizedLabel = label;
        return info;
    }

    /**
     * Registering two activities for the same intent, as a.b and c.d are, adds both to that
     * intent's resolve results.
     */
    private void install(Intent intent, ActivityInfo info) {
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = info;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, resolve);
    }

    /** Starts the launcher and waits for its LoaderThreads, then commits their callbacks. */
    private static RenderEngine startAndLoad() throws InterruptedException {
        Launch.start();
        RenderEngine engine = RenderEngine.instance;
        // Polls at most 500 times, 10 ms apart (about five seconds), for sets 0, 7 and 8; on a
        // timeout it carries on and the assertions fail instead.
        for (int i = 0; i < 500; i++) {
            // The complete flags are read under the engine's lock because the loader threads write
            // them.
            engine.lock.lock();
            boolean done = engine.complete[0] && engine.complete[7] && engine.complete[8];
            engine.lock.unlock();
            if (done) break;
            Thread.sleep(10);
        }
        AppContext.engineWindow.renderer.onDrawFrame(null);
        return engine;
    }

    /** The strings the engine's message on the set's topic pushes. */
    private static List<String> update(String topic) {
        // The reply is the newest setWidgetData call: argument 0 is the item count and argument 1
        // the flat String[] of the list.
        Launch.send("renderer.update_" + topic, "{}");
        List<Object[]> data = VireJNI.calls("setWidgetData");
        return Arrays.asList((String[]) data.get(data.size() - 1)[1]);
    }

    @Test
    public void setsReachTheEngine() throws Exception {
        install(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), activity("a.b", "a.b.Main", "Ab"));
        install(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), activity("c.d", "c.d.Main", "Cd"));
        install(new Intent(Intent.ACTION_CREATE_SHORTCUT), activity("e.f", "e.f.Shortcut", "Ef"));
        AppWidgetProviderInfo widget = new AppWidgetProviderInfo();
        widget.provider = new ComponentName("g.h", "g.h.Clock");
        widget.providerInfo = activity("g.h", "g.h.Clock", "Clock");
        shadowOf(AppWidgetManager.getInstance(app)).addInstalledProvider(widget);
        RenderEngine engine = startAndLoad();

        // Each row holds the topic suffix, the set's index into the engine's flag arrays, and the
        // expected item count: two launcher apps, one widget and one shortcut.
        Object[][] sets = {{"applications", 0, 2}, {"widgets", 7, 1}, {"shortcuts", 8, 1}};
        for (Object[] set : sets) {
            int index = (Integer) set[1];
            assertTrue(engine.loaded[index] && !engine.loading[index] && engine.complete[index]);
            // A loaded set stays pending until its update message has been handled.
            assertTrue(engine.widgetPending[index]);
            List<String> strings = update((String) set[0]);
            assertFalse(engine.widgetPending[index]);
            List<Object[]> data = VireJNI.calls("setWidgetData");
            assertEquals(set[2], data.get(data.size() - 1)[0]);
            List<Object[]> posts = VireJNI.calls("postEvent");
            // Sending the list is followed by a renderer.command event that carries the set's
            // index and an empty string.
            assertArrayEquals(new Object[] {"renderer.command", index, ""}, posts.get(posts.size() - 1));
            // No icon pack is active here, so each app's fourth string is empty; widgets have no
            // drawable string at all.
            if (index == 0) assertEquals(Arrays.asList("Ab", "a.b", "a.b.Main", "", "Cd", "c.d", "c.d.Main", ""), strings);
            if (index == 7) assertEquals(Arrays.asList("Clock", "g.h", "g.h.Clock"), strings);
            if (index == 8) assertEquals(Arrays.asList("Ef", "e.f", "e.f.Shortcut", ""), strings);
        }
    }

    @Test
    public void iconPackGivesItsDrawables() throws Throwable {
        // This activity answers the theme intent action, so pack.icons is listed as a pack, and
        // its label gives the title Icons.
        ActivityInfo theme = activity("pack.icons", "pack.icons.Theme", "Icons");
        theme.taskAffinity = "pack.icons";
        install(new Intent("com.gau.go.launcherex.theme"), theme);
        PackageInfo pack = new PackageInfo();
        pack.packageName = "pack.icons";
        shadowOf(app.getPackageManager()).installPackage(pack);
        Resources own = app.getResources();
        // Resources for pack.icons: only the qualified name of its xml/appfilter resolves (to 1; 0
        // means not found), and getXml returns the same two-item appfilter for any id.
        ShadowPackageManager.resources.put("pack.icons", new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                return name.equals("pack.icons:xml/appfilter") ? 1 : 0;
            }

            @Override
            public XmlResourceParser getXml(int id) {
                try {
                    XmlPullParser xml = XmlPullParserFactory.newInstance().newPullParser();
                    xml.setInput(new StringReader("<resources><item component=\"ComponentInfo{a.b/a.b.Main}\" drawable=\"icon_b\"/>"
                            + "<item component=\"ComponentInfo{e.f/e.f.Shortcut}\" drawable=\"icon_f\"/></resources>"));
                    // XmlResourceParser is an interface, so a proxy forwards each call to the
                    // XmlPullParser method with the same name and parameter types.
                    return (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {XmlResourceParser.class},
                            (proxy, m, args) -> XmlPullParser.class.getMethod(m.getName(), m.getParameterTypes()).invoke(xml, args));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // The pack is chosen before start, so the loaders look up drawables with it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("__engine_config_restart__active_icon_pack", "pack.icons").commit();
        install(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), activity("a.b", "a.b.Main", "Ab"));
        install(new Intent(Intent.ACTION_CREATE_SHORTCUT), activity("e.f", "e.f.Shortcut", "Ef"));
        startAndLoad();

        IconPackManager icons = IconPackManager.getInstance();
        assertEquals("{\"iconpacks\":[{\"package\":\"pack.icons\",\"title\":\"Icons\"}]}", icons.getIconPacksJson());
        // An appfilter entry ComponentInfo{pkg/class} maps to the pack's drawable, here
        // pack.icons:drawable/icon_b; c.d has no entry and so gives null.
        assertEquals("pack.icons:drawable/icon_b", icons.getDrawableFor("a.b/a.b.Main"));
        assertNull(icons.getDrawableFor("c.d/c.d.Main"));
        // the loaders of sets 0 and 8 both ask for drawables; each list carries its own
        assertEquals(Arrays.asList("Ab", "a.b", "a.b.Main", "pack.icons:drawable/icon_b"), update("applications").subList(0, 4));
        // The shortcut set holds only e.f, so its whole list is compared.
        assertEquals(Arrays.asList("Ef", "e.f", "e.f.Shortcut", "pack.icons:drawable/icon_f"), update("shortcuts"));
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-mdpi")
    public void wallpaperHelpers() {
        // The activity supplies the display: 1080x1920 pixels, since at mdpi one dp is one pixel.
        VireLauncher launcher = Launch.start();
        // A name ending in __loop is classed picture_loop, while a plain name such as sky is
        // parallax.
        assertEquals("picture_loop", IconPackManager.WallpaperUtils.getWallpaperType("sky__loop"));
        assertEquals("parallax", IconPackManager.WallpaperUtils.getWallpaperType("sky"));

        // 2000x1000 on a 1080x1920 display: a centred band 888 high from row 56, scaled to 4320x1920;
        // without the band, the middle 1125 columns from 437 (the aspect of 2160x1920).
        Bitmap wide = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
        // Marker pixels: red on row 56, where the band starts, and blue on column 437, where the
        // middle crop starts; getPixel(0, 0) on each result shows where the crop began.
        wide.setPixel(0, 56, Color.RED);
        wide.setPixel(437, 0, Color.BLUE);
        // With no wallpaper manager and true, false, the band is cropped but not scaled: 888 is
        // 2000 × 1920 / 4320 rounded down, and 56 is (1000 − 888) / 2.
        Bitmap band = IconPackManager.WallpaperUtils.scaleWallpaper(launcher, wide, null, true, false);
        assertEquals(Arrays.asList(2000, 888, Color.RED), Arrays.asList(band.getWidth(), band.getHeight(), band.getPixel(0, 0)));
        // With the manager and true, true, the band is also scaled to four display widths, 4 ×
        // 1080 = 4320, by the display height of 1920.
        band = IconPackManager.WallpaperUtils.scaleWallpaper(launcher, wide, AppContext.getWallpaperManager(), true, true);
        assertEquals(Arrays.asList(4320, 1920), Arrays.asList(band.getWidth(), band.getHeight()));
        // With false, false, the middle crop is kept: 1000 × 2160 / 1920 = 1125 columns, starting
        // at (2000 − 1125) / 2 = 437.5, rounded down.
        Bitmap middle = IconPackManager.WallpaperUtils.scaleWallpaper(launcher, wide, AppContext.getWallpaperManager(), false, false);
        assertEquals(Arrays.asList(1125, 1000, Color.BLUE), Arrays.asList(middle.getWidth(), middle.getHeight(), middle.getPixel(0, 0)));

        // a pending reset turns the stored wallpaper config off
        PreferenceManager.getDefaultSharedPreferences(launcher).edit().putBoolean("__os_specific__wallpaper_config_enabled", true).commit();
        // resetPending is static, so it is cleared right after the call to keep the later call and
        // other tests unaffected.
        IconPackManager.WallpaperUtils.resetPending = true;
        // The call returns true here because a reset was pending; with none pending and the config
        // off, the later call returns false.
        assertTrue(IconPackManager.WallpaperUtils.applyWallpaperSetting());
        IconPackManager.WallpaperUtils.resetPending = false;
        assertFalse(PreferenceManager.getDefaultSharedPreferences(launcher).getBoolean("__os_specific__wallpaper_config_enabled", true));
        assertFalse(IconPackManager.WallpaperUtils.applyWallpaperSetting());
    }

    @Test
    @Config(qualifiers = "w800dp-h1800dp-mdpi")
    public void wallpaperBandOnATallDisplay() {
        // 2000x1000 on an 800x1800 display: the band would be 1125 high, so it is the whole height
        Bitmap band = IconPackManager.WallpaperUtils.scaleWallpaper(Launch.start(),
                Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888), null, true, false);
        // The band height would be 2000 × 1800 / 3200 = 1125, where 3200 is four widths of 800;
        // that is more than the 1000 rows, so the full bitmap is kept.
        assertEquals(Arrays.asList(2000, 1000), Arrays.asList(band.getWidth(), band.getHeight()));
    }
}
