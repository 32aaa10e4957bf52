package app.engine;

import android.appwidget.AppWidgetHostView;
import android.content.Context;

/**
 * The plain view of a hosted widget, drawn as any view.
 */
class DefaultWidgetView extends AppWidgetHostView {

    DefaultWidgetView(Context context) {
        super(context);
    }

    /** Whether the view can show its widget; the plain one always can. */
    boolean isSupported() {
        return true;
    }

    /** Releases what the view holds for its drawing; the plain one holds nothing. */
    void dispose() {
    }
}
