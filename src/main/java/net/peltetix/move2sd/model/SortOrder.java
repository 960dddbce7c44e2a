/*
 * Sort choices, each with a string resource for its label and a factory for the matching
 * comparator.
 */
package net.peltetix.move2sd.model;

import java.util.Comparator;

import net.peltetix.move2sd.R;
import net.peltetix.move2sd.comparator.AlphabeticalComparator;

public enum SortOrder {
	
	ALPHABETICAL(R.string.order_alphabetical),

	SIZE(R.string.order_size),

	DATE(R.string.order_date);
	
	private int labelResId;

	private SortOrder(int labelResId) {
		this.labelResId = labelResId;
	}
	
	public final int getLabelResId() {
		return labelResId;
	}
	
	/**
	 * Returns a new comparator on each call. DATE and SIZE sort descending, and ALPHABETICAL sorts
	 * by label with nulls first.
	 */
	public final Comparator createComparator() {
		Comparator comparator = null;
		switch( this ) {
	      case DATE:
	         comparator = new DateComparator( this );
	         break;
	      case SIZE:
	         comparator = new SizeComparator( this );
	         break;
	      case ALPHABETICAL:
	         comparator = new AlphabeticalComparator();
	         break;
	    }
		return comparator;
	}

}
