/*
 * Keeps every instance of the widget in step with the system auto-rotate setting. onCreate starts
 * a worker thread and registers an observer on that setting. Each setting change, and each start
 * command, rebuilds the widget view: its background and alpha show the state, and its click sends
 * the provider an update broadcast flagged as a click. The provider then flips the setting, which
 * fires the observer and redraws the widget. onDestroy unregisters the observer and ends the
 * thread.
 */
package com.solrolix.autorotatewidget.service;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.Settings;
import android.widget.RemoteViews;

import com.solrolix.autorotatewidget.R;
import com.solrolix.autorotatewidget.provider.RotateWidgetProvider;

@SuppressWarnings("deprecation")
public class RotateWidgetService extends Service {
	
	/**
	 * onChange runs on the handler given to the constructor, here the worker thread, so redraws
	 * stay off the main thread.
	 */
	public class RotateWidgetProviderObserver extends ContentObserver {
		private Context context;

		RotateWidgetProviderObserver(Context ctx, Handler handler) {
			super(handler);
			context = ctx;
		}

		@Override
		public void onChange(boolean selfChange) {
			updateRemoteViews(context);
		}
	}
	
	private static boolean getAutoOrientationEnabled(ContentResolver resolver) {
		try {
			return Settings.System.getInt(resolver,
			  Settings.System.ACCELEROMETER_ROTATION) == 1;
		} catch (Settings.SettingNotFoundException snfe) {
			return false;
		}
	}
	
	private HandlerThread thread;
	private Handler queue;
	private Boolean created = false;
	private RotateWidgetProviderObserver observer;
	
	@Override
	public void onCreate() {	
		// Guards against registering a second observer or starting a second thread on this
		// instance.
		if(!created) {
			created = true;
			
			thread = new HandlerThread("RotateWidgetProvider-worker");
			thread.start();
			queue = new Handler(thread.getLooper());
			
			ContentResolver resolver = getApplicationContext().getContentResolver();
			observer = new RotateWidgetProviderObserver(getApplicationContext(), queue);
			// Passing true also reports changes to URIs below this one.
			resolver.registerContentObserver(Settings.System
					 .getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, observer);
			
			super.onCreate();	
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		updateRemoteViews(getApplicationContext());
		
		// START_STICKY asks the system to recreate the service after it is killed, so onCreate
		// registers the observer again.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Stop listening for rotation changes and end the worker thread
		if (observer != null) {
			getApplicationContext().getContentResolver().unregisterContentObserver(observer);
		}
		if (thread != null) {
			thread.quit();
		}
		// Cleared so that nothing uses a quit looper or an unregistered observer after
		// destruction.
		thread = null;
		queue = null;
		observer = null;
		
		super.onDestroy();
	}
	
	private void updateRemoteViews(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName thisWidget = new ComponentName(context, RotateWidgetProvider.class);
		// Every placed instance gets the same view below.
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		
		RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_main);
		if (getAutoOrientationEnabled(context.getContentResolver())) {
			remoteView.setInt(R.id.button1, "setBackgroundResource", R.drawable.background_active);
			// Full opacity (255) when on, and 94 out of 255, about 37%, when off.
			remoteView.setInt(R.id.button1, "setAlpha", 255);
		} else {
			remoteView.setInt(R.id.button1, "setBackgroundResource", R.drawable.background);
			remoteView.setInt(R.id.button1, "setAlpha", 94);	
		}
		
		Intent intent = new Intent(context, RotateWidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
		// This extra is what makes the provider's onUpdate flip the setting.
		intent.putExtra(RotateWidgetProvider.EXTRA_WIDGET_CLICK, true);
		
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
		// with the latest widget ID list.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteView.setOnClickPendingIntent(R.id.button1, pendingIntent);
		appWidgetManager.updateAppWidget(allWidgetIds, remoteView);
	}

}
