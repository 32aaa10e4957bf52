package android.app.wallpaper;

/**
 * Robolectric 4.18.1's WallpaperManager shadow names this SDK 36 type, which SDK 35's android-all
 * lacks; without it WallpaperManager cannot load under the test host.
 */
public final class WallpaperDescription {
}
