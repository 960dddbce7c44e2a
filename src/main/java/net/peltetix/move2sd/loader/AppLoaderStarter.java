/*
 * Starts an AppLoader on a new thread. A Handler is created on the calling thread only when a
 * listener is given, so results come back to that thread.
 */
package net.peltetix.move2sd.loader;

import android.content.Context;
import android.os.Handler;

import net.peltetix.move2sd.model.SortOrder;

public final class AppLoaderStarter {
	
	public final static void load(SortOrder order, boolean loadDetails, boolean useCache, Context context, AppListener listener) {
		Handler handler = null;
		if (listener != null) {
			handler = new Handler();
		}
		new AppLoader(order, loadDetails, useCache, context, listener, handler).start();
	}

}
