/*
 * Exercises the Move2SDPreference screen and checks how its choices affect the next load of the
 * main screen. setUp clears the cache, installs the sample apps and opens the preference activity.
 * The tap helper finds an entry's list position by key and clicks it through the PreferenceScreen,
 * as a real touch would. The tests cover the sort order, show-all, both answers of the reset
 * dialog, and the apps entry.
 */
package net.peltetix.move2sd;

import static net.peltetix.move2sd.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import net.peltetix.move2sd.cache.CacheStore;
import net.peltetix.move2sd.model.StorageLocation;

@RunWith(RobolectricTestRunner.class)
public class PreferenceTest {

	private final SharedPreferences preferences = PreferenceManager
			.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	private Move2SDPreference screen;

	@Before
	public void setUp() throws Exception {
		clearCache();
		installApps();
		screen = Robolectric.buildActivity(Move2SDPreference.class).setup().get();
	}

	/**
	 * Taps the entry of the given key, as a finger on the list would.
	 */
	private void tap(String key) {
		ListView list = screen.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
				// Passes a null view, because the PreferenceScreen click uses the position and the
				// list.
				screen.getPreferenceScreen().onItemClick(list, null, i, i);
			}
		}
	}

	@Test
	public void chosenOrderIsStoredShownAndSortsTheNextLoad() throws Exception {
		assertEquals("Alphabetical", screen.findPreference("prefs_order").getSummary());
		tap("prefs_order");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The dialog's second entry is stored as "SIZE", and the summary follows it.
		shadowOf(dialog).clickOnItem(1);
		// the dismiss that the list posts to the dialog's window, which is not attached here
		dialog.dismiss();
		// Runs the work that was posted to the main looper so that the stored value and the
		// summary are updated.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("SIZE", preferences.getString("prefs_order", null));
		assertEquals("Size, largest first", screen.findPreference("prefs_order").getSummary());
		// Plain files of 1000 and 90000 bytes act as the apps' code, so their sizes differ.
		File small = File.createTempFile("small", ".apk");
		File large = File.createTempFile("large", ".apk");
		Files.write(small.toPath(), new byte[1000]);
		Files.write(large.toPath(), new byte[90000]);
		install("com.example.small", "Small app", small.getPath());
		install("com.example.large", "Large app", large.getPath());
		String labels = labels(start().get(), StorageLocation.INTERNAL_ONLY);
		// Under SIZE order the larger app is listed first; the label string is printed if the
		// check fails.
		assertTrue(labels, labels.indexOf("Large app") < labels.indexOf("Small app"));
	}

	@Test
	public void showAllListsSystemAppsFromTheCache() throws Exception {
		start();
		tap("prefs_show_all");
		// Tapping the checkbox entry stores true, and the next load lists the system app.
		assertTrue(preferences.getBoolean("prefs_show_all", false));
		assertTrue(labels(start().get(), StorageLocation.INTERNAL_ONLY).contains("System app"));
	}

	@Test
	public void resetYesRestoresOrderAndClearsTheCache() throws Exception {
		// A non-default order plus a built cache give reset something to undo.
		preferences.edit().putString("prefs_order", "DATE").commit();
		start();
		// Late app is installed after the cache was built, so it only appears if reset makes the
		// next load rescan.
		install("com.example.late", "Late app", apk("com.example.late", "auto").getPath());
		tap("prefs_reset");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Answering yes restores ALPHABETICAL and clears cache_initialized, and the next start
		// finds Late app.
		assertEquals("ALPHABETICAL", preferences.getString("prefs_order", null));
		assertEquals(0, CacheStore.getInstance(screen).getParameter("cache_initialized"));
		assertEquals("Auto app;Late app;Movable app;", labels(start().get(), StorageLocation.MOVABLE));
	}

	@Test
	public void resetNoChangesNothing() throws Exception {
		preferences.edit().putString("prefs_order", "DATE").commit();
		start();
		tap("prefs_reset");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Answering no closes the dialog and keeps both the order and the cache flag.
		assertFalse(dialog.isShowing());
		assertEquals("DATE", preferences.getString("prefs_order", null));
		assertEquals(1, CacheStore.getInstance(screen).getParameter("cache_initialized"));
	}

	@Test
	public void appsEntryOpensTheInstalledApplications() {
		tap("preference_apps");
		assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
	}
}
