/*
 * Refreshes photo home-screen widgets and carries out their tap actions in a background
 * IntentService. An intent carries either an array of widget ids, which leads to a full refresh,
 * or one id plus a "customExtras" action name. For each widget, the tap targets are re-bound by
 * prepareWidgetClicks. Then the code toggles the action buttons, launches an app or activity,
 * schedules a delayed reload, or runs WidgetWorker under a retry alarm. Button visibility is
 * stored per widget in the WidgetPreferences.PREFS_NAME file, and other settings come from the
 * default preferences loaded in onCreate.
 */
package com.lansatec.lwwp;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

public class UpdateWidgetService extends IntentService {
	private static final String TAG = "CWW UpdateWidgetService";

	/**
	 * Placeholder values until onCreate replaces them with the screen's shorter and longer side.
	 * It then sets width and height both to the shorter side, giving a square; for a 1080x1920
	 * display, min=1080, max=1920 and width=height=1080.
	 */
	public static int minScreenDimension = 240;
	public static int maxScreenDimension = 360;
	public static int width = minScreenDimension;
	public static int height = maxScreenDimension;
    /**
     * Assigned in onCreate, which the service runs before any onHandleIntent call. Read there for
     * per-widget keys suffixed with the widget id.
     */
    private SharedPreferences prefs = null;

	public UpdateWidgetService() {
		super("UpdateWidgetService");
	}
	
