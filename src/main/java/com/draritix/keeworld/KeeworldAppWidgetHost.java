/*
 * Hosts app widgets for the world activity, creating each widget view from the stored activity
 * instead of the context the framework passes in.
 */
package com.draritix.keeworld;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

public class KeeworldAppWidgetHost extends AppWidgetHost {

	private WorldActivity world;
	
	public KeeworldAppWidgetHost(WorldActivity context, int hostId) {
		super(context, hostId);
		world = context;
	}

	@Override
	protected AppWidgetHostView onCreateView(Context context, int appWidgetId,
			AppWidgetProviderInfo appWidget) {
		return new KeeworldAppWidgetHostView(world);
	}
	
}
