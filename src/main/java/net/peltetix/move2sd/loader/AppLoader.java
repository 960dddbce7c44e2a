/*
 * Background thread that builds the app list either from the cache store or by scanning the
 * package manager, then sorts it and groups it by storage location. When the cache is not yet
 * initialized, each scanned app gets its movable flag from its manifest, and the set is saved to
 * the cache. The grouped map is posted through the handler, so the listener runs on the handler's
 * thread. Without a handler the result is dropped.
 */
package net.peltetix.move2sd.loader;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.peltetix.move2sd.cache.CacheStore;
import net.peltetix.move2sd.model.AppInfo;
import net.peltetix.move2sd.model.SortOrder;
import net.peltetix.move2sd.model.StorageLocation;
import net.peltetix.move2sd.util.AppInfos;

public final class AppLoader extends Thread {
	
	private SortOrder order;
	
	private boolean loadDetails;
	
	private boolean useCache;
	
	private Context context;
	
	private Handler handler;
	
	/**
	 * Package-private so that ResultPoster can call it from the handler's thread.
	 */
	AppListener listener;
	
	public AppLoader(SortOrder order, boolean loadDetails, boolean useCache, Context context,
			AppListener listener, Handler handler) {
		super();
		this.order = order;
		this.handler = handler;
		this.context = context;
		this.listener = listener;
		this.loadDetails = loadDetails;
		this.useCache = useCache;
	}

	/**
	 * Collects one AppInfo per package, including packages flagged as uninstalled. Packages that
	 * vanish between the listing and getPackageInfo are skipped. The HashSet keeps one entry per
	 * package name, since AppInfo equality uses it.
	 */
	private static Set scanInstalledApps(Context context, boolean loadDetails) {
		Set set = new HashSet();
		PackageManager packageManager = context.getPackageManager();
		List<ApplicationInfo> packages = packageManager.getInstalledApplications(
				PackageManager.GET_UNINSTALLED_PACKAGES);
		for (ApplicationInfo applicationInfo : packages) {
			try {
				PackageInfo packageInfo = packageManager.getPackageInfo(applicationInfo.packageName, 0);
				AppInfo appInfo = AppInfos.create(packageInfo, loadDetails, packageManager);
				if (appInfo != null) {
					set.add(appInfo);
				}
			} catch (PackageManager.NameNotFoundException e) {
				// Ignore
			}
		}
		return set;
	}
	
	public final void run() {
		CacheStore cacheStore = CacheStore.getInstance(context);
		Collection allApps = null;
		Set scannedApps = null;
		// Uses cached entries only when the 'cache_initialized' parameter equals 1, and otherwise
		// runs a full scan.
		boolean cacheInitialized = cacheStore.getParameter("cache_initialized") == 1;
		if (cacheInitialized) {
			Log.d("Move2SD", "Move2SD list apps from cache");
			allApps = cacheStore.loadTasks(context, useCache);
			scannedApps = (Set) allApps;
		} else {
			Log.d("Move2SD", "Move2SD list apps from packageManager");
			try {
				scannedApps = scanInstalledApps(context, loadDetails);
				try {
					for (AppInfo app : (Set<AppInfo>) scannedApps) {
						AppInfos.refreshMovable(context, app);
					}
					cacheStore.saveTasks(scannedApps);
				} catch (Exception e) {
					// keep the scanned apps even if refreshing or caching fails
				}
				allApps = scannedApps;
			} catch (Exception e) {
				// scanning failed, nothing to list
				scannedApps = new HashSet();
				allApps = scannedApps;
			}
		}
		cacheStore.loadMovableStatus(scannedApps);
		// Every location gets a list up front, so the listener finds all keys even for empty
		// groups.
		Map appsByLocation = new HashMap();
		for (StorageLocation location : StorageLocation.values()) {
			appsByLocation.put(location, new ArrayList());
		}
		// Sorting happens before grouping, and appending in that order keeps each group's list
		// sorted too.
		if (order != null) {
			Comparator comparator = order.createComparator();
			List allAppsList = new ArrayList(allApps);
			if (comparator != null) {
				Collections.sort(allAppsList, comparator);
			}
			allApps = allAppsList;
		}
		for (AppInfo app : (Collection<AppInfo>) allApps) {
			((Collection) appsByLocation.get(StorageLocation.forApp(app))).add(app);
		}
		if (handler != null) {
			handler.post(new ResultPoster(this, appsByLocation));
		}
	}

}
