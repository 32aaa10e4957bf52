/*
 * A RelativeLayout that hands every touch event to TouchEventDispatcher and returns true,
 * consuming it so Android keeps delivering the rest of each gesture here.
 */
package app.engine;

import android.content.Context;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public final class ScreenLayout extends RelativeLayout {
   private final String logTag = "VireScreenLayout";
   private int mode = 0;
   public final SparseArray<LayoutEntry> pointers = new SparseArray<>();

   public ScreenLayout(Context context) {
      super(context);
   }

   public final boolean onTouchEvent(MotionEvent event) {
      TouchEventDispatcher.forwardEvent(event);
      return true;
   }
}
