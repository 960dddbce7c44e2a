/*
 * Checks the app's rules one unit at a time: storage location, movability read from the APK, sort
 * comparators, size formatting, the CacheStore lifecycle and the adapter filter. setUp clears the
 * CacheStore singleton so that each test opens a fresh database. The app helper builds an AppInfo
 * whose label equals its package name, with the movable flag given.
 */
package net.peltetix.move2sd;

import static net.peltetix.move2sd.Device.*;
import static org.junit.Assert.*;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.peltetix.move2sd.adapter.SdAppAdapter;
import net.peltetix.move2sd.cache.CacheStore;
import net.peltetix.move2sd.model.AppInfo;
import net.peltetix.move2sd.model.SortOrder;
import net.peltetix.move2sd.model.StorageLocation;
import net.peltetix.move2sd.util.AppInfos;
import net.peltetix.move2sd.util.DiskUtils;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		clearCache();
	}

	private static AppInfo app(String pkg, boolean movable) {
		AppInfo app = new AppInfo();
		app.setPackageName(pkg);
		app.setLabel(pkg);
		app.setMovableSd(movable);
		return app;
	}

	@Test
	public void storageLocationPutsSdBeforeMovable() {
		AppInfo app = app("a", true);
		assertEquals(StorageLocation.MOVABLE, StorageLocation.forApp(app));
		app.setOnSd(true);
		// Being on SD outranks being movable.
		assertEquals(StorageLocation.ON_SD, StorageLocation.forApp(app));
		assertEquals(StorageLocation.INTERNAL_ONLY, StorageLocation.forApp(app("b", false)));
	}

	@Test
	public void installLocationReadFromTheApkDecidesMovable() throws Exception {
		// Only "auto" and "preferExternal" count as movable; "internalOnly" and no attribute do
		// not.
		String[] locations = { "auto", "preferExternal", "internalOnly", null };
		boolean[] movable = { true, true, false, false };
		for (int i = 0; i < locations.length; i++) {
			String pkg = "com.example.app" + i;
			install(pkg, pkg, apk(pkg, locations[i]).getPath());
			// Starts each app with the opposite flag, so the assertion proves that refreshMovable
			// overwrote it.
			AppInfo app = app(pkg, !movable[i]);
			AppInfos.refreshMovable(context, app);
			assertEquals(String.valueOf(locations[i]), movable[i], app.isMovableSd());
		}
		AppInfo system = app("com.example.app0", true);
		// A system app is never movable, even when its APK says "auto".
		system.setSystem(true);
		AppInfos.refreshMovable(context, system);
		assertFalse(system.isMovableSd());
	}

	private static String sorted(SortOrder order, List<AppInfo> apps) {
		List<AppInfo> list = new ArrayList<AppInfo>(apps);
		list.sort(order.createComparator());
		StringBuilder labels = new StringBuilder();
		for (AppInfo app : list) {
			labels.append(app.getLabel());
		}
		return labels.toString();
	}

	@Test
	public void sortOrdersByLabelSizeAndDate() {
		List<AppInfo> apps = new ArrayList<AppInfo>();
		String[] labels = { "b", "a", "c" };
		// Dates are the sizes in seconds, so size and date orders agree.
		long[] sizes = { 300, 100, 200 };
		for (int i = 0; i < 3; i++) {
			AppInfo app = app(labels[i], false);
			app.setSize(sizes[i]);
			app.setDate(new Date(sizes[i] * 1000));
			apps.add(app);
		}
		assertEquals("abc", sorted(SortOrder.ALPHABETICAL, apps));
		// Sizes 300, 200 and 100 give b, c, a: largest first. Dates 300 s, 200 s and 100 s give
		// the same order, newest first.
		assertEquals("bca", sorted(SortOrder.SIZE, apps));
		assertEquals("bca", sorted(SortOrder.DATE, apps));
	}

	@Test
	public void formatSizePicksTheUnit() {
		// 1536 / 1024 gives 1.5 kB; each unit is shown with one decimal.
		assertEquals("1.5 kB", DiskUtils.formatSize(1536, context));
		assertEquals("2.5 MB", DiskUtils.formatSize(5L * 1024 * 1024 / 2, context));
		assertEquals("3.0 GB", DiskUtils.formatSize(3L * 1024 * 1024 * 1024, context));
	}

	@Test
	public void cacheSavesUpdatesResetsAndClears() throws Exception {
		CacheStore cache = CacheStore.getInstance(context);
		AppInfo app = app("com.example.movable", true);
		cache.saveTasks(List.of(app));
		assertEquals(1, cache.getParameter("cache_initialized"));
		// The stored build time is in milliseconds, within a minute of now.
		assertTrue(Math.abs(new Date().getTime() - cache.getParameter("cache_initialization_time")) < 60000);
		AppInfo stored = app("com.example.movable", false);
		// The flag is copied from the stored row onto a separate instance with the same package.
		cache.loadMovableStatus(Set.of(stored));
		assertTrue(stored.isMovableSd());
		app.setMovableSd(false);
		cache.updateTask(app);
		cache.loadMovableStatus(Set.of(stored));
		assertFalse(stored.isMovableSd());
		app.setMovableSd(true);
		cache.updateTask(app);
		// Reset reports success, forgets the movable status and zeroes both parameters.
		assertTrue(cache.resetCache());
		cache.loadMovableStatus(Set.of(stored));
		assertFalse(stored.isMovableSd());
		assertEquals(0, cache.getParameter("cache_initialized"));
		assertEquals(0, cache.getParameter("cache_initialization_time"));
		install("com.example.movable", "Movable", "/data/app/movable.apk");
		// After the reset, loading still finds the one installed package.
		assertEquals(1, cache.loadTasks(context, false).size());
		cache.clearAll();
		assertTrue(cache.loadTasks(context, true).isEmpty());
	}

	@Test
	public void loadTasksDropsAGonePackage() {
		CacheStore cache = CacheStore.getInstance(context);
		install("com.example.kept", "Kept", "/data/app/kept.apk");
		cache.saveTasks(List.of(app("com.example.kept", false), app("com.example.gone", false)));
		// The uninstalled package is dropped from the result.
		assertEquals(Set.of(app("com.example.kept", false)), cache.loadTasks(context, false));
		install("com.example.gone", "Gone", "/data/app/gone.apk");
		// Installing it afterwards does not bring it back, so the earlier load removed its row.
		assertEquals(Set.of(app("com.example.kept", false)), cache.loadTasks(context, false));
	}

	@Test
	public void filterIgnoresCaseAndSkipsAppsWithoutLabel() throws Exception {
		List<AppInfo> apps = new ArrayList<AppInfo>(List.of(app("Movable", true), app("Other", true), app("none", true)));
		// A null label must not break the filter.
		apps.get(2).setLabel(null);
		SdAppAdapter adapter = new SdAppAdapter(context);
		adapter.setItems(apps);
		int[] count = { -1 };
		adapter.getFilter().filter("mOVa", found -> count[0] = found);
		// The filter runs off the calling thread and reports its count through the callback, so
		// the test polls with waitFor.
		waitFor(() -> count[0] >= 0);
		assertEquals(1, count[0]);
		assertEquals("Movable", ((AppInfo) adapter.getItem(0)).getLabel());
		count[0] = -1;
		adapter.getFilter().filter("o", found -> count[0] = found);
		waitFor(() -> count[0] >= 0);
		// "o" matches Movable and Other regardless of case; the app without a label is skipped.
		assertEquals(2, count[0]);
	}
}
