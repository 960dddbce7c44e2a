package net.peltetix.move2sd;

import android.view.View;
import android.view.View.OnClickListener;

import java.util.Collection;

/**
 * Opens the details screen of each selected app in turn
 */
final class MoveListener implements OnClickListener {

	private Move2SD activity;

	/**
	 * @param activity The application listened to
	 */
	MoveListener(Move2SD activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		// Copies the live selection into an array, so later selection changes do not alter the
		// batch being opened.
		Collection apps = activity.getSelectedPackages();
		activity.selectedIndex = 0;
		activity.selectedPackages = new String[apps.size()];
		apps.toArray(activity.selectedPackages);
		// An empty selection opens nothing.
		if (activity.selectedPackages.length > 0) {
			activity.openSelectedApp();
		}
	}
}
