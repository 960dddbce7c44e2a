package net.peltetix.move2sd;

import android.content.Intent;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.provider.Settings;

/**
 * Listener for the apps entry: opens the system's list of installed applications
 */
final class AppsPreferenceClickListener implements OnPreferenceClickListener {
	private Move2SDPreference preference;

	/**
	 * @param preference
	 *            The Move2SDPreference for which the listener is created
	 */
	AppsPreferenceClickListener(Move2SDPreference preference) {
		this.preference = preference;
	}

	@Override
	public final boolean onPreferenceClick(Preference clicked) {
		preference.startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
		return true;
	}
}