	public UpdateWidgetService(String name) {
		super(name);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		try {
            // With readAgain false, the XML defaults are applied only if they were never applied
            // before, so values the user already changed are kept.
            PreferenceManager.setDefaultValues(this, R.xml.widget_preference, false);
            
	        DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());	
	        minScreenDimension = Math.min(metrics.widthPixels, metrics.heightPixels);
			maxScreenDimension = Math.max(metrics.widthPixels, metrics.heightPixels);
			width = height = minScreenDimension;
			Log.w(TAG,"Width, height: " + width + " " + height);
			
		} catch (Exception e) {
			Log.e(TAG,e.toString(),e);
		}
	}
	
	/**
	 * Key is "visibility" plus the widget id. The default false means a widget with no stored flag
	 * is treated as having its buttons hidden.
	 */
	static boolean loadActionButtonsVisibilityPref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(WidgetPreferences.PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean("visibility" + appWidgetId, false);
    }

	/**
	 * commit writes synchronously, so a load made right after, in this or the next intent, sees
	 * the new value.
	 */
	static void saveActionButtonsVisibilityPref(Context context, int appWidgetId, boolean visibility) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(WidgetPreferences.PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putBoolean("visibility" + appWidgetId, visibility);
        prefs.commit();
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(TAG,"Called");
		int[] allWidgetIds;
		int appWidgetId;
		String customExtras = null;
		boolean updateHardWork = false;
		try {
			if (intent == null) {
				Log.i(TAG, "Intent null.");
				return;
			}
			AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
			Intent upnextIntent = new Intent(getApplicationContext(), UpdateWidgetService.class);
	   		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
			    
	   		// An id array yields a plain refresh: customExtras stays null and updateHardWork
	   		// false. A single id sets updateHardWork and reads the action name. A missing single
	   		// id falls back to 0.
	   		if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) { 
		   		allWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		   	} else {
		   		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,0);
		   		allWidgetIds = new int[] {appWidgetId};
		   		updateHardWork = true;
		   		customExtras = intent.getStringExtra("customExtras");
		   	}
		   	
			Log.w(TAG,"allWidgetIds:" + String.valueOf(allWidgetIds.length));
			// timeInterval, in minutes, only shrinks, to the smallest intervalPhoto among
			// refreshed widgets. For intervals 15 and 45 it ends at 15. If no widget goes below
			// 30, no repeating alarm is set.
			int MIN_INTERVAL = 30;
			int timeInterval = MIN_INTERVAL;

		   	for (int widgetId : allWidgetIds) {
			   	// A fresh RemoteViews holds only what is set on it. The taps' partial updates merge
			   	// it into the widget's views, so the photo stays; only a refresh replaces them.
			   	RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_main);
			   	prepareWidgetClicks(widgetId, remoteViews, getApplicationContext());
				appWidgetManager.partiallyUpdateAppWidget(widgetId, remoteViews);
				PendingIntent upnextPending;
			   	// Null or "UPDATE_ONE_WIDGET" falls to the refresh branch. Any other unmatched
			   	// name does nothing beyond the click re-binding above.
			   	if (customExtras != null && !customExtras.equals("UPDATE_ONE_WIDGET")) {
			   		if (customExtras.equals("RESIZE_ONE_WIDGET")) {
			   			//Resize in progress: reload the widget after a short delay.
			   			upnextIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
			   			// The per-widget data URI is part of intent matching, so each widget gets
			   			// its own PendingIntent and alarm even though the request code is always
			   			// 0. The alarm carries the id array, so it returns through the refresh
			   			// branch.
			   			upnextIntent.setData(Uri.withAppendedPath(Uri.parse("cww://widget/id/"), String.valueOf(widgetId)));
			   			upnextPending = PendingIntent.getService(this, 0, upnextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 2 * 1000, upnextPending);
			   			Log.i(TAG, "Resize in progress... reload bitmap in 2 seconds...");
			   		} else if (customExtras.equals("WIDGET_ACTION")) {
		   	        	// Stored as a string and parsed. The default "0" skips the app launch. A
		   	        	// non-numeric value throws, and the outer catch then abandons the
		   	        	// remaining widgets.
		   	        	int action_w = Integer.parseInt(prefs.getString("action_w"+String.valueOf(widgetId),"0")); 
		   	        	String action_class = prefs.getString("action_class"+String.valueOf(widgetId), "");
		   	        	
		   	        	if (action_w != 0) {
		   	        		if (action_class.length() > 0) {
		   	        			String action_package = prefs.getString("action_package"+String.valueOf(widgetId), "");
		   	        			Log.i(TAG,"Starting app:"+action_class);
		   	        			Intent viewIntent = new Intent(Intent.ACTION_MAIN);
		   	    				viewIntent.setComponent(new ComponentName(action_package, action_class));
		   	    				viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		   	    				startActivity(viewIntent);
		   	        		}
		   	        	}
		   	        	// A tap on the widget root also closes the action buttons if they were
		   	        	// open and clears the stored flag. If they were already hidden, nothing
		   	        	// more is sent.
		   	        	boolean visibility = loadActionButtonsVisibilityPref(getApplicationContext(), widgetId);
		   	        	if (visibility) {
		   	        		remoteViews.setViewVisibility(R.id.action_buttons, View.GONE);
		   	        		saveActionButtonsVisibilityPref(getApplicationContext(), widgetId, !(visibility));
		   	        		appWidgetManager.partiallyUpdateAppWidget(widgetId, remoteViews);
		   	        	}
			   		} else if (customExtras.equals("SHOW_BUTTONS")) {
				   		// Toggles the buttons: a stored true hides them and saves false, a stored
				   		// false shows them and saves true.
				   		boolean visibility = loadActionButtonsVisibilityPref(getApplicationContext(), widgetId);
				   		if (visibility)
				   			remoteViews.setViewVisibility(R.id.action_buttons, View.GONE);
				   		else
				   			remoteViews.setViewVisibility(R.id.action_buttons, View.VISIBLE);
				   		
				   		saveActionButtonsVisibilityPref(getApplicationContext(), widgetId, !(visibility));
				   		appWidgetManager.partiallyUpdateAppWidget(widgetId, remoteViews);
			   		} else if (customExtras.equals("FULL_SCREEN_VIEW")){
			   	    	// Buttons are closed and the flag reset before leaving the widget, so it
			   	    	// is in its plain state when the user returns.
			   	    	remoteViews.setViewVisibility(R.id.action_buttons, View.GONE);
			   	    	saveActionButtonsVisibilityPref(getApplicationContext(), widgetId, false);
			   	    	appWidgetManager.partiallyUpdateAppWidget(widgetId, remoteViews);
			   	    	Intent activityIntent = new Intent(getApplicationContext(), PhotoFullScreen.class);			   	    	
				    	activityIntent.setAction(Intent.ACTION_VIEW);
			   	        activityIntent.putExtra("widget_id", widgetId);
				    	Uri data = Uri.withAppendedPath(Uri.parse("cww://widget/id/"), String.valueOf(widgetId));
				    	activityIntent.setData(data);
				    	activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        startActivity(activityIntent);  
			   		} else if (customExtras.equals("SETTINGS_VIEW")){
			   	    	remoteViews.setViewVisibility(R.id.action_buttons, View.GONE);
			   	    	saveActionButtonsVisibilityPref(getApplicationContext(), widgetId, false);
			   	    	appWidgetManager.partiallyUpdateAppWidget(widgetId, remoteViews);
			   	    	Intent activityIntent = new Intent(getApplicationContext(), WidgetPreferences.class);			   	    	
				        activityIntent.setAction(Intent.ACTION_VIEW);
				        activityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				    	Uri data = Uri.withAppendedPath(Uri.parse("cww://widget/id/"), String.valueOf(widgetId));
				    	activityIntent.setData(data);
				    	activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        startActivity(activityIntent);  
			   		}
			   	} else {
			   		// A refresh uses updateAppWidget, which replaces all views. The buttons are
			   		// hidden and the flag reset so they agree. The "Loading..." status shows
			   		// unless showstatus_w is false, and it defaults to true.
			   		remoteViews.setViewVisibility(R.id.action_buttons, View.GONE); 
			   		saveActionButtonsVisibilityPref(getApplicationContext(), widgetId, false);
			   		if ((prefs.getBoolean("showstatus_w"+String.valueOf(widgetId), true))) {
			   			remoteViews.setViewVisibility(R.id.status, View.VISIBLE);
			   			remoteViews.setTextViewText(R.id.status, "Loading...");
			   			Log.w(TAG,"Updating widget:"+String.valueOf(widgetId));
			   		}
					
					appWidgetManager.updateAppWidget(widgetId, remoteViews);
					// An empty type marks a widget that is not configured. It gets only the blank
					// update, with no worker and no alarms.
					if (prefs.getString("type_w"+String.valueOf(widgetId), "").equals("")) {
						/* do nothing */
					} else {
				        String textIntervalPhoto = prefs.getString("intervalPhoto_w"+String.valueOf(widgetId), "30");
				        int intervalPhoto = Integer.parseInt(textIntervalPhoto);
				        if (intervalPhoto < timeInterval) 
				        	timeInterval = intervalPhoto;
				        
						// The 30-second alarm is set before WidgetWorker.run, so if the work
						// throws or the process dies, the service is started again to retry. On
						// success, setting the same PendingIntent replaces that alarm with one
						// 86,400,000,000 ms away, which is 1000 days.
						upnextIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
						upnextIntent.setData(Uri.withAppendedPath(Uri.parse("cww://widget/id/"), String.valueOf(widgetId)));
						upnextPending = PendingIntent.getService(this, 0, upnextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 30 * 1000, upnextPending);
						WidgetWorker.run(appWidgetManager, widgetId, remoteViews, updateHardWork, getApplicationContext());
						Log.w(TAG, "Hard work done!");
						//Work finished: move the pending retry alarm far into the future.
						alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 86400000000L, upnextPending);
					}
			   	}
			}   
		   	if (timeInterval < MIN_INTERVAL) {
				//Schedule next round!
		   		Log.i(TAG, "Setting an alarm to wakeup this service in minutes: " + timeInterval);
				// minutes become milliseconds here: 15 * 1000 * 60 = 900000. upnextIntent still
				// holds whatever data URI the loop last set on it.
				upnextIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
				PendingIntent upnextPending = PendingIntent.getService(this, 0, upnextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + timeInterval * 1000 * 60, upnextPending);
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
	}

	/**
	 * Binds five tap targets. Each broadcast's action equals one of the customExtras names handled
	 * in onHandleIntent, and each carries the widget id both as an extra and in the data URI.
	 */
	public static void prepareWidgetClicks(int widgetId, RemoteViews remoteViews, Context context) {
		//Each tap target broadcasts its action to TVWidgetProvider.
    	Intent widgetActivity = new Intent(context, TVWidgetProvider.class);
    	widgetActivity.setAction("WIDGET_ACTION");
    	widgetActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    	Uri data = Uri.withAppendedPath(Uri.parse("cww://widget/id/"), String.valueOf(widgetId));
    	widgetActivity.setData(data);
    	// Different actions keep these five PendingIntents apart despite the shared request code
    	// 0. FLAG_UPDATE_CURRENT refreshes the extras of an existing matching one.
    	PendingIntent widgetPendingActivity = PendingIntent.getBroadcast(context, 0, widgetActivity, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.widget_root, widgetPendingActivity);
        
		Intent optionActivity = new Intent(context, TVWidgetProvider.class);
		optionActivity.setAction("SHOW_BUTTONS");
		optionActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		data = Uri.withAppendedPath(Uri.parse("cww://widget/id/"), String.valueOf(widgetId));
		optionActivity.setData(data);
	    PendingIntent optionPendingActivity = PendingIntent.getBroadcast(context, 0, optionActivity, PendingIntent.FLAG_UPDATE_CURRENT);
	    remoteViews.setOnClickPendingIntent(R.id.option_hotspot, optionPendingActivity);
	    
		Intent refreshActivity = new Intent(context, TVWidgetProvider.class);
		refreshActivity.setAction("UPDATE_ONE_WIDGET");
		refreshActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		data = Uri.withAppendedPath(Uri.parse("cww://widget/id/"), String.valueOf(widgetId));
		refreshActivity.setData(data);
	    PendingIntent refreshPendingActivity = PendingIntent.getBroadcast(context, 0, refreshActivity, PendingIntent.FLAG_UPDATE_CURRENT);
	    remoteViews.setOnClickPendingIntent(R.id.refresh, refreshPendingActivity);
	    
		Intent fsActivity = new Intent(context, TVWidgetProvider.class);
		fsActivity.setAction("FULL_SCREEN_VIEW");
		fsActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		data = Uri.withAppendedPath(Uri.parse("cww://widget/id/"), String.valueOf(widgetId));
		fsActivity.setData(data);
	    PendingIntent fsPendingActivity = PendingIntent.getBroadcast(context, 0, fsActivity, PendingIntent.FLAG_UPDATE_CURRENT);
	    remoteViews.setOnClickPendingIntent(R.id.view_full_screen, fsPendingActivity);
	    
		Intent configActivity = new Intent(context, TVWidgetProvider.class);
		configActivity.setAction("SETTINGS_VIEW");
		configActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		data = Uri.withAppendedPath(Uri.parse("cww://widget/id/"), String.valueOf(widgetId));
		configActivity.setData(data);
	    PendingIntent configPendingActivity = PendingIntent.getBroadcast(context, 0, configActivity, PendingIntent.FLAG_UPDATE_CURRENT);
	    remoteViews.setOnClickPendingIntent(R.id.view_config, configPendingActivity);

	}

}
