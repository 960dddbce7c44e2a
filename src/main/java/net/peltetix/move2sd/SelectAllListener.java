/*
 * Toggles the selection of every app on the current tab: if any app is unselected, all get
 * selected, otherwise all are cleared. Both the AppInfo flags and the location's package-name set
 * are updated, and then selectLocation redraws the list and buttons.
 */
package net.peltetix.move2sd;

import android.view.View;
import android.view.View.OnClickListener;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import net.peltetix.move2sd.model.AppInfo;
import net.peltetix.move2sd.model.StorageLocation;

/**
 * Select all / unselect all button
 */
final class SelectAllListener implements OnClickListener {

	private Move2SD activity;

	/**
	 * @param activity
	 *            The application listened to
	 */
	SelectAllListener(Move2SD activity) {
		super();
		this.activity = activity;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void onClick(View v) {
		StorageLocation location = activity.currentLocation;
		Collection apps = (Collection) activity.appsByLocation.get(location);
		Set selected = (Set) activity.selectedByLocation.get(location);
		if (apps != null) {
			// 5 apps with 2 selected gives selectAll true; 5 of 5 gives false. Only apps whose
			// flag differs are touched, so each add or remove matches a real change.
			boolean selectAll = apps.size() != selected.size();
			for (Iterator iterator = apps.iterator(); iterator.hasNext();) {
				AppInfo app = (AppInfo) iterator.next();
				if (selectAll != app.isSelected()) {
					app.setSelected(selectAll);
					if (app.isSelected()) {
						selected.add(app.getPackageName());
					} else {
						selected.remove(app.getPackageName());
					}
				}
			}
		}
		// This runs even when the location has no apps loaded, refreshing the buttons anyway.
		activity.selectLocation(location);
	}
}
