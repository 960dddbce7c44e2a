package net.peltetix.move2sd;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import net.peltetix.move2sd.cache.CacheStore;
import net.peltetix.move2sd.model.AppInfo;

/**
 * The device's part under Robolectric: APK files made with aapt, installed into the package
 * manager.
 */
final class Device {

	/**
	 * An APK whose manifest names the package and, when not null, its installLocation.
	 */
	static File apk(String pkg, String installLocation) throws Exception {
		File dir = Files.createTempDirectory("apk").toFile();
		File manifest = new File(dir, "AndroidManifest.xml");
		Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
				+ pkg + "\"" + (installLocation == null ? "" : " android:installLocation=\"" + installLocation + "\"")
				+ "/>");
		File apk = new File(dir, pkg + ".apk");
		Process aapt = new ProcessBuilder("aapt", "package", "-M", manifest.getPath(), "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
		if (aapt.waitFor() != 0) {
			throw new IllegalStateException("aapt failed for " + pkg);
		}
		return apk;
	}

	/**
	 * Installs a package whose code lies at path (/mnt/... on SD, /system/app/... a system app).
	 */
	static void install(String pkg, CharSequence label, String path) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.sourceDir = path;
		info.applicationInfo.publicSourceDir = path;
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).installPackage(info);
		shadowOf(pm).setApplicationIcon(pkg, new ColorDrawable(Color.BLUE));
	}

	/**
	 * Installs an APK file, reading its package name and label from the file.
	 */
	static String install(File apk) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), 0);
		install(archive.packageName, archive.applicationInfo.nonLocalizedLabel, apk.getAbsolutePath());
		return archive.packageName;
	}

	/**
	 * Installs two movable apps, one on SD, one internal only and a system app.
	 */
	static void installApps() throws Exception {
		install("com.example.movable", "Movable app", apk("com.example.movable", "preferExternal").getPath());
		install("com.example.auto", "Auto app", apk("com.example.auto", "auto").getPath());
		install("com.example.onsd", "SD app", "/mnt/asec/onsd.apk");
		install("com.example.internal", "Internal app", apk("com.example.internal", null).getPath());
		install("com.example.system", "System app", "/system/app/system.apk");
	}

	/**
	 * CacheStore is a singleton whose database Robolectric closes after each test.
	 */
	static void clearCache() throws Exception {
		Field instance = CacheStore.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Starts Move2SD as the home screen would and waits for its lists.
	 */
	static ActivityController<Move2SD> start() throws Exception {
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<Move2SD> controller = Robolectric.buildActivity(Move2SD.class, home).setup();
		waitFor(() -> !controller.get().appsByLocation.isEmpty());
		return controller;
	}

	static String labels(Move2SD activity, Object location) {
		StringBuilder labels = new StringBuilder();
		for (AppInfo app : (List<AppInfo>) activity.appsByLocation.get(location)) {
			labels.append(app.getLabel()).append(';');
		}
		return labels.toString();
	}
}
