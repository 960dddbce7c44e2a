/*
 * Lists the installed apps in one tab per storage location. The user can tick apps in the
 * selectable tabs and then open the app details screen for each ticked app in turn. onResume
 * starts a load through AppLoaderStarter, and onAppsLoaded receives a map from location to app
 * list, reapplies the per-location selection sets and redraws through selectLocation. The
 * selection sets in selectedByLocation outlive reloads, while selectedPackages and selectedIndex
 * track a walk through the details screens: onActivityResult advances it and onResume continues
 * it. MoveListener and SelectAllListener read and write these package-visible fields directly.
 */
package net.peltetix.move2sd;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.peltetix.move2sd.adapter.SdAppAdapter;
import net.peltetix.move2sd.layout.AvailableSizeLayout;
import net.peltetix.move2sd.loader.AppListener;
import net.peltetix.move2sd.loader.AppLoaderStarter;
import net.peltetix.move2sd.model.AppInfo;
import net.peltetix.move2sd.model.SortOrder;
import net.peltetix.move2sd.model.StorageLocation;

/**
 * Main activity of Move2SD
 */
public class Move2SD extends Activity implements OnItemClickListener, OnItemLongClickListener, OnTabChangeListener,
        AppListener {

    private SharedPreferences preferences;
    private TabHost tabHost;
    private ListView listView;

    /**
     * Location of the tab whose list and buttons are shown; selectLocation reassigns it on every
     * tab switch, load and restore.
     */
    protected StorageLocation currentLocation;
    private SdAppAdapter adapter;
    /**
     * Raw map from StorageLocation to a collection of AppInfo, replaced whole by each load; until
     * a load finishes a location has no entry, which selectLocation and SelectAllListener check
     * for null.
     */
    protected Map appsByLocation;
    /**
     * Map from each StorageLocation to a set of selected package names; onCreate puts one set per
     * location, so lookups never return null, and onAppsLoaded trims each set to the packages
     * still present.
     */
    Map selectedByLocation;
    private PackageManager packageManager;
    /**
     * Position in selectedPackages of the details screen being walked through; -1 means no walk is
     * active, which makes onResume reload the lists instead of opening details.
     */
    int selectedIndex;
    /**
     * Array of selected package names that MoveListener fills when the walk starts; null when no
     * walk is active.
     */
    String[] selectedPackages;
    private AvailableSizeLayout sizeLayout;

    /**
     * Display the list of apps (hide progress bar)
     */
    private final void showList() {
        // The progress container's visibility tells which of the two views is showing, so the
        // views are swapped only when the state actually changes.
        if (findViewById(R.id.progress_container).getVisibility() != View.GONE) {
            findViewById(R.id.progress_container).setVisibility(View.GONE);
            findViewById(R.id.list).setVisibility(View.VISIBLE);
        }
    }


    /**
     * Display the progress bar (hide list of app)
     */
    private final void showProgress() {
        if (findViewById(R.id.progress_container).getVisibility() == View.GONE) {
            findViewById(R.id.list).setVisibility(View.GONE);
            findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requires selectedPackages to be non-null and selectedIndex to be inside it; MoveListener
     * calls it for index 0 and onResume calls it for each later index.
     */
    final void openSelectedApp() {
        openAppDetails(selectedPackages[selectedIndex]);
    }


    /**
     * The action, target class and package come from resources, as does whether the package name
     * is passed as an extra, as a package: URI, or both. The screen is started for a result so
     * that onActivityResult runs when the user comes back.
     */
    private void openAppDetails(String packageName) {

        final Intent intent = new Intent(getResources().getString(R.string.app_details_action));
        intent.setClassName(getResources().getString(R.string.app_details_package), getResources().getString(
                R.string.app_details_class));

        if (getResources().getBoolean(R.bool.app_details_use_extra)) {
            intent.putExtra(getResources().getString(R.string.app_details_extra), packageName);
        }

        if (getResources().getBoolean(R.bool.app_details_use_data)) {
            intent.setData(Uri.parse("package:" + packageName));
        }

        startActivityForResult(intent, 0);
    }

    /*
     * *************************************************************************
     * Android callbacks
     * *************************************************************************
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

        ((TextView) findViewById(R.id.title)).setText(R.string.app_name);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        packageManager = getPackageManager();
        adapter = new SdAppAdapter(this);
        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);
        sizeLayout = (AvailableSizeLayout)findViewById(R.id.available_size);

        // Initializing TabHost
        selectedIndex = -1;
        selectedPackages = null;
        // One tab per StorageLocation, tagged with the enum name so onTabChanged can map the tag
        // back with valueOf; every tab shares the same list view and only the adapter's items
        // change.
        tabHost = (TabHost) findViewById(R.id.tabhost);
        tabHost.setup();
        TabSpec spec;
        for (StorageLocation location : StorageLocation.values()) { // for all storage location
            // add a tab to the tabHost
            spec = tabHost.newTabSpec(location.toString());
            spec.setIndicator(getString(location.getTitleResId()), getResources().getDrawable(location.getIconResId()));
            spec.setContent(R.id.list);
            tabHost.addTab(spec);
        }
        tabHost.setOnTabChangedListener(this);

        // Stays empty until the first load, so selectLocation shows no counts before then.
        appsByLocation = new HashMap();
        selectedByLocation = new HashMap();
        for (StorageLocation location : StorageLocation.values()) {
            // an empty selection set for each storage location
            selectedByLocation.put(location, new HashSet());
        }

        ((Button) findViewById(R.id.action_2)).setText(R.string.btn_select_all);
        findViewById(R.id.action_1).setOnClickListener(new MoveListener(this));
        findViewById(R.id.action_2).setOnClickListener(new SelectAllListener(this));

        // A walk is restored only when the saved index is below the last position: with 3 saved
        // packages, index 0 or 1 is restored, while index 2 falls to the else branch and starts
        // fresh on the MOVABLE tab. currentLocation is set before the tab switch so that
        // onTabChanged sees no change.
        if (savedInstanceState != null && savedInstanceState.getStringArray("KEY_SELECTED") != null
                && savedInstanceState.getInt("KEY_CURRENT") < savedInstanceState.getStringArray("KEY_SELECTED").length - 1) {
            selectedPackages = savedInstanceState.getStringArray("KEY_SELECTED");
            selectedIndex = savedInstanceState.getInt("KEY_CURRENT");
            currentLocation = StorageLocation.valueOf(savedInstanceState.getString("KEY_CURRENT_LOCATION"));
            tabHost.setCurrentTabByTag(currentLocation.toString());
        } else {
            listView.setSelection(0);
            currentLocation = StorageLocation.MOVABLE;
        }

        // The ad banner loads with a default request.
        AdView adView = (AdView)findViewById(R.id.ad);
        adView.loadAd(new AdRequest());

        // Before the first load this only clears the title count, sets the button labels and
        // points the size layout at the location's path.
        selectLocation(currentLocation);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each return from a details screen advances the walk. With 3 packages, returns at index 0
        // and 1 move to 1 and 2; the return at index 2 resets the index to -1, so the next
        // onResume reloads the lists. The request and result codes are ignored.
        if (selectedPackages != null && selectedIndex < selectedPackages.length - 1) {
            selectedIndex++;
        } else {
            selectedPackages = null;
            selectedIndex = -1;
            listView.setSelection(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // No app details pending: reload the app lists
        if (selectedIndex == -1) {
            ((TextView) findViewById(R.id.info)).setText(R.string.loading);
            // The lists are rebuilt from scratch, so both buttons stay disabled until onAppsLoaded
            // calls selectLocation.
            showProgress();

            findViewById(R.id.action_1).setEnabled(false);
            findViewById(R.id.action_2).setEnabled(false);

            // With the map cleared, a tab switch during loading finds no entry and blanks the
            // count instead of showing stale apps.
            appsByLocation.clear();
            // The stored sort order is read as a SortOrder name, defaulting to ALPHABETICAL.
            AppLoaderStarter.load(SortOrder.valueOf(preferences.getString("prefs_order", SortOrder.ALPHABETICAL.name())),
                    true, preferences.getBoolean("prefs_show_all", false), this, this);
        } else {
            // Android calls onActivityResult before onResume, so the index has already moved on
            // and this opens the next app of the walk.
            openSelectedApp();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // State is saved only during an active walk, so a recreated activity can resume it;
        // otherwise nothing is stored and onCreate starts fresh.
        if (selectedIndex != -1 && selectedPackages != null) {
            bundle.putStringArray("KEY_SELECTED", selectedPackages);
            bundle.putInt("KEY_CURRENT", selectedIndex);
            bundle.putString("KEY_CURRENT_LOCATION", currentLocation.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onTabChanged(String tabId) {
        // The tag is the enum name set in onCreate; choosing the tab that is already current does
        // nothing.
        StorageLocation location = StorageLocation.valueOf(tabId);
        if (!currentLocation.equals(location)) {
            selectLocation(location);
        }
	}

    @SuppressWarnings("unchecked")
    @Override
    public final void onAppsLoaded(Map apps) {
        // INTERNAL_ONLY is skipped below because its apps are never selectable. For example, if a
        // set held {a, b} and the reload returns a and c, then a stays ticked, b is dropped from
        // the set and c shows unticked.
        appsByLocation = apps;
        // restore the selection state of the loaded apps and drop selected packages that are gone
        Set packageNames = new HashSet();
        for (StorageLocation location : StorageLocation.values()) {
            if (!StorageLocation.INTERNAL_ONLY.equals(location)) {
                packageNames.clear();
                for (AppInfo appInfo : (Collection<AppInfo>)appsByLocation.get(location)) {
                    packageNames.add(appInfo.getPackageName());
                    appInfo.setSelected(((Set)selectedByLocation.get(location)).contains(appInfo.getPackageName()));
                }
                ((Set)selectedByLocation.get(location)).retainAll(packageNames);
            }
        }
        showList();
        // selectLocation writes the count of the current tab into the title. Only counts above 1
        // use the plural string, so 0 and 1 both read as singular.
        selectLocation(currentLocation);
    }


    /*
     * *************************************************************************
     * Event handling
     * *************************************************************************
     */
    protected final void selectLocation(StorageLocation selectedLocation) {
        // Click listeners are attached only on selectable tabs; INTERNAL_ONLY also hides the
        // bottom bar, and the move button label comes from the location.
        currentLocation = selectedLocation;
        final boolean selectable = !StorageLocation.INTERNAL_ONLY.equals(currentLocation);
        if (selectable) {
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);
        } else {
            listView.setOnItemClickListener(null);
            listView.setOnItemLongClickListener(null);
        }
        ((Button) findViewById(R.id.action_1)).setText(currentLocation.getButtonResId());
        findViewById(R.id.bottom_bar).setVisibility(StorageLocation.INTERNAL_ONLY.equals(currentLocation) ? View.GONE : View.VISIBLE);

        // No entry means the location is not loaded yet, so the title count is blanked. An empty
        // list reuses the progress area to show the nothing-to-move text.
        if (appsByLocation.get(currentLocation) != null) {
            if (((Collection)appsByLocation.get(currentLocation)).size() > 0) {
                showList();
                adapter.setItems((List<AppInfo>)appsByLocation.get(currentLocation));
                listView.invalidateViews();
            } else {
                ((TextView) findViewById(R.id.info)).setText(R.string.nothing_to_move);
                showProgress();
            }

            // Move needs at least one selected app, and select-all needs at least one app. The
            // second button reads unselect-all only when the selection covers every app of a
            // non-empty list: 4 apps with 4 selected gives unselect-all, and 3 selected gives
            // select-all.
            findViewById(R.id.action_1).setEnabled(!StorageLocation.INTERNAL_ONLY.equals(currentLocation)
                    && ((Set)selectedByLocation.get(currentLocation)).size() > 0);
            findViewById(R.id.action_2).setEnabled(!StorageLocation.INTERNAL_ONLY.equals(currentLocation)
                    && ((Collection)appsByLocation.get(currentLocation)).size() > 0);
            ((Button) findViewById(R.id.action_2)).setText(!StorageLocation.INTERNAL_ONLY.equals(currentLocation)
                    && ((Set)selectedByLocation.get(currentLocation)).size() == ((Collection)appsByLocation.get(currentLocation)).size()
                    && ((Collection)appsByLocation.get(currentLocation)).size() > 0 ? R.string.btn_unselect_all : R.string.btn_select_all);
            ((TextView) findViewById(R.id.title_meta)).setText(((Collection)appsByLocation.get(currentLocation)).size() + " "
                    + getString(((Collection)appsByLocation.get(currentLocation)).size() > 1 ? R.string.apps : R.string.app));
        } else {
            ((TextView) findViewById(R.id.title_meta)).setText("");
        }

        // The size display follows the location's path even when its apps are not loaded.
        sizeLayout.setPath(selectedLocation.getPath());
    }

    /**
     * Returns the live set for the current tab, so changes made through it by onItemClick and
     * MoveListener write straight into selectedByLocation.
     */
    final Collection getSelectedPackages() {
        return (Collection) selectedByLocation.get(currentLocation);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (!StorageLocation.INTERNAL_ONLY.equals(currentLocation)) {
            // The new state comes from the row's checkbox; the checkbox, the set and the AppInfo
            // flag are updated together so redrawn rows match. A disabled checkbox leaves the
            // selection as it is, but the buttons are still refreshed.
            CheckBox selected = ((CheckBox) view.findViewById(R.id.selected));
            if (selected.isEnabled()) {
                boolean checked = selected.isChecked();
                selected.setChecked(!checked);
                AppInfo item = (AppInfo) adapter.getItem(position);
                if (checked) {
                    getSelectedPackages().remove(item.getPackageName());
                } else {
                    getSelectedPackages().add(item.getPackageName());
                }
                item.setSelected(!checked);
            }
            findViewById(R.id.action_1).setEnabled(!StorageLocation.INTERNAL_ONLY.equals(currentLocation)
                    && ((Set)selectedByLocation.get(currentLocation)).size() > 0);
            ((Button) findViewById(R.id.action_2)).setText(!StorageLocation.INTERNAL_ONLY.equals(currentLocation)
                    && ((Set)selectedByLocation.get(currentLocation)).size() == ((Collection)appsByLocation.get(currentLocation)).size()
                    ? R.string.btn_unselect_all : R.string.btn_select_all);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView l, View v, int position, long id) {
        // A long click opens details for one non-system app. selectedPackages is cleared so that
        // onActivityResult takes its reset branch; system apps return false, so the click is not
        // consumed.
        boolean res = false;
        AppInfo appInfo = (AppInfo) l.getItemAtPosition(position);

        if (!appInfo.isSystem()) {

            selectedPackages = null;
            openAppDetails(appInfo.getPackageName());

            res = true;
        }

        return res;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;

        // Only the preferences item is handled; other items return false and are left to default
        // handling.
        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, Move2SDPreference.class));
                res = true;
                break;
            default:
                break;
        }

        return res;
    }
}
