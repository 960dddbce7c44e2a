/*
 * Orders AppInfo objects by their labels, case-sensitively, with null entries sorted first.
 */
package net.peltetix.move2sd.comparator;

import java.util.Comparator;

import net.peltetix.move2sd.model.AppInfo;

public final class AlphabeticalComparator implements Comparator {

	public final int compare(Object object1, Object object2) {
		AppInfo app1 = (AppInfo) object1;
		AppInfo app2 = (AppInfo) object2;

		if (app2 == null && app1 == null) {
			return 0;
		}else if (app1 == null) {
			return Integer.MIN_VALUE;
		}else if (app2 == null) {
			return Integer.MAX_VALUE;
		}

		// Labels must be non-null here, and AppInfos sets them only when details are loaded.
		return app1.getLabel().compareTo(app2.getLabel());
	}
}
