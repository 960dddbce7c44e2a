/*
 * Test used by Filters.filter to keep or drop each element.
 */
package net.peltetix.move2sd.util;

public interface Predicate {
	
	boolean accept(Object object);
	
}
