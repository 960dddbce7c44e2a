/*
 * Receives storage-mount and package broadcasts and keeps the app cache in step with them. On a
 * mount, it resets the cache and starts a fresh app load, unless the cache was initialised within
 * the last 1.5 seconds. For any other action, it reads the package name from the intent data. An
 * added package is rechecked for movability and updated in the cache; if it could go to SD but is
 * not there, a notification that opens Move2SD is posted. A removal that is not part of a
 * replacement deletes the package's cache row.
 */
package net.peltetix.move2sd.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Calendar;

import net.peltetix.move2sd.Move2SD;
import net.peltetix.move2sd.R;
import net.peltetix.move2sd.cache.CacheStore;
import net.peltetix.move2sd.loader.AppLoaderStarter;
import net.peltetix.move2sd.model.AppInfo;
import net.peltetix.move2sd.util.AppInfos;

public class Move2SDReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {	
		if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
			
			// This holds a stored timestamp, in milliseconds, that is compared with the current
			// time below.
			long cacheInitializationTime = CacheStore.getInstance(context).getParameter("cache_initialization_time");
			long currentTime = Calendar.getInstance().getTime().getTime();
			
			// This skips mounts that arrive just after an initialisation. For example,
			// initialisation at t and a mount at t+1000 ms leads to no reload.
			if(currentTime - cacheInitializationTime > 1500L) {
				Log.d("Move2SD", "Move2SD initialization");
				CacheStore.getInstance(context).resetCache();
				AppLoaderStarter.load(null, false, false, context, null);
			}
			
		} else {
			final String PACKAGE_PREFIX = "package:";
			// Data such as "package:com.example.app" yields "com.example.app" once the prefix is
			// cut off.
			String packageName = intent.getDataString().substring(PACKAGE_PREFIX.length());
			PackageManager packageManager = context.getPackageManager();
			// If the package cannot be resolved, as after an uninstall, only a removal touches the
			// cache: its row is removed by package name.
			try {
				PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
				AppInfo newApp = AppInfos.create(packageInfo, true,
						packageManager);
				if (newApp != null) {
					if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
						// Movability is refreshed before isMovableSd is read, so the notification
						// test sees current values.
						AppInfos.refreshMovable(context, newApp);
						if (newApp.isMovableSd() && !newApp.isOnSd()) {
							NotificationManager nm = (NotificationManager) context
									.getSystemService(Context.NOTIFICATION_SERVICE);
							Notification notif = new Notification(
									R.drawable.status,
									context.getString(R.string.notif_ticker_move2sd),
									System.currentTimeMillis());
							Intent notificationIntent = new Intent(context,
									Move2SD.class);
							PendingIntent contentIntent = PendingIntent
									.getActivity(context, 0, notificationIntent,
											0);
							notif.setLatestEventInfo(context, newApp.getLabel(),
									                 context.getString(R.string.notif_msg_move2sd),
									                 contentIntent);
							// A fixed id means each new notification replaces the previous one,
							// rather than stacking.
							final int NOTIF = 1;
							nm.notify(NOTIF, notif);
						}
						CacheStore.getInstance(context).updateTask(newApp);
					} else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent
							.getAction())
							&& !intent.getExtras().getBoolean(
									Intent.EXTRA_REPLACING)) { 
						// EXTRA_REPLACING is true when the removal is part of an update, so the
						// cache row is kept for the add that follows.
						CacheStore.getInstance(context).removeTask(newApp);
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())
						&& !intent.getExtras().getBoolean(Intent.EXTRA_REPLACING)) {
					// With no PackageInfo available, removeTask gets an AppInfo whose only field
					// set is the package name.
					AppInfo removedApp = new AppInfo();
					removedApp.setPackageName(packageName);
					CacheStore.getInstance(context).removeTask(removedApp);
				}
			}
		}
	}
}
