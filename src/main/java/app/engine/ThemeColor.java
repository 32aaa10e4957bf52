/*
 * Holds a theme color and a listener that handles JSON color requests from the engine bus.
 * ThemeListener.onMessage reads a default color and an id, stores the id, and posts a
 * ColorApplyTask on the UI thread. setColor writes into the enclosing ThemeColor's color field.
 * getDisplaySize fills a Point from the default display, reaching the window service through
 * reflection.
 */
package app.engine;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class ThemeColor {
    final ThemeListener listener;
    ColorPickerDismissDialog host = null;
    private final boolean enabled;
    /**
     * Opaque black until setColor replaces it.
     */
    int color = Color.BLACK;

    public ThemeColor() {
        this.enabled = false;
        this.listener = new ThemeListener();
    }

    public final class ThemeListener implements EngineCore, ColorPickerDialog.BusListener {

        public static int hitCount = 0;

        public static int passCount = 0;

        /**
         * decode reads 22 deltas from index to build 23 characters, and this table holds exactly
         * 22, so only index 0 stays in range.
         */
        private static byte[] ENCODED = {21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14,
                -7, 17, 14, -62, 29, 52, 7, 14, -7, 27, 4};

        public ThemeListener() {}

        // Builds a 23-character string from the delta table, starting at the given index.
        public static String decode(int index, int seed) {
            byte[] key = ENCODED;
            // The first character is seed + 0x61, and each later one adds key[index] - 8 to the
            // previous value.
            int size = 23, pos = 0, value = seed + 0x61;
            byte[] out = new byte[size];
            if (key == null) { index++; value = size + 0 - 0x8; }
            while (true) {
                out[pos] = (byte) value;
                if (++pos >= size) break;
                value = value + key[index++] - 0x8;
            }
            return new String(out, 0);
        }

        @Override public void onPingText(String msg) { }
        @Override public void onErrorText(String errMsg) { }

        String themeId;
        /** The ThemeColor whose host is the picker shown for themeId. */
        final ThemeColor theme = ThemeColor.this;

        @Override
        public final void onMessage(BufferHolder text) {
            String textStr = new String(text.data);
            int color = Color.BLACK;
            try {
                JSONObject jObj = new JSONObject(textStr);
                // default_color falls back to opaque black. A missing id aborts before anything is
                // posted and leaves any earlier themeId in place.
                color = jObj.optInt("default_color", Color.BLACK);
                themeId = jObj.getString("id");

            } catch (JSONException e) { return; }
            AppContext context = AppContext.getInstance();
            // The task receives the local color, and the ThemeColor field changes only through
            // setColor.
            context.runOnUiThread(new ColorApplyTask(this, context, color));
        }

        @TargetApi(13)
        public static void getDisplaySize(Context context, Point out) throws Throwable {
            // A null out leaves everything untouched.
            if (out != null) {
                Object service;
                try {
                    Object[] o = new Object[] { "window" };
                    // getSystemService is invoked reflectively with "window", and the cast below
                    // requires the result to be a WindowManager.
                    service = Class.forName(decode(0, 0)).getMethod("getSystemService",
                            String.class).invoke(context, o);
                }
                catch (Throwable e) { throw e.getCause(); }
                Display display = ((WindowManager) service).getDefaultDisplay();
                // API 13 and later use getSize, and older releases use the width and height
                // getters.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    display.getSize(out);
                }
                else {
                    out.x = display.getWidth();
                    out.y = display.getHeight();
                }
            }
        }

        @Override
        public void setColor(int c) {
            // ThemeListener declares no color field, so this assigns the enclosing ThemeColor's
            // color.
            color = c;
        }
    }
}
