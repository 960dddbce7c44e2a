/*
 * Receives the loaded apps, mapped from each StorageLocation to its list.
 */
package net.peltetix.move2sd.loader;

import java.util.Map;

public interface AppListener {
	
	public void onAppsLoaded(Map apps);
	
}
