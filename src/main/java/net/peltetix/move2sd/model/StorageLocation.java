/*
 * Groups apps into three locations, each with title, icon and button resources and a storage root
 * path. MOVABLE and INTERNAL_ONLY share the data directory path.
 */
package net.peltetix.move2sd.model;

import android.os.Environment;

import net.peltetix.move2sd.R;

public enum StorageLocation {

	MOVABLE(R.string.movable_short, R.drawable.tab_movable, R.string.btn_move2sd,
			Environment.getDataDirectory().getAbsolutePath()),

	ON_SD(R.string.on_sd_short, R.drawable.tab_on_sd, R.string.btn_move2internal,
			Environment.getExternalStorageDirectory().getAbsolutePath()),

	INTERNAL_ONLY(R.string.internal_only_short, R.drawable.tab_internal, R.string.btn_move2sd,
			Environment.getDataDirectory().getAbsolutePath());

	private int titleResId;
	
	private int buttonResId;
	
	private String path;
	
	private int iconResId;

	StorageLocation(int titleResId, int iconResId, int buttonResId, String path) {
		this.titleResId = titleResId;
		this.buttonResId = buttonResId;
		this.iconResId = iconResId;
		this.path = path;
	}
	
	/**
	 * Checks in a fixed order: an app on SD goes to ON_SD even if it is also marked movable, other
	 * movable apps go to MOVABLE, and all the rest go to INTERNAL_ONLY. For example, onSd=false
	 * with movableSd=true gives MOVABLE.
	 */
	public static final StorageLocation forApp(AppInfo app) {
		if (app.isOnSd()) {
			return ON_SD;
		} else if (app.isMovableSd()) {
			return MOVABLE;
		}
		return INTERNAL_ONLY;
	}
	
	public final String getPath() {
		return path;
	}

	public final int getTitleResId() {
		return titleResId;
	}
	
	public final int getIconResId() {
		return iconResId;
	}
	
	public final int getButtonResId() {
		return buttonResId;
	}

}
