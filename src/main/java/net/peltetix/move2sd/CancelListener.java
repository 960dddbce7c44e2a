package net.peltetix.move2sd;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

/**
 * Listener for the "No" button
 */
final class CancelListener implements OnClickListener {
	private Move2SDPreference preference;

	/**
	 * @param preference
	 *            The Move2SDPreference for which the listener is active
	 */
	CancelListener(Move2SDPreference preference) {
		this.preference = preference;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		// Only closes the dialog. Nothing is changed.
		dialog.cancel();
	}
}
