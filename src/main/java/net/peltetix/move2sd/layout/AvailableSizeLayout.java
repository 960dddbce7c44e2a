/*
 * A horizontal bar showing how much of the disk holding a directory is used and free. A SizeBar
 * drawable is the view's background and paints the split, while two equally weighted labels sit on
 * top of it: the used amount on the left, and the free amount on the right. setPath reads the disk
 * sizes through DiskUtils, passes the same array to the bar and to both labels, and redraws. When
 * the path is not an existing directory, it clears the bar and shows one centered disconnected
 * message.
 */
package net.peltetix.move2sd.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import net.peltetix.move2sd.R;
import net.peltetix.move2sd.util.DiskUtils;

public class AvailableSizeLayout extends LinearLayout {

	private SizeBar sizeBar;
	private TextView usedText;
	private TextView freeText;
	private File directory;

	public AvailableSizeLayout(Context context, AttributeSet attr) {
		super(context, attr);
		this.sizeBar = new SizeBar();
		// One params object serves both labels: each has weight 1, so they split the row's width
		// evenly.
		LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		// As the background, the bar is drawn under both labels, so the text overlays the coloured
		// split.
		setBackgroundDrawable(sizeBar);
		usedText = new TextView(context);
		freeText = new TextView(context);
		usedText.setVisibility(View.VISIBLE);
		freeText.setVisibility(View.GONE);
		usedText.setLayoutParams(layoutParams);
		freeText.setLayoutParams(layoutParams);
		// Alpha 0 keeps the label backgrounds fully transparent, so the bar shows through.
		usedText.setBackgroundColor(0x00FFFFFF);
		usedText.setTextColor(0xFFFFFFFF);
		freeText.setBackgroundColor(0x00FFFFFF);
		freeText.setTextColor(0xFFFFFFFF);
		// getDimension already returns pixels, so the PX unit stops the size from being scaled a
		// second time.
		usedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.available_size_text));
		freeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.available_size_text));
		freeText.setGravity(Gravity.RIGHT);
		super.addView(usedText, 0, layoutParams);
		super.addView(freeText, 1, layoutParams);
		setPath("");
	}	

	public final void setPath(final String path) {
		File virtualDirectory = new File(path);
		// Both checks are needed, since a path to an ordinary file also exists.
		if(virtualDirectory.exists() && virtualDirectory.isDirectory()) {
			 usedText.setGravity(Gravity.LEFT);
			this.directory = virtualDirectory;
			long[] sizes = DiskUtils.getDiskSpace(directory.getAbsolutePath());
			// The bar keeps this same array, in which index 0 is free space and index 1 is used
			// space, matching the labels below.
			sizeBar.setSizes(sizes);
			usedText.setText(DiskUtils.formatSize(sizes[1], super.getContext()));
			freeText.setText(DiskUtils
					.formatSize(sizes[0], super.getContext())
					+ " "
					+ getContext().getString(R.string.free));
			freeText.setVisibility(View.VISIBLE);
		}
		else {
			usedText.setGravity(Gravity.CENTER_HORIZONTAL);
			this.directory = null;			
			// With null sizes, the bar falls back to its flat grey fill.
			sizeBar.setSizes(null);	
			usedText.setText(getContext().getString(R.string.device_disconnected));
			freeText.setVisibility(View.GONE);
		}
		// The bar's data changed without the drawable asking for a redraw, so the view is
		// invalidated here.
		super.invalidate();
	}
}
