/*
 * Settings screen built from an XML resource. onResume shows the label of the stored sort order as
 * a summary and attaches the listeners: an order change updates the summary, and a click on reset
 * opens dialog 1, which asks for confirmation through ResetConfirmListener and CancelListener. A
 * click on the apps entry goes to AppsPreferenceClickListener, and onPause removes the reset click
 * listener.
 */
package net.peltetix.move2sd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import net.peltetix.move2sd.model.SortOrder;

/**
 * Preferences activity
 */
public class Move2SDPreference extends PreferenceActivity implements
        OnPreferenceChangeListener, OnPreferenceClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		switch (id) {
		// Id 1 is the dialog that onPreferenceClick shows; any other id yields null.
		case 1: // reset confirmation
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.popup_reset_title)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setCancelable(true).setMessage(R.string.popup_reset_content)
					.setPositiveButton(R.string.btn_yes_continue,
							new ResetConfirmListener(this))
					.setNegativeButton(R.string.btn_no_cancel,
							new CancelListener(this));
			dialog = builder.create();
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	@Override
	public void onPause() {
		super.onPause();

		// remove the reset listener
		findPreference("prefs_reset").setOnPreferenceClickListener(null);
		findPreference("prefs_order").setOnPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// newValue is taken as a SortOrder name; returning true lets the new value be stored.
		if ("prefs_order".equals(preference.getKey())) {
			preference.setSummary(SortOrder
					.valueOf((String) newValue).getLabelResId());
		}
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if ("prefs_reset".equals(preference.getKey())) {
			// Android builds a managed dialog through onCreateDialog the first time and reuses it
			// afterwards.
			showDialog(1);
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The ALPHABETICAL default matches the one Move2SD uses when loading.
		findPreference("prefs_order").setSummary(
				SortOrder.valueOf(
								prefs.getString("prefs_order", SortOrder.ALPHABETICAL
										.name())).getLabelResId());

		// set listeners
		findPreference("prefs_order").setOnPreferenceChangeListener(this);
		findPreference("prefs_reset").setOnPreferenceClickListener(this);

		findPreference("preference_apps")
				.setOnPreferenceClickListener(
						new AppsPreferenceClickListener(this));
	}
}
