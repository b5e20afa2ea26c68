/*
 * Holds the name, package and icon of one app for a list row; compareTo orders by name ignoring
 * case, so "alpha Notes" sorts before "App Settings".
 */
package com.brinorex.library;

import android.graphics.drawable.Drawable;

/**
 * One installed app as the lists show it. Lists sort by app name.
 */
public class AppInfo implements Comparable<AppInfo> {

	private String appname;
	private String packageName;
	private Drawable icon;

	public String getAppname() {
		return appname;
	}

	public void setAppname(String appname) {
		this.appname = appname;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	/**
	 * Throws if either name is null, so every entry needs a name before a list is sorted.
	 */
	@Override
	public int compareTo(AppInfo other) {
		return appname.compareToIgnoreCase(other.appname);
	}
}
