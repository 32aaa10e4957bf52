/*
 * An app widget host under the fixed host ID 6969. It builds an ExtendedWidgetView only when
 * widgets are enabled, the API level is at least 15 and the ViewRenderer is ready. Otherwise, or
 * when that view reports it is unsupported, it returns a DefaultWidgetView.
 */
package app.engine;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.os.Build;

/**
 * An AppWidgetHost implementation that provides access to non-default widget views.
 */
public final class WidgetHost extends AppWidgetHost {
	
	public WidgetHost(Context context, int i) {
		// The int parameter is ignored; every instance uses host ID 6969.
		super(context, 6969);
	}

	@Override
	protected final AppWidgetHostView onCreateView(Context context, int appWidgetId, AppWidgetProviderInfo appWidget) {
		if(!AppContext.isWidgetsEnabled() || Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 || !ViewRenderer.getInstance().ready)
			return new DefaultWidgetView(context);
		DefaultWidgetView widgetView = new ExtendedWidgetView(context);
		// An unsupported extended view is disposed before the default view is returned.
		if(!widgetView.isSupported())
			widgetView.dispose();
		else
			return widgetView;
		return new DefaultWidgetView(context);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB) @Override
	public final void stopListening() {
		super.stopListening();
		// clearViews runs after super.stopListening, and only on API 11 or later.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			clearViews();
	}
}
