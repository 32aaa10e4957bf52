/*
 * Rejects any edit whose inserted characters include anything other than letters, digits or space
 * characters.
 */
package app.engine;

import android.text.InputFilter;
import android.text.Spanned;

final class AlphanumericInputFilter implements InputFilter {
    private InputDialogTask owner;

    AlphanumericInputFilter(InputDialogTask dialog) {
        owner = dialog;
    }

    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // An empty string drops the whole insertion and null accepts it unchanged, so one bad
        // character discards an entire paste.
        for(int i = start; i < end; i ++) if(!Character.isLetterOrDigit(source.charAt(i)) && !Character.isSpaceChar(source.charAt(i))) return "";
        return null;
    }
}
