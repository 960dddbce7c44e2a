/*
 * Runnable posted to the handler that hands the grouped app map to the loader's listener.
 */
package net.peltetix.move2sd.loader;

import java.util.Map;

final class ResultPoster implements Runnable {

	private Map apps;
	private AppLoader loader;

	ResultPoster(AppLoader loader, Map apps) {
		this.loader = loader;
		this.apps = apps;
	}

	public final void run() {
		loader.listener.onAppsLoaded(this.apps);
	}
}
