/*
 * Orders apps largest first: sizes 10 and 20 give Long.compare(20, 10) = 1, so the 20-byte app
 * sorts ahead.
 */
package net.peltetix.move2sd.model;

import java.util.Comparator;

final class SizeComparator implements Comparator {

	private SortOrder order;

	SizeComparator(SortOrder order) {
		super();
		this.order = order;
	}

	public final int compare(Object object1, Object object2) {
		AppInfo app1 = (AppInfo) object1;
		AppInfo app2 = (AppInfo) object2;

		return Long.compare(app2.getSize(), app1.getSize());
	}

}
