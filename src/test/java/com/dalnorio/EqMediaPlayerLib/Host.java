/*
 * A Robolectric test host that plays the device's part for the app's services. service() builds
 * each service once, creates it, caches it by class name and registers its binder, so that binds
 * for that intent connect to it. run() idles the main looper, delivers each recorded start to
 * onStartCommand, destroys services that were recorded as stopped, and then polls a condition
 * until it holds or 20 seconds of real time pass. The static helpers pick a side-menu entry and
 * collect the visible texts of a view tree.
 */
package com.dalnorio.EqMediaPlayerLib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the Android host's part under Robolectric, which only records startService and
 * bindService: creates the app's services, answers their binds, delivers the start and stop
 * intents the app sends, and runs the main looper while background work finishes.
 */
public class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name and shared by service() and run(). A stopped service is removed from the
	 * map, so the next start or service() call creates a new instance.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Incremented before each delivered start, so ids begin at 1 and rise by one per
	 * onStartCommand call across all services.
	 */
	private int startId = 0;

	public Host() {
		// as on a device, the wall clock is the real one and unbinding does not call onServiceDisconnected
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		// a background task of the previous test (album art) that reaches the provider after
		// Robolectric's reset leaves it bound to that test's app and database: bind it to this app
		Robolectric.setupContentProvider(MediaProvider.class, Authority.CONTENT_AUTHORITY);
		// Creating both services here registers their binders before any activity is built, so
		// binds made while the activity is set up find them.
		service(PlayerService.class);
		service(MediaScanner.class);
	}

	/**
	 * Returns the cached instance while the service is alive. Otherwise it builds and creates the
	 * service for the plain component intent, caches the controller, and registers the onBind
	 * result for that exact intent.
	 */
	public <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> c = services.get(cls.getName());
		if (c == null) {
			Intent intent = new Intent(app, cls);
			c = Robolectric.buildService(cls, intent).create();
			services.put(cls.getName(), c);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(app, cls), c.get().onBind(intent));
		}
		return cls.cast(c.get());
	}

	/** Delivers what the app asked of the host until nothing is pending and done holds. */
	public void run(BooleanSupplier done) {
		// The deadline is wall-clock time, so background threads get real time to finish. The loop
		// sleeps 10 ms between polls.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Running the posted main-thread work first can queue new starts or stops, which the
			// steps below then drain.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent != null) {
				try {
					Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
					// Robolectric records a bind as a start too: a bind starts nothing
					if (intent.getExtras() != null || !intent.filterEquals(new Intent(app, cls))) {
						service(cls).onStartCommand(intent, 0, ++startId);
					}
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
				// Looping back to idle lets each delivery's posted effects run before the next
				// intent is read or the condition is checked.
				continue;
			}
			intent = shadowOf(app).getNextStoppedService();
			if (intent != null) {
				ServiceController<? extends Service> c = services.remove(intent.getComponent().getClassName());
				if (c != null) c.destroy();
				continue;
			}
			// done is checked only after every queued start and stop has been handled.
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("the app did not settle");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Because the condition is always true, this returns as soon as the looper has idled and no
	 * starts or stops are pending.
	 */
	public void run() {
		run(() -> true);
	}

	/** Picks the side-menu entry of the given MainActivity.TYPE_* as a user would. */
	public static void menu(MainActivity activity, int type) {
		// The drawer is opened without animation only when the layout has one. The first adapter
		// item whose arg equals type and whose mbPlayTitle is false is clicked by position.
		// Otherwise an AssertionError is thrown.
		ListView list = (ListView) activity.findViewById(R.id.left_pane_list);
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		if (drawer != null) drawer.openDrawer(list, false);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			MenuAdapter.Item item = (MenuAdapter.Item) list.getAdapter().getItem(i);
			if (item.arg == type && !item.mbPlayTitle) {
				list.performItemClick(null, i, i);
				if (drawer != null) drawer.closeDrawer(list, false);
				return;
			}
		}
		throw new AssertionError("no menu entry " + type);
	}

	/** The texts of the shown TextViews under v, in layout order, one per line. */
	public static String texts(View v) {
		StringBuilder out = new StringBuilder();
		texts(v, out);
		return out.toString();
	}

	/**
	 * A view that is not VISIBLE hides its whole subtree. The walk is pre-order, so a parent's
	 * text comes before its children's, and TextViews with empty text add no line.
	 */
	private static void texts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
		}
	}
}
