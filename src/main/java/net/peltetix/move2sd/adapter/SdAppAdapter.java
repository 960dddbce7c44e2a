package net.peltetix.move2sd.adapter;

import android.content.Context;
import android.widget.Filterable;

import net.peltetix.move2sd.model.AppInfo;

public final class SdAppAdapter extends AppAdapter implements Filterable {

	public SdAppAdapter(Context context) {
		super(context);
	}

	@Override
	public final boolean isSelectable(AppInfo appInfo) {
		// Only apps flagged movable to SD can be ticked. The tick mirrors the selected flag.
		return appInfo.isMovableSd();
	}

	@Override
	public final boolean isChecked(AppInfo appInfo) {
		return appInfo.isSelected();
	}

}
