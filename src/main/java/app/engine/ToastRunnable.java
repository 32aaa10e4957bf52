package app.engine;

import android.content.Context;
import android.widget.Toast;

/**
 * This class implements a runnable for displaying toasts on the UI thread.<br/>
 * <br/>
 * 
 * @category runnable
 * @package app.engine
 */
final class ToastRunnable implements Runnable {

    /** The DEC_TAB. */
    private static final byte DEC_TAB[] = new byte[] { 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7, 14, -7, 27, 4 };

    /** Holds the profile manager object. */
    private ProfileManager host;

    /** The toast suffix. */
    private String suffix;

    /** The resource identifier for this toast. */
    private int resId;
    
    /** The toast duration flag passed to Toast.makeText. */
    private int duration;
    
    /**
     * Instantiates a new toast runnable.<br/>
     * <br/>
     *
     * @param host the host
     * @param suffix the suffix
     * @param resId the res id
     * @param duration the duration
     */
    ToastRunnable(ProfileManager host, String suffix, int resId, int duration) {
        
        this.host = host;
        this.suffix = suffix;
        this.resId = resId;
        // duration is passed straight to Toast.makeText, so it must be LENGTH_SHORT or
        // LENGTH_LONG.
        this.duration = duration;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        // This must run on the UI thread, because a toast needs a looper thread to show.
        try {

            /** get the application context */
            Context context = AppContext.getInstance().getApplicationContext();
            
            /** determine whether to just build for the resource or add a suffix */
            CharSequence sequence = null;
            // suffix must not be null. An empty suffix shows the resource string alone.
            if (suffix.equals("")) {
                
                /** no suffix just use the resource */
                try {
                    // getString is looked up by name on the decoded class and invoked on the
                    // application context.
                    sequence = (CharSequence) Class.forName(decodeString(0, 0)).getMethod("getString", int.class).invoke(context, resId);
                } catch (Throwable e) {
                    // This unwraps the reflective wrapper so the real exception from getString
                    // propagates.
                    throw e.getCause();
                }
            } else {
                
                /** build a temporary string buffer */
                StringBuilder builder = new StringBuilder();
                
                /** append the resource */
                String text = null;
                try {
                    text = (String) Class.forName(decodeString(0, 0)).getMethod("getString", int.class).invoke(context, resId);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                // A single space joins the resource and the suffix; for example, "Saved" and
                // "work" give "Saved work".
                builder.append(text).append(" ");
                
                /** append the suffix */
                builder.append(suffix);
                
                /** use the string we've just built */
                sequence = builder.toString();
            }
            
            /** make the toast */
            Toast.makeText(context, sequence, duration).show();
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * offset must be 0, because the loop reads 22 table bytes starting from it.
     */
    private static String decodeString(int shift, int offset) {
        int n = 0;
        byte table[] = DEC_TAB;
        int dec = shift + 97;
        byte[] signature = new byte[23];
        if (table == null) {
            offset++;
            dec = 23 + 0 - 8;
        }
        while (true) {
            signature[n] = (byte) dec;
            if (++n >= 23) {
                return new String(signature, 0);
            }
            byte b = table[offset];
            offset++;
            dec = dec + b - 8;
        }
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because T is erased, the cast lets a checked exception pass undeclared. This method
        // never returns normally.
        throw (T) thrown;
    }
}
