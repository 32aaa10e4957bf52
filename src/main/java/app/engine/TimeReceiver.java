/*
 * Reports the current date and time to the engine as JSON and keeps a broadcast receiver for time
 * changes. It also provides a helper that delivers a tap to the view under a point. The
 * two-argument constructor builds a filter for tick, timezone and time-set broadcasts and hooks an
 * ActionListener to the bus. register posts a report and then registers the receiver reflectively,
 * unregister reverses that, and the registered flag turns repeated calls into no-ops.
 * ActionListener posts a fresh report when a message's action matches its decoded name.
 */
package app.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class TimeReceiver {

    /**
     * The outer decode reads 22 deltas from pos, and this table holds 22, so only pos 0 stays in
     * range.
     */
    private static final byte[] ENCODED = {21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14,
            -7, 17, 14, -62, 29, 52, 7, 14, -7, 27, 4};

    private Context context = null;
    private IntentFilter filter;
    private TimeTickReceiver receiver;
    /**
     * Guards register and unregister so each acts only when the state changes.
     */
    private boolean registered = false;

    public TimeReceiver() {}

    private static boolean clickIfHit(View v, int x, int y, int tx, int ty) {
        if (v == null || !v.isClickable())
            return false;
        // x and y shift the view's parent-relative bounds into the caller's coordinates. The
        // comparisons are strict, so left 10 and right 50 with x 5 accept tx 16 through 54 only.
        boolean rect_hit = (v.getLeft() + x < tx) && (v.getRight() + x > tx)
                && (v.getTop() + y < ty) && (v.getBottom() + y > ty);
        if (rect_hit) {
            return v.performClick();
        }
        return false;
    }

    public static void reportDateTime(Context ctx) {

        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        int day_of_week = cal.get(Calendar.DAY_OF_WEEK);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // Calendar months start at 0.
        int month = 1 + cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        // ZONE_OFFSET is the raw zone offset in milliseconds and excludes daylight saving.
        int zoneOffset = cal.get(Calendar.ZONE_OFFSET);

        // Remaps Calendar's numbering, which runs from SUNDAY 1 to SATURDAY 7, to Monday 1 through
        // Sunday 7.
        switch (day_of_week) {
            case Calendar.SUNDAY:
                day_of_week = 7;
                break;
            case Calendar.MONDAY:
                day_of_week = 1;
                break;
            case Calendar.TUESDAY:
                day_of_week = 2;
                break;
            case Calendar.WEDNESDAY:
                day_of_week = 3;
                break;
            case Calendar.THURSDAY:
                day_of_week = 4;
                break;
            case Calendar.FRIDAY:
                day_of_week = 5;
                break;
            case Calendar.SATURDAY:
                day_of_week = 6;
                break;
        }

        Date now = new Date(System.currentTimeMillis());
        // The time and date strings follow the locale and the 12/24-hour setting from ctx and come
        // from a second clock read.
        String time = DateFormat.getTimeFormat(ctx).format(now);
        String date = DateFormat.getMediumDateFormat(ctx).format(now);
        boolean is_24h = DateFormat.is24HourFormat(ctx);
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("date", date);
            jObj.put("time", time);
            jObj.put("hour", hour);
            jObj.put("minute", minute);
            jObj.put("second", second);
            jObj.put("day_of_week", day_of_week);
            jObj.put("day", day);
            jObj.put("month", month);
            jObj.put("year", year);
            jObj.put("is24h", is_24h);
            jObj.put("zone_offset", zoneOffset);
        }
        catch (JSONException e) { e.printStackTrace(); }
        // A JSONException is only logged, and the possibly partial object is still posted.
        EventBus.post("core.date", 3, jObj.toString());
    }

    public final void unregister(Context ctx)
            throws Throwable {
        // The flag is cleared only after the reflective call returns, so a throwing call leaves it
        // true.
        if (registered) {
            try {
                Object[] o =  new Object[] {receiver};
                Class.forName(decode(0, 0))
                        .getMethod("unregisterReceiver", new Class[]{BroadcastReceiver.class })
                        .invoke(ctx, o);
            } catch (Throwable e) { throw e.getCause(); }
            registered = false;
        }
    }

    public final class ActionListener implements EngineCore {

        /**
         * Five deltas produce the six characters that decode builds from pos 0.
         */
        private static final byte[] ENCODED = {-7, -14, -5, 17, -17};
        private TimeReceiver owner;

        public ActionListener() {}

        private ActionListener(TimeReceiver owner) {
            this.owner = owner;
        }

        @Override
        public final void onMessage(BufferHolder text) {
            String textStr = new String(text.data);
            try {
                JSONObject jObj = new JSONObject(textStr);
                // A missing action throws a JSONException, which is only logged. contentEquals
                // compares the action with the decoded name.
                if (jObj.getString("action").contentEquals(decode(0, 0)))
                    TimeReceiver.reportDateTime(AppContext.getInstance()
                            .getApplicationContext());
            } catch (JSONException e) { e.printStackTrace(); }
        }

        // Builds a 6-character string from the delta table, starting at the given index.
        private static String decode(int pos, int seed) {
            byte[] key = ENCODED;
            // The first character is 117 + seed, and each later one adds key[pos] + 2.
            int size = 6, index = 0, value = 117 + seed;
            byte[] out = new byte[size];
            if (key == null) { pos++; value = 0 + size + 0x2;}

            while (true) {
                out[index] = (byte) value;
                if (++index >= size) break;
                value += key[pos++] + 0x2;
            }
            return new String(out, 0);
        }

        @Override
        public final void onPingText(String status) {}

        @Override
        public final void onErrorText(String errMsg) {}
    }

    // Walks the child views and clicks the first clickable one that contains the point.
    public static boolean dump(View v, int offX, int offY, int x, int y) {
        boolean res = false;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            int count = vg.getChildCount();
            // Each child's subtree is searched before the child itself, so the deepest clickable
            // match wins. The loop stops once a performClick returns true. offX and offY are the
            // parent's origin in root coordinates.
            for (int i = 0; i < count && !res; i++) {
                View child = vg.getChildAt(i);
                if (child != null) {
                    int childX = offX + child.getLeft();
                    int childY = offY + child.getTop();
                    res = dump(child, childX, childY, x, y);
                    if (!res)
                        res = clickIfHit(child, offX, offY, x, y);
                }
            }
        }
        return res;
    }

    public final void register(Context ctx) throws Throwable {
        if (!registered) {
            // Posting first gives the engine a value before any broadcast arrives.
            TimeReceiver.reportDateTime(ctx);
            try {
                Object[] o =  new Object[] {receiver, filter};
                Class.forName(decode(0, 0))
                        .getMethod("registerReceiver", new Class[]{
                                BroadcastReceiver.class, IntentFilter.class }).invoke(ctx, o);
            } catch (Throwable e) { throw e.getCause(); }
            // The flag is set only after the call returns, so a failed registration leaves it
            // false and a later call retries.
            registered = true;
        }
    }

    public TimeReceiver(Context ctx, EngineRenderer bus) {
        context = ctx;
        registered = false;
        filter = new IntentFilter();
        filter.addAction("android.intent.action.TIME_TICK");
        filter.addAction("android.intent.action.TIMEZONE_CHANGED");
        filter.addAction("android.intent.action.TIME_SET");
        receiver = new TimeTickReceiver(this);
        // Construction only prepares the filter and the receiver, and nothing is registered until
        // register runs.
        bus.addCallback("vire.date_n_time", new ActionListener());
    }

    // Builds a 23-character string from the delta table, starting at the given index.
    private static String decode(int offset, int pos) {
        byte[] key = ENCODED;
        // The first character is offset + 0x61, and each later one adds key[pos] - 8 to the
        // previous value.
        int size = 23, i = 0, value = offset + 0x61;
        byte[] out = new byte[size];
        if (key == null) { pos++; value = size + 0 - 0x8; }

        while (true) {
            out[i] = (byte) value;
            if (++i >= size) break;
            value += key[pos++] - 0x8;
        }
        return new String(out, 0);
    }
}
