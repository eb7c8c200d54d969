/*
 * Stand-in for the parts of the Android system that Robolectric leaves to its caller: the device's
 * set-up (the stub web services, the media store stand-in, a location fix, WIFI), a launcher that
 * adds widgets, the system's partial widget update, and the system's part of a run: started services
 * run, due alarms fire, and the app's background work is waited for. The start (LauncherHost) and
 * the tests run the app through it.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;

import com.lansatec.lwwp.R;
import com.lansatec.lwwp.TVWidgetProvider;
import com.lansatec.lwwp.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class AndroidHost {
	public static final double LAT = 45.815, LON = 15.982;

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** The device as the app finds it: services reachable, albums, a location fix, WIFI on or off. */
	public static void setUp(boolean wifi) throws Exception {
		StubServices.start();
		// AsyncTasks run their background work at once; their results reach the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(LAT);
		fix.setLongitude(LON);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		wifi(wifi);
	}

	/** WIFI connects or drops; a NetworkInfo that the app holds already keeps the old state. */
	public static void wifi(boolean on) {
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/**
	 * The system's partial widget update, which Robolectric's AppWidgetManager lacks: the update is
	 * merged into the widget's last views, which the launcher then shows; before a full update it is
	 * ignored. robolectric.properties registers it.
	 */
	@Implements(AppWidgetManager.class)
	public static class WidgetUpdates extends ShadowAppWidgetManager {
		private final Map<Integer, RemoteViews> last = new HashMap<>();

		@Implementation
		@Override
		protected void updateAppWidget(int id, RemoteViews views) {
			last.put(id, views);
			super.updateAppWidget(id, views);
		}

		@Implementation
		protected void partiallyUpdateAppWidget(int id, RemoteViews views) {
			RemoteViews merged = last.get(id);
			if (merged != null) {
				// The merge changes in place the RemoteViews that the app passed in its last full
				// update, while the real system merges into its own parceled copy.
				merged.mergeRemoteViews(views);
				updateAppWidget(id, merged);
			}
		}
	}

	/** The launcher adds a widget of the app's provider; the system sends it its first update. */
	public static int addWidget() {
		return shadowOf(AppWidgetManager.getInstance(context())).createWidget(TVWidgetProvider.class, R.layout.widget_main);
	}

	/** The widget's view, laid out at width x height pixels. */
	public static View widgetView(int id, int width, int height) {
		View view = shadowOf(AppWidgetManager.getInstance(context())).getViewFor(id);
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		return view;
	}

	/** Runs the main looper and the app's background work until nothing is left to do. */
	public static void idle() throws Exception {
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Utils.executor.submit(() -> { }).get();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs one started service's work as the system does; false when none is waiting. */
	public static boolean runNextService() throws Exception {
		idle();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (intent == null)
			return false;
		@SuppressWarnings("unchecked")
		Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
		IntentService service = Robolectric.buildService(type, intent).create().get();
		// Unlike the system, which calls onStartCommand and runs onHandleIntent on the service's
		// worker thread, this skips onStartCommand, calls onHandleIntent on the calling thread and
		// works only for IntentService subclasses.
		Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		work.setAccessible(true);
		work.invoke(service, intent);
		service.onDestroy();
		idle();
		return true;
	}

	/** Runs every started service, and those that they start; returns how many ran. */
	public static int runServices() throws Exception {
		int n = 0;
		while (runNextService())
			n++;
		return n;
	}

	/** Fires the alarms due by now; returns how many fired. */
	public static int fireDueAlarms() throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
		int n = 0;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Alarms fire only when a caller asks, not when their time comes as on a device.
			if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
				alarms.fireAlarm(alarm);
				n++;
			}
		}
		idle();
		return n;
	}

	/** Draws a view into a PNG file. */
	public static File screenshot(View view, File file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
