/*
 * Orders apps newest first by comparing the second app's date against the first, and both dates
 * must be non-null.
 */
package net.peltetix.move2sd.model;

import java.util.Comparator;

final class DateComparator implements Comparator {
	
	private SortOrder order;

	DateComparator(SortOrder order) {
		super();
		this.order = order;
	}

	public final int compare(Object object1, Object object2) {
		AppInfo app1 = (AppInfo) object1;
		AppInfo app2 = (AppInfo) object2;

		return app2.getDate().compareTo(app1.getDate());
	}
}
