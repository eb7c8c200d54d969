/*
 * Forwards widget broadcasts to UpdateWidgetService as start intents. Custom actions listed in
 * ACTIONS become a single widget id plus the action name in the customExtras extra. The system's
 * update passes the whole id array. A resize first stores the new size bounds in default shared
 * preferences, keyed per widget id, and then starts the service with RESIZE_ONE_WIDGET, so the
 * stored sizes are in place before the service runs.
 */
package com.lansatec.lwwp;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

/**
 * The app's widget provider: hands the system's updates and the widget's taps to
 * UpdateWidgetService, and stores the widget's sizes when it is resized.
 */
public class TVWidgetProvider extends AppWidgetProvider {
	/**
	 * Actions carried by the widget's own intents; any other action goes to the standard
	 * AppWidgetProvider dispatch.
	 */
	static final List<String> ACTIONS = Arrays.asList("WIDGET_ACTION", "SHOW_BUTTONS", "UPDATE_ONE_WIDGET",
			"FULL_SCREEN_VIEW", "SETTINGS_VIEW");

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTIONS.contains(intent.getAction())) {
			// A missing widget id extra becomes 0.
			startService(context, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0), intent.getAction());
		} else {
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Intent intent = new Intent(context, UpdateWidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		context.startService(intent);
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
			Bundle newOptions) {
		// The options give dp; WidgetWorker draws in pixels.
		float density = context.getResources().getDisplayMetrics().density;
		// commit writes synchronously, so all four stored sizes are complete before the service
		// below is started.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putInt("min_widget_width" + appWidgetId,
						(int) (newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) * density))
				.putInt("min_widget_height" + appWidgetId,
						(int) (newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) * density))
				.putInt("max_widget_width" + appWidgetId,
						(int) (newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH) * density))
				.putInt("max_widget_height" + appWidgetId,
						(int) (newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) * density))
				.commit();
		startService(context, appWidgetId, "RESIZE_ONE_WIDGET");
	}

	/**
	 * Every single-widget request has this shape: the widget id plus a customExtras string naming
	 * the action.
	 */
	private static void startService(Context context, int appWidgetId, String customExtras) {
		Intent intent = new Intent(context, UpdateWidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.putExtra("customExtras", customExtras);
		context.startService(intent);
	}
}
