/*
 * A background drawable that splits its width in proportion to used versus free space. Used space
 * is red on the left and free space is green on the right, with a black divider between them. It
 * paints flat grey when the sizes are missing, too short, or total zero.
 */
package net.peltetix.move2sd.layout;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

final class SizeBar extends Drawable {	
	
	// sizes[0] is the free space, sizes[1] the used space
	private long[] sizes;
	
	SizeBar() {}
	
	public final void setSizes(final long[] sizes) {
		this.sizes = sizes;
	}
	
	@Override
	public final void draw(final Canvas canvas) {
		// The zero-total check prevents a division by zero in the width calculation.
		if(sizes != null && sizes.length >= 2 && (sizes[0] + sizes[1]) != 0) {
			int h = canvas.getHeight();
			int w = canvas.getWidth();
			
			// The product is computed as a long. For example, w=300, used=1 and free=2 give
			// 300*1/3=100.
			long usedWidth = w * sizes[1] / (sizes[0] + sizes[1]);
			
			canvas.save();
			// Both clips stop one pixel short of the divider, leaving room for the 2-pixel line
			// drawn over it.
			canvas.clipRect(0.0f, 0.0f, usedWidth - 1, h);
			canvas.drawColor(0xFF880000);
			canvas.restore();
			
			canvas.save();
			canvas.clipRect(usedWidth + 1, 0.0f, w, h);
			canvas.drawColor(0xFF008800);
			canvas.restore();
			
			Paint paint = new Paint();
			paint.setColor(0xFF000000);
			paint.setStrokeWidth(2);		
			canvas.drawLine(usedWidth, 0.0f, usedWidth, h, paint);
			
		}
		else {
			canvas.drawColor(0xFF333333);
		}
	}	

	@Override
	public final int getOpacity() {
		return android.graphics.PixelFormat.OPAQUE;
	}

	@Override
	public final void setAlpha(int alpha) {}

	@Override
	public final void setColorFilter(ColorFilter cf) {}
}
