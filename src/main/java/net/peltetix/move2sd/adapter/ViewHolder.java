/*
 * Caches a task row's child views; stored as the row's tag so recycled rows skip repeated view
 * lookups.
 */
package net.peltetix.move2sd.adapter;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

final class ViewHolder {

	ImageView icon;

	TextView name;

	TextView date;

	TextView size;

	TextView meta;

	CheckBox selected;

}
