/*
 * Matches an app whose label, lowercased, contains the query; an app with no label never matches.
 */
package net.peltetix.move2sd.adapter;

import net.peltetix.move2sd.model.AppInfo;
import net.peltetix.move2sd.util.Predicate;

final class QueryPredicate implements Predicate {

	private AppFilter owner;
	
	private String query;
	
	QueryPredicate(AppFilter owner, String query) {
		this.owner = owner;
		this.query = query;
	}
	
	@Override
	public final boolean accept(Object obj) {
		AppInfo app = (AppInfo)obj;
		// AppFilter lowercases the query before building this predicate, so both sides compare in
		// lowercase.
		return app.getLabel() != null && app.getLabel().toLowerCase().contains(query);
	}

}
