package net.peltetix.move2sd;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.peltetix.move2sd.cache.CacheStore;
import net.peltetix.move2sd.model.SortOrder;

/**
 * Listener for the "Yes" button of the reset confirmation dialog
 */
final class ResetConfirmListener implements OnClickListener {
	private Move2SDPreference preference;

	/**
	 * @param preference
	 *            The Move2SDPreference for which the listener is created
	 */
	ResetConfirmListener(Move2SDPreference preference) {
		this.preference = preference;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		dialog.cancel();

		// Reset sort order
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(preference).edit();
		// Only the sort order is reset. prefs_show_all keeps its value.
		editor.putString("prefs_order", SortOrder.ALPHABETICAL.name());
		// commit writes synchronously, before the cache is cleared.
		editor.commit();

		// Delete all cache
		CacheStore.getInstance(preference).clearAll();
	}
}
