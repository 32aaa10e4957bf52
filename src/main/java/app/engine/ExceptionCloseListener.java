package app.engine;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.Button;

import com.vire.engine.VireExceptionActivity;

/**
 * This is the onClick listener for the close button on the exception activity.<br/>
 * <br/>
 *
 * @category UI support
 * @package app.engine
 */
public final class ExceptionCloseListener implements View.OnClickListener {

    /** The activity. */
    private VireExceptionActivity activity;
    
    /**
     * Instantiates a new exception close listener.<br/>
     * <br/>
     *
     * @param activity the exception activity
     */
    public ExceptionCloseListener(VireExceptionActivity activity) {
        
        this.activity = activity;
    }
    
    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(View v) {
        
        /** set color of button box background to red */
        Button button = (Button)v;
        // MULTIPLY with opaque red keeps only the red channel of the background.
        // The cast assumes the listener is attached to a Button.
        button.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        
        /** nicely exit activity */
        activity.finish();
    }
}
