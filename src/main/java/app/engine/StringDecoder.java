/*
 * Builds a fixed 23-character string from a shared byte table and separately exposes a static
 * integer through getValue.
 */
package app.engine;

/** Class for decoding internal string values */
public class StringDecoder {
    private static final byte DEC_TAB[] = new byte[] { 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7, 14, -7, 27, 4 };
    /**
     * Static, so every instance's getValue reads the same value; -1 until something assigns it.
     */
    static int batteryLevel = -1;
    public BatteryReceiver mReceiver = null;
    public int getValue() {
        return batteryLevel;
    }
    public static String decodeString(int offset, int shift) {
        byte table[] = DEC_TAB;
        int n = 0;
        // Each later byte is the previous one plus the next table entry minus 8.
        int dec = shift + 97;
        byte[] signature = new byte[23];
        if (table == null) {
            offset++;
            dec = 23 + 0 - 8;
        }
        while (true) {
            signature[n] = (byte) dec;
            if (++n >= 23) {
                // With high byte 0, each byte becomes the char of its unsigned value.
                return new String(signature, 0);
            }
            // Reads 22 entries, so offset 0 uses the whole table and any larger offset overruns
            // it.
            byte b = table[offset];
            offset++;
            dec = dec + b - 8;
        }
    }
}
