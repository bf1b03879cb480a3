/*
 * Receives the widget's broadcasts and, for a click, flips the system auto-rotate setting.
 * onReceive records whether the broadcast carries the click extra before the base class dispatches
 * it, so onUpdate can read that flag in the `toggle` field. onUpdate also starts the service that
 * redraws the widget, and onDisabled stops it.
 */
package com.solrolix.autorotatewidget.provider;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.solrolix.autorotatewidget.service.RotateWidgetService;

@SuppressWarnings("deprecation")
public class RotateWidgetProvider extends AppWidgetProvider {

	private static void setAutoOrientationEnabled(ContentResolver resolver,
												  boolean enabled) {
		// Writes 1 for on and 0 for off; the service's observer sees this change and redraws the
		// widgets.
		Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION,
								enabled ? 1 : 0);
	}
	
	private static boolean getAutoOrientationEnabled(ContentResolver resolver) {
		try {
			return Settings.System.getInt(resolver,
										  Settings.System.ACCELEROMETER_ROTATION)
										  == 1;
		} catch (Settings.SettingNotFoundException snfe) {
			// A missing setting counts as off, so a click then turns rotation on.
			return false;
		}
	}
	
	public static final String EXTRA_WIDGET_CLICK = "EXTRA_WIDGET_CLICK";
	
	private Boolean toggle;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Must run before super.onReceive, because the base class calls onUpdate from inside that
		// call; broadcasts without the extra leave this false and only refresh.
		toggle = intent.getBooleanExtra(EXTRA_WIDGET_CLICK, false);
		super.onReceive(context, intent);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		startService(context);
		
		if(toggle) {
			// Reads and then writes the inverse, e.g. a stored 1 becomes 0.
			setAutoOrientationEnabled(context.getContentResolver(), !getAutoOrientationEnabled(context.getContentResolver()));
		}
	}

	@Override
	public void onDisabled(Context context) {
		stopService(context);
	}
	
	public static void startService(Context context) {
		Intent intent = new Intent(context, RotateWidgetService.class);
		context.startService(intent);
	}
	
	public static void stopService(Context context) {
		Intent intent = new Intent(context, RotateWidgetService.class);
		context.stopService(intent);
	}
	
}
