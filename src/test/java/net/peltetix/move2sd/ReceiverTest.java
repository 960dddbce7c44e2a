/*
 * Delivers package and media broadcasts directly to the receiver that the manifest declares, then
 * inspects notifications and the cache. Each test starts from a cleared cache and installs only
 * the apps it needs. The send helper requires exactly one matching receiver and calls onReceive
 * synchronously, so the effects can be checked right after it returns. The mount tests need
 * Device.start to have built the cache first.
 */
package net.peltetix.move2sd;

import static net.peltetix.move2sd.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.peltetix.move2sd.cache.CacheStore;
import net.peltetix.move2sd.model.AppInfo;
import net.peltetix.move2sd.model.StorageLocation;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {

	private final Application context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		clearCache();
	}

	/**
	 * Hands the broadcast to the receivers that the manifest registers for it.
	 */
	private void send(Intent intent) {
		// Resolves receivers from the manifest, so a changed intent filter makes the size check
		// fail.
		List<BroadcastReceiver> receivers = shadowOf(context).getReceiversForIntent(intent);
		assertEquals(1, receivers.size());
		receivers.get(0).onReceive(context, intent);
	}

	private static Intent packageIntent(String action, String pkg, boolean replacing) {
		// The replacing extra tells an update apart from a real removal.
		return new Intent(action, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_UID, 10001)
				.putExtra(Intent.EXTRA_REPLACING, replacing);
	}

	/**
	 * Whether the cache holds a row for the package: loadTasks lists only stored packages.
	 */
	private boolean cached(String pkg) {
		AppInfo app = new AppInfo();
		app.setPackageName(pkg);
		// Relies on AppInfo equality matching an instance that holds only a package name.
		return CacheStore.getInstance(context).loadTasks(context, true).contains(app);
	}

	@Test
	public void addedMovableAppRaisesANotificationAndIsCached() throws Exception {
		install("com.example.movable", "Movable app", apk("com.example.movable", "preferExternal").getPath());
		install("com.example.internal", "Internal app", apk("com.example.internal", null).getPath());
		send(packageIntent(Intent.ACTION_PACKAGE_ADDED, "com.example.internal", false));
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// An app that cannot be moved is cached but raises no notification.
		assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
		assertTrue(cached("com.example.internal"));
		send(packageIntent(Intent.ACTION_PACKAGE_ADDED, "com.example.movable", false));
		// The notification for a movable app uses id 1 and opens Move2SD when tapped.
		Notification notification = shadowOf(manager).getNotification(1);
		assertEquals("A new app can be moved to SD", notification.tickerText.toString());
		assertEquals("Movable app", shadowOf(notification).getContentTitle().toString());
		assertEquals("Can be moved to SD", shadowOf(notification).getContentText().toString());
		assertEquals(Move2SD.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(cached("com.example.movable"));
		send(packageIntent(Intent.ACTION_PACKAGE_ADDED, "com.example.unknown", false));
		// A package that is not installed adds no second notification.
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
	}

	@Test
	public void removedPackageLeavesTheCacheUnlessReplaced() throws Exception {
		install("com.example.movable", "Movable app", apk("com.example.movable", "preferExternal").getPath());
		send(packageIntent(Intent.ACTION_PACKAGE_ADDED, "com.example.movable", false));
		send(packageIntent(Intent.ACTION_PACKAGE_REMOVED, "com.example.movable", true));
		// A removal marked as replacing keeps the cache row.
		assertTrue(cached("com.example.movable"));
		shadowOf(context.getPackageManager()).deletePackage("com.example.movable");
		send(packageIntent(Intent.ACTION_PACKAGE_REMOVED, "com.example.movable", false));
		AppInfo removed = new AppInfo();
		removed.setPackageName("com.example.movable");
		// After a real removal, loading the status no longer finds the app movable.
		CacheStore.getInstance(context).loadMovableStatus(Set.of(removed));
		assertFalse(removed.isMovableSd());
	}

	private void mount() {
		send(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/sdcard")));
	}

	@Test
	public void mountResetsAndRebuildsAnOldCache() throws Exception {
		installApps();
		start();
		install("com.example.late", "Late app", apk("com.example.late", "auto").getPath());
		// Ages the cache. Together with the next test, this shows that a mount rebuilds only a
		// cache older than some age under 1.6 seconds.
		Thread.sleep(1600);
		mount();
		CacheStore cache = CacheStore.getInstance(context);
		// The rebuild runs asynchronously, so this polls the flag.
		waitFor(() -> cache.getParameter("cache_initialized") == 1);
		assertTrue(labels(start().get(), StorageLocation.MOVABLE).contains("Late app"));
	}

	@Test
	public void mountRightAfterTheCacheWasBuiltDoesNothing() throws Exception {
		installApps();
		start();
		install("com.example.late", "Late app", apk("com.example.late", "auto").getPath());
		mount();
		assertEquals(1, CacheStore.getInstance(context).getParameter("cache_initialized"));
		// A mount right after the build keeps the old cache, which still lacks Late app.
		assertFalse(labels(start().get(), StorageLocation.MOVABLE).contains("Late app"));
	}
}
