/*
 * Drives the Move2SD main screen under Robolectric against the five apps that Device.installApps
 * puts into the package manager, plus Move2SD itself, which the package manager also lists. Each
 * test starts from an empty cache, opens the screen through Device.start, which waits until
 * appsByLocation is filled, and then reads views, switches tabs or taps rows. The row and tap
 * helpers lay the list out at a fixed size first, because a ListView makes no child views until it
 * has been laid out. Tabs 0, 1 and 2 hold the movable, on-SD and internal-only apps.
 */
package net.peltetix.move2sd;

import static net.peltetix.move2sd.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import net.peltetix.move2sd.cache.CacheStore;
import net.peltetix.move2sd.layout.AvailableSizeLayout;
import net.peltetix.move2sd.model.AppInfo;
import net.peltetix.move2sd.model.StorageLocation;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Before
	public void setUp() throws Exception {
		// Must run before any activity opens: the CacheStore singleton left by the previous test
		// holds a database that Robolectric has closed.
		clearCache();
		installApps();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static View row(Move2SD activity, int position) {
		// Measuring with 0, 0 (unspecified) and laying out at 480 by 800 makes the list create its
		// rows; with no scrolling, child index equals adapter position.
		ListView list = activity.findViewById(R.id.list);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list.getChildAt(position);
	}

	private static void tap(Move2SD activity, int position) {
		ListView list = activity.findViewById(R.id.list);
		// Uses the position as the item id too, so listeners that read either one see the same
		// row.
		list.performItemClick(row(activity, position), position, position);
	}

	@Test
	public void startShowsLoadingThenTheTitleCount() throws Exception {
		// Built without the launcher intent and checked before waitFor, so the title and
		// "Loading…" are what the screen shows before the asynchronous load ends.
		Move2SD activity = Robolectric.buildActivity(Move2SD.class).setup().get();
		assertEquals("Move2SD", text(activity, R.id.title));
		assertEquals("Loading…", text(activity, R.id.info));
		waitFor(() -> !activity.appsByLocation.isEmpty());
		// The first tab counts the two movable apps, Auto app and Movable app.
		assertEquals("2 apps", text(activity, R.id.title_meta));
		assertEquals("Move to SD", text(activity, R.id.action_1));
		assertEquals("Select all", text(activity, R.id.action_2));
	}

	@Test
	public void firstLoadScansSplitsCachesAndShowsRows() throws Exception {
		Move2SD activity = start().get();
		// Lists come back sorted by label, the default order.
		assertEquals("Auto app;Movable app;", labels(activity, StorageLocation.MOVABLE));
		assertEquals("SD app;", labels(activity, StorageLocation.ON_SD));
		assertEquals("Internal app;Move2SD;System app;", labels(activity, StorageLocation.INTERNAL_ONLY));
		assertEquals(1, CacheStore.getInstance(activity).getParameter("cache_initialized"));
		// Row 1 is Movable app, because Auto app sorts before it.
		View row = row(activity, 1);
		assertEquals("Movable app", rowText(row, R.id.name));
		assertTrue(rowText(row, R.id.size).endsWith(" kB"));
		assertEquals("SD", rowText(row, R.id.meta));
		// A movable app's meta text reads "SD" in red, and its checkbox is enabled.
		assertEquals(activity.getResources().getColor(R.color.red), ((TextView) row.findViewById(R.id.meta)).getCurrentTextColor());
		assertTrue(row.findViewById(R.id.selected).isEnabled());
		((TabHost) activity.findViewById(R.id.tabhost)).setCurrentTab(2);
		// On the internal-only tab, row 2 is System app, flagged "SYSTEM".
		assertEquals("SYSTEM", rowText(row(activity, 2), R.id.meta));
	}

	private static String rowText(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void laterLoadsComeFromTheCache() throws Exception {
		// The first start builds the cache. The changes below are then made only to the package
		// manager or only to the cache, so the second start shows which source it reads.
		start();
		install("com.example.late", "Late app", apk("com.example.late", "auto").getPath());
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.example.internal");
		AppInfo onSd = new AppInfo();
		onSd.setPackageName("com.example.onsd");
		onSd.setMovableSd(true);
		CacheStore.getInstance(RuntimeEnvironment.getApplication()).updateTask(onSd);
		Move2SD activity = start().get();
		// Late app is missing, so this load comes from the cache, not from a rescan.
		assertEquals("Auto app;Movable app;", labels(activity, StorageLocation.MOVABLE));
		((TabHost) activity.findViewById(R.id.tabhost)).setCurrentTab(1);
		// The SD app is now marked movable in the cache, and its meta turns green.
		assertEquals(activity.getResources().getColor(R.color.green),
				((TextView) row(activity, 0).findViewById(R.id.meta)).getCurrentTextColor());
		// Internal app is gone because loading drops uninstalled packages, and System app stays
		// hidden until prefs_show_all is set below.
		assertEquals("Move2SD;", labels(activity, StorageLocation.INTERNAL_ONLY));
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("prefs_show_all", true).commit();
		activity = start().get();
		assertEquals("Move2SD;System app;", labels(activity, StorageLocation.INTERNAL_ONLY));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void tabsShowTheirAppsButtonsAndStorage() throws Exception {
		// Removes the only SD app so that the SD tab is empty.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.example.onsd");
		// With Robolectric's 4096-byte blocks, 1024 blocks make 4 MB and 256 free blocks make 1
		// MB, so the size widget shows 3.0 MB used and 1.0 MB free.
		ShadowStatFs.registerStats(StorageLocation.ON_SD.getPath(), 1024, 256, 256);
		Move2SD activity = start().get();
		TabHost tabs = activity.findViewById(R.id.tabhost);
		tabs.setCurrentTab(1);
		assertEquals("Nothing to move", text(activity, R.id.info));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_container).getVisibility());
		// The singular "app" is used for zero.
		assertEquals("0 app", text(activity, R.id.title_meta));
		assertEquals("Move to internal", text(activity, R.id.action_1));
		AvailableSizeLayout size = activity.findViewById(R.id.available_size);
		assertEquals("3.0 MB", ((TextView) size.getChildAt(0)).getText().toString());
		assertEquals("1.0 MB free", ((TextView) size.getChildAt(1)).getText().toString());
		// The xhdpi qualifier scales the dimension, and 0.5 px allows for rounding.
		assertEquals(activity.getResources().getDimension(R.dimen.available_size_text),
				((TextView) size.getChildAt(1)).getTextSize(), 0.5f);
		tabs.setCurrentTab(2);
		assertEquals("3 apps", text(activity, R.id.title_meta));
		// The internal-only tab hides the bottom bar with its actions and shows its three apps.
		assertEquals(View.GONE, activity.findViewById(R.id.bottom_bar).getVisibility());
		tabs.setCurrentTab(0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_bar).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.list).getVisibility());
	}

	@Test
	public void tapTicksAMovableApp() throws Exception {
		Move2SD activity = start().get();
		tap(activity, 0);
		// Ticking one app enables the move action, but "Select all" stays until both movable apps
		// are ticked.
		assertTrue(((CheckBox) row(activity, 0).findViewById(R.id.selected)).isChecked());
		assertTrue(activity.findViewById(R.id.action_1).isEnabled());
		assertEquals("Select all", text(activity, R.id.action_2));
		tap(activity, 1);
		assertEquals("Unselect all", text(activity, R.id.action_2));
		tap(activity, 0);
		tap(activity, 1);
		// Unticking both apps disables the action again.
		assertFalse(activity.findViewById(R.id.action_1).isEnabled());
		((TabHost) activity.findViewById(R.id.tabhost)).setCurrentTab(1);
		// On the SD tab, tapping the SD app ticks nothing and leaves the action disabled.
		tap(activity, 0);
		assertFalse(((CheckBox) row(activity, 0).findViewById(R.id.selected)).isChecked());
		assertFalse(activity.findViewById(R.id.action_1).isEnabled());
	}

	@Test
	public void selectAllThenUnselectAll() throws Exception {
		Move2SD activity = start().get();
		activity.findViewById(R.id.action_2).performClick();
		// "Select all" selects only the two movable apps.
		assertEquals(2, activity.getSelectedPackages().size());
		assertTrue(((CheckBox) row(activity, 1).findViewById(R.id.selected)).isChecked());
		assertTrue(activity.findViewById(R.id.action_1).isEnabled());
		assertEquals("Unselect all", text(activity, R.id.action_2));
		activity.findViewById(R.id.action_2).performClick();
		assertEquals(0, activity.getSelectedPackages().size());
		assertFalse(((CheckBox) row(activity, 1).findViewById(R.id.selected)).isChecked());
		assertEquals("Select all", text(activity, R.id.action_2));
	}

	private static String details(Activity activity) {
		// Takes the next intent started for a result, checks that it targets the Settings
		// app-details screen, and returns its "package:<name>" data.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
		assertEquals("com.android.settings.applications.InstalledAppDetails", intent.getComponent().getClassName());
		return intent.getDataString();
	}

	/**
	 * The details screen returns: the activity comes back to the front.
	 */
	private static void comeBack(ActivityController<Move2SD> controller) {
		// Robolectric does not answer the for-result start, so the result is delivered directly
		// before resuming.
		controller.get().onActivityResult(0, Activity.RESULT_CANCELED, null);
		controller.resume();
	}

	@Test
	public void actionOpensEachSelectedAppInTurnThenReloads() throws Exception {
		ActivityController<Move2SD> controller = start();
		Move2SD activity = controller.get();
		activity.findViewById(R.id.action_1).performClick();
		// With nothing selected, the action opens nothing.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		activity.findViewById(R.id.action_2).performClick();
		activity.findViewById(R.id.action_1).performClick();
		String first = details(activity);
		controller.pause();
		comeBack(controller);
		String second = details(activity);
		assertNotEquals(first, second);
		// Only the set of both packages is compared, so the test does not rely on the selection's
		// iteration order.
		assertTrue(Set.of(first, second).equals(Set.of("package:com.example.auto", "package:com.example.movable")));
		controller.pause();
		comeBack(controller);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		// Once the last selected app returns, nothing more opens and the screen reloads.
		assertEquals("Loading…", text(activity, R.id.info));
		waitFor(() -> !activity.appsByLocation.isEmpty());
		assertEquals("2 apps", text(activity, R.id.title_meta));
	}

	@Test
	public void pendingBatchSurvivesRecreation() throws Exception {
		ActivityController<Move2SD> controller = start();
		controller.get().findViewById(R.id.action_2).performClick();
		controller.get().findViewById(R.id.action_1).performClick();
		String first = details(controller.get());
		Bundle saved = new Bundle();
		// The pending batch must go into the saved Bundle; the recreated activity below opens the
		// second app only if it restores that batch.
		controller.pause().stop().saveInstanceState(saved).destroy();
		ActivityController<Move2SD> recreated = Robolectric.buildActivity(Move2SD.class).create(saved).start();
		comeBack(recreated);
		String second = details(recreated.get());
		assertNotEquals(first, second);
	}

	@Test
	public void longPressOpensDetailsOfANonSystemApp() throws Exception {
		// Show-all makes System app listed, which the last checks below need.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("prefs_show_all", true).commit();
		ActivityController<Move2SD> controller = start();
		Move2SD activity = controller.get();
		ListView list = activity.findViewById(R.id.list);
		((TabHost) activity.findViewById(R.id.tabhost)).setCurrentTab(1);
		// A long press on the SD app opens its details and reports the event as handled.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row(activity, 0), 0, 0));
		assertEquals("package:com.example.onsd", details(activity));
		controller.pause();
		comeBack(controller);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals("Loading…", text(activity, R.id.info));
		waitFor(() -> !activity.appsByLocation.isEmpty());
		// After the reload, the SD tab still holds its one app.
		assertEquals("1 app", text(activity, R.id.title_meta));
		((TabHost) activity.findViewById(R.id.tabhost)).setCurrentTab(2);
		assertEquals("System app", ((AppInfo) list.getItemAtPosition(2)).getLabel());
		// A long press on a system app returns false and opens nothing.
		assertFalse(activity.onItemLongClick(list, row(activity, 2), 2, 2));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void typingFiltersByLabelIgnoringCase() throws Exception {
		Move2SD activity = start().get();
		ListView list = activity.findViewById(R.id.list);
		// Filtering runs asynchronously, hence waitFor; the upper-case text still matches "Movable
		// app".
		list.setFilterText("MOVA");
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("Movable app", ((AppInfo) list.getAdapter().getItem(0)).getLabel());
	}

	@Test
	public void menuOpensPreferences() throws Exception {
		Move2SD activity = start().get();
		// clickMenuItem returns true only when the item was handled.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.preferences));
		assertEquals(Move2SDPreference.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
