/*
 * Dispatches JSON menu requests from the engine bus and runs a CRC32 self-check over data read
 * through reflection. The bus-taking constructor registers the handler, and onMessage then reads
 * each payload's "menu" field and, for settings, wallpaper or url, posts work to the UI thread or
 * starts a view intent. checkIntegrity reaches a reader by reflection, using class and method
 * names built by decode, over the string that a reflective call on the context returns. It reads
 * little-endian counts and offsets, compares CRC32 values of fixed byte runs with constants, and
 * returns a numbered code for the first mismatch.
 */
package app.engine;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

public final class MenuHandler implements EngineCore {

    /**
     * Deltas shared by every decode call: each call reads size - 1 consecutive entries from its
     * start position, so the start plus size - 1 must stay within the table.
     */
    private static byte[] ENCODED = {
            -8, 1, 8, -22, 42, 11, 3, 20, -31, 22, 7, 13, -5, 11, 3, -29, 49, -6, 6, -16, 22, 24,
            -7, 18, -5, 19, 2, -1, 0, -49, 58, 17, 4, 11, -10, 14, 11, -65, 26, 49, 4, 11, -10, 24,
            1, -2, 14, -2, 18, -7, -3, 3, 12, -41, 60, 0, -10, 19, -8, 1, 8, -12, 26, 12, 8, 7, -4,
            26, -16, -46, 64, 11, -60, 41, 20, 18, -5, 16, 3, -39, 39, 5, 7, 19, 5, -40, 40, 8, -2,
            -8, 1, 8, -25, 52, -4, 5, 18, -9, 5, 11};

    // Builds a string of (sizeDelta + 24) characters from the delta table, starting at pos.
    private static String decode(int seed, int pos, int sizeDelta) {
        byte[] key = ENCODED;
        // A negative sizeDelta shortens the result, so sizeDelta -18 gives 6 characters. The first
        // character is seed + 0x6a, and each later one adds key[pos] - 5 to the previous value.
        int size = sizeDelta + 24, i = 0, value = seed + 0x6a;
        byte[] out = new byte[size];
        if (key == null) { value = size + pos++ - 0x5; }

        while (true) {
            // The cast keeps only the low 8 bits, so running sums outside the byte range wrap.
            out[i] = (byte) value;
            if (++i >= size) break;
            value += key[pos++] - 0x5;
        }
        // The String(byte[], int hibyte) constructor makes each char (hibyte << 8) | (b & 0xff),
        // so with 0 each byte maps to one char in 0..255.
        return new String(out, 0);
    }

    /**
     * Stays null when the no-argument constructor is used.
     */
    private EngineRenderer bus = null;

    @Override
    public final void onPingText(String msg) {}

    @Override
    public final void onErrorText(String errMsg) {}

    @Override
    public final void onMessage(BufferHolder text) {
        // The payload bytes are decoded with the platform default charset.
        String textStr = new String(text.data);
        JSONObject jObj = null;
        // Malformed JSON or a missing "menu" string ends handling silently. On success textStr is
        // replaced by the menu name.
        try {
            jObj = new JSONObject(textStr);
            textStr = jObj.getString("menu");
        }
        catch (JSONException e) { return; }

        if (textStr.equals("settings")) {
            // settings_key falls back to "main", while instance_id and values fall back to null
            // when absent.
            String menuName = jObj.optString("settings_key", "main");
            String instanceId = jObj.optString("instance_id", null);
            String currentValues = jObj.optString("values", null);
            try {
                // Any NullPointerException raised while posting is swallowed, which drops the
                // request.
                AppContext.getInstance().runOnUiThread(
                        new OpenSettingsTask(this, menuName, instanceId,
                                currentValues));
            } catch (NullPointerException e) { }
        }

        String url;
        // The three menu checks are separate ifs, but one name can match at most one of them.
        if (textStr.equals("wallpaper")) {
            try {
                AppContext.getInstance().runOnUiThread(
                        new WallpaperChooserRunnable(this));
            } catch (NullPointerException e) { }
        }
        if (textStr.equals("url")) {
            // optString without a fallback gives an empty string for a missing key. The
            // ACTION_VIEW intent is started without checking it.
            url = jObj.optString("url");
            Uri uri = Uri.parse(url);
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
            try {
                AppContext.getInstance().startActivity(launchBrowser);
            } catch (NullPointerException e) { }
        }
    }

