package net.peltetix.move2sd.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

import net.peltetix.move2sd.R;
import net.peltetix.move2sd.model.AppInfo;
import net.peltetix.move2sd.util.DiskUtils;

/**
 * An {@link BaseAdapter} for {@link AppInfo}s
 */
public abstract class AppAdapter extends BaseAdapter implements Filterable {

	/** Items displayed in the adapter (filtered or not) **/
	List items;

	/** The unfiltered items **/
	List allItems;

	/** An object used to handle locks in case of list modifications **/
	final Object lock = new Object();

	/** A {@link LayoutInflater} inflating the task views **/
	private LayoutInflater inflater;

	private PackageManager packageManager;
	
	private final SimpleDateFormat dateFormat;
	
	private Context context;

	/** The filter to use while filtering the apps **/
	private AppFilter filter;

	/**
	 * Builds a new {@link AppAdapter}
	 * 
	 * @param context
	 *            the context
	 */
	public AppAdapter(Context context) {
		super();
		inflater = LayoutInflater.from(context);
		packageManager = context.getPackageManager();
		dateFormat =
			new SimpleDateFormat(context.getString(R.string.date_format));
		this.context = context;
	}

	/**
	 * Set the items to be displayed by the adapter
	 * 
	 * @param items
	 *            the items
	 */
	@SuppressWarnings("unchecked")
	public final void setItems(List items) {
		// Don't set new items directly if we're currently filtering
		// results
		if (allItems != null) {
			// Once a filter has run, new items replace only the unfiltered source. The displayed
			// list keeps the last filtered result until the filter runs again.
			synchronized (lock) {
				// Save new unfiltered items
				allItems = items;
				notifyDataSetChanged();
			}
		}
		else {
			this.items = items;
		}
	}

	/**
	 * Decides whether the row's checkbox is enabled.
	 */
	public abstract boolean isSelectable(AppInfo appInfo);
	
	/**
	 * Decides the row's checkbox state.
	 */
	public abstract boolean isChecked(AppInfo appInfo);
	
	@Override
	public int getCount() {
		// A null list counts as empty, so the view can be drawn before setItems is called.
		return items == null ? 0 : items.size();
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new AppFilter(this);
		}
		return filter;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever filtering reorders or drops items.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		// Rows are recycled. The holder lives in the view's tag, so the child lookups run only
		// when a row is inflated.
		if (view == null) {
			// Inflate a task item
			view = inflater.inflate(R.layout.task, null);
			holder = new ViewHolder();
			holder.icon = (ImageView)view.findViewById(R.id.icon);
			holder.name = (TextView)view.findViewById(R.id.name);
			holder.date = (TextView)view.findViewById(R.id.date);
			holder.size = (TextView)view.findViewById(R.id.size);
			holder.meta = (TextView)view.findViewById(R.id.meta);
			holder.selected = (CheckBox)view.findViewById(R.id.selected);
			view.setTag(holder);
		}
		else {
			holder = (ViewHolder)view.getTag();
		}

		// A position past the current list leaves the recycled row as it was.
		if (position < getCount()) {
			// If the package is gone, the icon lookup, made last, throws and the row shows no icon.
			try {
				AppInfo app = (AppInfo)getItem(position);
				holder.name.setText(app.getLabel());
				holder.date.setText(dateFormat.format(app.getDate()));
				holder.size.setText(DiskUtils.formatSize(app.getSize(), context));
				// The label shows only for SD-movable or system apps, and SYSTEM wins over SD. It
				// is green when the app is on SD and red otherwise.
				if (app.isMovableSd() || app.isSystem()) {
					holder.meta.setText(app.isSystem() ? R.string.SYSTEM : R.string.SD);
					holder.meta.setTextColor(context.getResources().getColor(app.isOnSd() ? R.color.green : R.color.red));
					holder.meta.setVisibility(View.VISIBLE);
				} 	
				else {
					holder.meta.setVisibility(View.GONE);
				}
				holder.selected.setEnabled(isSelectable(app));
				holder.selected.setChecked(isChecked(app));
				holder.icon.setImageDrawable(packageManager.getApplicationIcon(app.getPackageName()));
			} catch (PackageManager.NameNotFoundException e) {
				holder.icon.setImageDrawable(null);
			}
		}

		return view;
	}

}
