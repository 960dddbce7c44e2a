/*
 * Turns a PackageInfo into an AppInfo and decides movability from the target app's own manifest.
 * create fills in details only on request. refreshMovable then sets the movable flag and skips the
 * manifest for system apps.
 */
package net.peltetix.move2sd.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;

import java.io.File;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;

import net.peltetix.move2sd.model.AppInfo;

/**
 * Builds AppInfo objects from package data and reads the installLocation
 * attribute from an application's AndroidManifest.xml.
 */
public final class AppInfos {
	
    /**
     * Returns null when the package name is null. Without loadDetails only the package name is
     * set, so the label stays null.
     */
    public static AppInfo create(PackageInfo pi, boolean loadDetails, PackageManager packageManager) {
		AppInfo appInfo = null;
		if (pi.packageName != null) {
			appInfo = new AppInfo();
			appInfo.setPackageName(pi.packageName);
			if (loadDetails) {
		    	try {
		    		appInfo.setLabel(packageManager.getApplicationLabel(packageManager.getApplicationInfo(
		        		pi.packageName, 0)).toString());
		    		File file = new File(pi.applicationInfo.sourceDir);
	 				appInfo.setSize(file.length());
	 				appInfo.setDate(new Date(file.lastModified()));
	 				appInfo.setPath(file.getAbsolutePath());
		    		// Only a path prefix is checked: a source path beginning with /mnt/ counts as
		    		// on SD, and anything else counts as internal.
		    		appInfo.setOnSd(appInfo.getPath() != null && appInfo.getPath().startsWith("/mnt/"));
	 				appInfo.setSystem("android".equals(pi.packageName) || (appInfo.getPath() != null &&
	 						appInfo.getPath().startsWith("/system/app")));
				} catch (PackageManager.NameNotFoundException e) {
					// Ignore
				}
		    	// Falls back to the package name when the label lookup failed, so every detailed
		    	// entry ends up with a label.
		    	if (appInfo.getLabel() == null) {
					appInfo.setLabel(pi.packageName);
				}
			}
		}
		return appInfo;
    }
    
    public static final void refreshMovable(Context context, AppInfo app) {
    	if (!app.isSystem()) {
	    	app.setMovableSd(readInstallLocation(context, app.getPackageName()));
    	} else {
    		app.setMovableSd(false);
    	}
    }
	
	/**
	 * Opens the other package's manifest through a package context and looks only at the first
	 * start tag. That tag must be manifest and must carry installLocation with the auto or
	 * preferExternal value, otherwise the result is false. Any exception, such as a missing
	 * package or a non-numeric value, also yields false, and the parser is closed in every case.
	 */
	private static final boolean readInstallLocation(Context context, String packageName) {
		XmlResourceParser xml = null;
		try {
			Context otherContext = context.createPackageContext(packageName, 0);
			AssetManager otherAssetManager = otherContext.getAssets();
			String manifest = "AndroidManifest.xml";
			xml = otherAssetManager.openXmlResourceParser(manifest);
			int type = xml.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_TAG:
					String tag = xml.getName();
					if (!tag.equals("manifest"))
						return false;
					for (int i = 0; i < xml.getAttributeCount(); i++) {
						if (xml.getAttributeName(i).equals("installLocation")) {
							// only auto and preferExternal allow moving the application
							switch (Integer.parseInt(xml.getAttributeValue(i))) {
							case PackageInfo.INSTALL_LOCATION_AUTO:
							case PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL:
								return true;
							default:
								return false;
							}
						}
					}
					return false;
				default:
					type = xml.nextToken();
				}
			}
		} catch (Exception e) {
			return false;
		} finally {
			if (xml != null) {
				xml.close();
			}
		}
		return false;
	}

}
