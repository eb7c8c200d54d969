/*
 * The start: runs the app in its host, Robolectric, as a phone would, with the stub services
 * answering. The launcher adds a widget and opens WidgetPreferences for it, the user presses back,
 * and the system does its part (started services run, due alarms fire). It saves screenshots of
 * the settings screen and of the widget under target/ and prints what it did. Run it with
 * mvn test -Dtest=LauncherHost (see README.md).
 */
package stubs;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.lansatec.lwwp.WidgetPreferences;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import org.robolectric.android.controller.ActivityController;

@RunWith(HostRunner.class)
public class LauncherHost {
	@Test
	public void start() throws Exception {
		AndroidHost.setUp(true);
		// The real system sends no first update while a configure screen is pending; here the
		// widget gets it at once.
		int id = AndroidHost.addWidget();
		say("launcher: added widget " + id + " of TVWidgetProvider; the system sent it an update");
		say("system: ran " + AndroidHost.runServices() + " started service(s)");

		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		ActivityController<WidgetPreferences> screen = Robolectric.buildActivity(WidgetPreferences.class, configure).setup();
		say("launcher: opened WidgetPreferences for widget " + id);
		File settings = AndroidHost.screenshot(screen.get().getWindow().getDecorView(), new File("target/screenshots/settings.png"));
		say("screenshot: " + settings);

		screen.get().onBackPressed();
		screen.pause().stop().destroy();
		// A real launcher removes the widget on RESULT_CANCELED; this one keeps it.
		say("user: pressed back; the screen closed with result " + (org.robolectric.Shadows.shadowOf(screen.get()).getResultCode() == android.app.Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED"));
		AndroidHost.idle();
		say("system: ran " + AndroidHost.runServices() + " started service(s)");
		Thread.sleep(100);
		say("system: fired " + AndroidHost.fireDueAlarms() + " due alarm(s); ran " + AndroidHost.runServices() + " service(s)");

		File widget = AndroidHost.screenshot(AndroidHost.widgetView(id, 600, 600), new File("target/screenshots/widget.png"));
		say("screenshot: " + widget);
	}

	static void say(String line) {
		System.out.println("[start] " + line);
	}
}