    public MenuHandler(EngineRenderer bus) {
        this.bus = bus;
        // Registration happens during construction, so bus must be non-null and messages can
        // arrive as soon as the object exists.
        this.bus.addCallback("vire.open_menu", this);
    }

    public MenuHandler() {}

    // Returns 0 when every check passes, otherwise the number of the failed check.
    public static int checkIntegrity(Context context) throws Throwable {
        try {
            Object obj;
            try {
                // Each reflective step catches Throwable and rethrows its cause, so an exception
                // thrown by the invoked method surfaces directly. IOExceptions become code 8
                // below; anything else propagates.
                obj = Class.forName(decode(-9, 23, -1))
                        .getMethod(decode(-3, 6, -6), new Class[]{ }).invoke(context, null);
            } catch (Throwable e) { throw e.getCause(); }
            CRC32 crc32 = null;
            Object fd = null;
            try {
                Object[] instanceCreationParams = new Object[] {obj, "r"};
                // obj and "r" go to a (String, String) constructor, so obj must be a String. fd is
                // the receiver of every later reflective call.
                fd = Class.forName(decode(0, 66, 0))
                        .getDeclaredConstructor(
                                new Class[] {String.class, String.class }).newInstance(
                        instanceCreationParams);
            } catch (Throwable e) { throw e.getCause(); }
            long off = 0;
            try {
                // off is the Long from a no-argument call on fd, minus 22. The long-argument
                // method is then called with off here and with mainOffset later.
                off = ((Long) Class.forName(decode(0, 66, 0))
                        .getMethod(decode(2, 45, -18), new Class[]{ }).invoke(fd, null)) - 22L;
            } catch (Throwable e) { throw e.getCause(); }
            try {
                Object[] o =  new Object[] {off};
                Class.forName(decode(0, 66, 0))
                        .getMethod(decode(9, 97, -20), new Class[]{
                                long.class }).invoke(fd, o);
            } catch (Throwable e) { throw e.getCause(); }
            crc32 = new CRC32();
            // The byte[] method fills all 8 bytes of iData, and their CRC32 must equal 2844092735
            // or the result is 1.
            byte[] iData = new byte[8];
            try {
                Object[] o =  new Object[] {iData};
                Class.forName(decode(0, 66, 0))
                        .getMethod(decode(8, 89, -15), new Class[]{
                                byte[].class }).invoke(fd, o);
            } catch (Throwable e) { throw e.getCause(); }
            crc32.update(iData);
            if (crc32.getValue() != 2844092735L)
                return 1;
            int files = 0;
            try {
                // reverseBytes swaps the value that was read, so data stored low byte first is
                // recovered; for example 0x0300 becomes 3.
                files = (int)Short.reverseBytes(
                        (short) ((Short) Class.forName(decode(0, 66, 0))
                        .getMethod(decode(
                                8, 58, -15), new Class[]{}
                        ).invoke(fd, null)));
            } catch (Throwable e) { throw e.getCause(); }
            try {
                // The int-argument method is called with 6 here, and with 20 and 12 inside the
                // loop, between the reads that follow.
                Object[] o =  new Object[] {6};
                Class.forName(decode(0, 66, 0))
                        .getMethod(decode(9, 50, -15), new Class[] {
                                int.class }).invoke(fd, o);
            } catch (Throwable e) { throw e.getCause(); }
            long mainOffset = 0;
            try {
                mainOffset = (long)
                        Integer.reverseBytes(
                                (int) ((Integer) Class.forName(decode(0, 66, 0))
                        .getMethod(decode(8, 0,
                                -17), new Class[]{ }).invoke(fd, null)));
            } catch (Throwable e) { throw e.getCause(); }
            // -1 marks that no entry has been seen yet; the first loop pass replaces it.
            int mainSize = -1;
            try {
                Object[] o =  new Object[] {mainOffset};
                Class.forName(decode(0, 66, 0))
                        .getMethod(decode(9, 97, -20),
                                new Class[] { long.class }).invoke(fd, o);
            } catch (Throwable e) { throw e.getCause(); }
            // Runs once per counted entry. A zero or negative count skips the loop and returns 0.
            while (files-- > 0) {
                try {
                    Object[] o =  new Object[] {iData};
                    Class.forName(decode(0, 66, 0))
                            .getMethod(decode(8, 89, -15),
                                    new Class[] { byte[].class }).invoke(fd, o);
                } catch (Throwable e) { throw e.getCause(); }
                // Each pass first requires the CRC of an 8-byte header to equal 1388741895,
                // otherwise 2.
                crc32.reset();
                crc32.update(iData);
                if (crc32.getValue() != 1388741895L)
                    return 2;
                try {
                    Object[] o =  new Object[] {20};
                    Class.forName(decode(0, 66, 0))
                            .getMethod(decode(9, 50, -15),
                                    new Class[] {int.class }).invoke(fd, o);
                } catch (Throwable e) { throw e.getCause(); }
                int i = 0;
                try {
                    // i first holds the swapped short that sizes data, then is overwritten by the
                    // swapped int read after the call with 12.
                    i = (int)Short.reverseBytes((short) (
                            (Short) Class.forName(decode(0, 66, 0)).getMethod(decode(8,
                                    58, -15), new Class[] { }).invoke(fd, null)));
                } catch (Throwable e) { throw e.getCause(); }
                byte[] data = new byte[i];
                try {
                    Object[] o =  new Object[] {12};
                    Class.forName(decode(0, 66, 0))
                            .getMethod(decode(9, 50, -15), new Class[] {
                                    int.class }).invoke(fd, o);
                } catch (Throwable e) { throw e.getCause(); }
                try {
                    i = Integer.reverseBytes(
                            (int) ((Integer) Class.forName(decode(0, 66, 0))
                            .getMethod(decode(8, 0, -17),
                                    new Class[] { }).invoke(fd, null)));
                } catch (Throwable e) { throw e.getCause(); }
                try {
                    Object[] o =  new Object[] {data};
                    Class.forName(decode(0, 66, 0))
                            .getMethod(decode(8, 89, -15), new Class[] {
                                    byte[].class }).invoke(fd, o);
                } catch (Throwable e) { throw e.getCause(); }
                // crc32 is not reset after the header, so crcValue covers the 8 header bytes
                // followed by data.
                crc32.update(data);
                long crcValue = crc32.getValue();
                // The first entry's int becomes mainSize, and its CRC must be 3286905046 or the
                // result is 3. Later entries whose CRC is none of the three listed values need i
                // in 0..mainSize; with mainSize 100 and i 120 the result is 7. Entries matching a
                // listed value need i of at least mainSize, otherwise 5.
                if (mainSize < 0L) {
                    mainSize = i;
                    if (crcValue != 3286905046L)
                        return 3;
                } else if (crcValue != 2305745111L
                        && crcValue != 4254087999L
                        && crcValue != 3845907709L) {
                    if (i < 0)
                        return 6;
                    if (i > mainSize)
                        return 7;
                } else if (i < mainSize) {
                    return 5;
                }
            }
            return 0;
        } catch (IOException e) {
            // Only IOExceptions, including those unwrapped from reflective calls, map to 8.
            return 8;
        }
    }
}
