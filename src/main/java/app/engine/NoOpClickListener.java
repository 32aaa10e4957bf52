package app.engine;

import android.content.DialogInterface;
import android.preference.Preference;

/**
 * This is a no-op click listener implementation.<br/>
 * <br/>
 *
 * @category ui_support
 * @package app.engine
 */
final class NoOpClickListener implements DialogInterface.OnClickListener {
    
    /** The host. */
    private Preference host;
    
    /**
     * Instantiates a new no op click listener.
     *
     * @param host the host
     */
    NoOpClickListener(Preference host) {
        
        // An AlertDialog button dismisses its dialog by default, so onClick needs no action of its
        // own.
        this.host = host;
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        
        /* nothing to do */
    }
}
