/*
 * Returns a new list of the elements the predicate accepts, in iteration order. The source
 * collection is left unchanged, and an empty one gives an empty list.
 */
package net.peltetix.move2sd.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class Filters {

	public final static List filter(Collection collection, Predicate predicate) {
		List result = new ArrayList();
		Iterator it = collection.iterator();
		Object object;
		while (it.hasNext()) {
			object = it.next();
			if (predicate.accept(object))
			{
				result.add(object);
			}
		}
		return result;
	}

}
