/*
 * Drives the rotation widget the way a launcher and the system would, and checks the
 * accelerometer-rotation setting and the drawn buttons. Each test binds two widget ids to the
 * provider. It then sends the provider broadcasts, starts whatever service the provider asked for,
 * and clicks the first widget's button. Work is run in a fixed order: the main looper first, then
 * the thread named "RotateWidgetProvider-worker", then any requested service start. The assertions
 * read every bound widget's view, so a redraw must reach all ids and not only the tapped one.
 */
package com.solrolix.autorotatewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageButton;

import com.solrolix.autorotatewidget.provider.RotateWidgetProvider;
import com.solrolix.autorotatewidget.service.RotateWidgetService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/** Robolectric is the host: the launcher's broadcasts, the system's service start and the widget views. */
@RunWith(RobolectricTestRunner.class)
public class RotateWidgetTest {

	private static final String ROTATION = Settings.System.ACCELEROMETER_ROTATION;
	/**
	 * Used to check that no content observer stays registered on the setting after the service is
	 * destroyed.
	 */
	private static final Uri ROTATION_URI = Settings.System.getUriFor(ROTATION);
	private static final int[] WIDGET_IDS = {1, 2};

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The shadow keeps the views applied to each bound id, so getViewFor shows what was last drawn
	 * for that widget.
	 */
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	/**
	 * Stays null until a service start is seen, so destroyService skips tests that never start
	 * one.
	 */
	private ServiceController<RotateWidgetService> service;

	@Before
	public void bindWidgets() {
		for (int id : WIDGET_IDS) {
			widgets.bindAppWidgetId(id, new ComponentName(app, RotateWidgetProvider.class));
		}
	}

	/** The system ends the service with the test, as it does with the process. */
	@After
	public void destroyService() {
		if (service != null) {
			service.destroy();
		}
	}

	/** Sends the provider a broadcast as the launcher does, then runs the service that it asked for. */
	private void broadcast(String action) {
		Intent intent = new Intent(action).setClass(app, RotateWidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, WIDGET_IDS);
		app.sendBroadcast(intent);
		runStartedService();
	}

	private void runStartedService() {
		// Idling delivers the queued broadcast to the provider; only after that can a start
		// request be dequeued by getNextStartedService.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		if (started != null) {
			// The service is created once; later start intents reach the same instance's
			// startCommand, as repeated startService calls would.
			if (service == null) {
				service = Robolectric.buildService(RotateWidgetService.class, started).create();
			}
			service.withIntent(started).startCommand(0, 1);
		}
	}

	private void tap() {
		// Only the first widget is clicked; assertShows then checks both ids.
		widgets.getViewFor(WIDGET_IDS[0]).findViewById(R.id.button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Idled after the main looper, so work posted during the click handling runs before the
		// service is started.
		shadowOf(worker()).idle();
		runStartedService();
	}

	private Looper worker() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			// Matches by thread name alone; returns null when no such thread exists.
			if (looper.getThread().getName().equals("RotateWidgetProvider-worker")) {
				return looper;
			}
		}
		return null;
	}

	private void assertShows(boolean on) {
		for (int id : WIDGET_IDS) {
			ImageButton button = widgets.getViewFor(id).findViewById(R.id.button1);
			assertEquals(on ? R.drawable.background_active : R.drawable.background,
					shadowOf(button.getBackground()).getCreatedFromResId());
			// The icon alpha is 255 (fully opaque) when on and 94 when off.
			assertEquals(on ? 255 : 94, button.getImageAlpha());
		}
	}

	@Test
	public void addingTheWidgetDrawsTheCurrentStateAndLeavesTheSettingAlone() {
		broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

		assertNotNull(service);
		assertShows(false);
		// A null value shows the update only read the setting and never wrote it.
		assertNull(Settings.System.getString(app.getContentResolver(), ROTATION));
	}

	@Test
	public void aSystemUpdateLeavesAnEnabledSettingOnAndDrawsItOn() {
		Settings.System.putInt(app.getContentResolver(), ROTATION, 1);

		broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

		assertEquals(1, Settings.System.getInt(app.getContentResolver(), ROTATION, -1));
		assertShows(true);
	}

	@Test
	public void tappingFlipsAMissingSettingOnThenOffAndRedrawsEveryWidget() {
		broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

		tap();
		// getInt's -1 default would reveal a missing value; here the first tap on a missing
		// setting stores 1.
		assertEquals(1, Settings.System.getInt(app.getContentResolver(), ROTATION, -1));
		assertShows(true);

		tap();
		assertEquals(0, Settings.System.getInt(app.getContentResolver(), ROTATION, -1));
		assertShows(false);
	}

	@Test
	public void aChangeFromElsewhereRedrawsEveryWidgetOnTheWorkerThread() {
		broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

		Settings.System.putInt(app.getContentResolver(), ROTATION, 1);
		// The change reaches the widgets only after the worker looper runs.
		shadowOf(worker()).idle();

		assertShows(true);
	}

	@Test
	public void removingTheLastWidgetStopsTheServiceAndItsObserverAndWorker() throws InterruptedException {
		broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		// The thread is captured before disabling, since the lookup by name is not needed
		// afterwards.
		Thread thread = worker().getThread();

		broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
		assertNotNull(shadowOf(app).getNextStoppedService());
		service.destroy();

		assertTrue(shadowOf(app.getContentResolver()).getContentObservers(ROTATION_URI).isEmpty());
		// The join is bounded to 5000 ms, so a worker that keeps running fails the next assertion
		// instead of hanging the test.
		thread.join(5000);
		assertFalse(thread.isAlive());
	}
}
