package com.vire.engine;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the native 3D engine, which is not rebuilt here. It keeps every call that reaches
 * it, with its arguments, in {@link #calls} (read with {@link #calls(String)}), and answers with
 * plain values: init succeeds, each new texture object gets a new id.
 */
public final class VireJNI {
    /** Each call as its name followed by its arguments, in the order they arrived. */
    public static final List<Object[]> calls = new ArrayList<>();
    private static int nextTexture = 0;

    private static void record(Object... call) {
        synchronized (calls) {
            calls.add(call);
        }
    }

    /** The arguments of each call of the given name, oldest first. */
    public static List<Object[]> calls(String name) {
        List<Object[]> found = new ArrayList<>();
        synchronized (calls) {
            for (Object[] call : calls)
                if (call[0].equals(name)) found.add(Arrays.copyOfRange(call, 1, call.length));
        }
        return found;
    }

    public static void postEvent(String topic, int type, String json) { record("postEvent", topic, type, json); }

    public static boolean init(String[] options) { record("init", (Object) options); return true; }

    public static void resize(int width, int height) { record("resize", width, height); }

    public static void render() { record("render"); }

    public static void restartEngine(String options) { record("restartEngine", options); }

    public static void eventConfigurationChange(String key, String value) { record("eventConfigurationChange", key, value); }

    public static void eventTouchInput(int action, int pointerId, float x, float y, long time, int pointerCount, MotionEvent event) {
        record("eventTouchInput", action, pointerId, x, y, time, pointerCount);
    }

    public static void locationSensor(double latitude, double longitude) { record("locationSensor", latitude, longitude); }

    public static void onScreenState(int state) { record("onScreenState", state); }

    public static void setContactData(int count, String[] data) { record("setContactData", count, data); }

    public static void setWidgetData(int count, String[] data) { record("setWidgetData", count, data); }

    public static void wallPaperUpdated() { record("wallPaperUpdated"); }

    public static synchronized int createTextureObject(int width, int height) {
        record("createTextureObject", width, height);
        return ++nextTexture;
    }

    public static void resizeTextureObject(int id, int width, int height) { record("resizeTextureObject", id, width, height); }

    public static void deleteTexture(int id) { record("deleteTexture", id); }

    public static void bindToTarget(int id) { record("bindToTarget", id); }

    public static void textureUpdated(int id) { record("textureUpdated", id); }

    public static void uploadBitmapToTexture(int id, Bitmap bitmap) { record("uploadBitmapToTexture", id, bitmap); }
}
