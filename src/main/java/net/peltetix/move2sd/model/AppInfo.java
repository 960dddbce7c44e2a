/*
 * Holds one installed package's data for the list and the move decision. Identity, hashing and
 * natural order all use the package name only.
 */
package net.peltetix.move2sd.model;

import java.io.Serializable;
import java.util.Date;

public final class AppInfo implements Serializable, Comparable {
	
	private String packageName;
	private String label;
	private boolean selected; // ticked in the list
	private boolean movableSd; // can be moved to the SD card
	private String path; // application path
	private boolean onSd; // is on sd card
	/**
	 * File length in bytes of the package's source file, set only when details are loaded.
	 */
	private long size;
	/**
	 * Last-modified time of that same source file.
	 */
	private Date date;
	/**
	 * True for the package named android or for a path under /system/app, and refreshMovable marks
	 * such apps not movable.
	 */
	private boolean system;
	
	public final String getPackageName() {
		return packageName;
	}
	public final void setSize(long size) {
		this.size = size;
	}
	public final void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	public final void setDate(Date date) {
		this.date = date;
	}
	public final void setSelected(boolean selected) {
		this.selected = selected;
	}
	public final String getLabel() {
		return label;
	}
	public final void setLabel(String label) {
		this.label = label;
	}
	public final void setOnSd(boolean onSd) {
		this.onSd = onSd;
	}
	public final void setSystem(boolean system) {
		this.system = system;
	}
	public final boolean isSelected() {
		return selected;
	}
	public final void setPath(String path) {
		this.path = path;
	}
	public final String getPath() {
		return path;
	}
	public final void setMovableSd(boolean movableSd) {
		this.movableSd = movableSd;
	}
	public final long getSize() {
		return size;
	}
	public final Date getDate() {
		return date;
	}
	public final boolean isOnSd() {
		return onSd;
	}
	public final boolean isSystem() {
		return system;
	}
	/**
	 * Sorts by package name, not label, while AlphabeticalComparator handles label order.
	 */
	public final int compareTo(Object object) {
		AppInfo anotherAppInfo = (AppInfo) object;
		return this.packageName.compareTo(anotherAppInfo.packageName);
	}
	/**
	 * Two instances with the same package name are equal whatever their other fields, so a set
	 * keeps only one per package. An instance whose package name is null equals nothing.
	 */
	public final boolean equals(Object object) {
		return (object != null) && (object instanceof AppInfo)
				&& (this.packageName != null)
				&& (this.packageName.equals(((AppInfo) object).packageName));
	}
	public final int hashCode() {
		return packageName.hashCode();
	}
	public final boolean isMovableSd() {
		return movableSd;
	}

	public final String toString() {
		return packageName + (label != null ? " : " + label : "")
				+ " [selected=" + selected + ", movableSD=" + movableSd + ", path=" + path + "]";
	}

}
