package net.peltetix.move2sd.adapter;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

import net.peltetix.move2sd.model.AppInfo;
import net.peltetix.move2sd.util.Filters;

/**
 * An {@link Filter} for {@link AppInfo}s
 */
final class AppFilter extends Filter {

	private AppAdapter adapter;
	
	AppFilter(AppAdapter adapter) {
		super();
		this.adapter = adapter;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	protected final FilterResults performFiltering(CharSequence constraint) {
		// Initialize with the results
		FilterResults results = new FilterResults();
		// Init all items if needed
		if (adapter.allItems == null) {
			// The unfiltered snapshot is taken only once. Every later query filters this copy, not
			// the shrinking displayed list.
			synchronized (adapter.lock) {
				adapter.allItems = new ArrayList(adapter.items);
			}
		}
		// No filtering needed
		if (constraint == null || constraint.length() == 0) {
			// Send a copy of all items
			synchronized (adapter.lock) {
				ArrayList values = new ArrayList(adapter.allItems);
				results.values = values;
				results.count = values.size();
			}
		}
		else {
			// Compare lowercase strings
			String query = constraint.toString().toLowerCase();
			// The query is lowercased here and QueryPredicate lowercases each label, so matching
			// ignores case.
			synchronized (adapter.lock) {
				List<AppInfo> values =
					Filters.filter(adapter.allItems, new QueryPredicate(this, query));
				results.values = values;
				results.count = values.size();
			}
		}
		return results;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected final void publishResults(CharSequence constraint, FilterResults results) {
		// Update items list
		adapter.items = (List<AppInfo>)results.values;
		// Notify changes
		if (results.count > 0) {
			adapter.notifyDataSetChanged();
		}
		else {
			adapter.notifyDataSetInvalidated();
		}
	}
}
