package com.solrebex.gamecenter.entities;

import android.graphics.drawable.Drawable;

/**
 * A package file found on storage, as one row of the local packages list.
 */
public class LocalZipEntity {
	private String name;
	private String path;
	/** shown as found, e.g. "12MB" */
	private String size;
	/**
	 * The file's last-modified time in milliseconds.
	 */
	private long lastModify;
	/**
	 * A drawable that is already loaded; icon, by contrast, is an address that still has to be
	 * fetched.
	 */
	private Drawable iconDrawable;
	/** an image address for ImageLoader */
	private String icon;
	/** the apk itself, or the apk cached from inside an archive */
	private String apkPath;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public long getLastModify() {
		return lastModify;
	}

	public void setLastModify(long lastModify) {
		this.lastModify = lastModify;
	}

	public Drawable getIconDrawable() {
		return iconDrawable;
	}

	public void setIconDrawable(Drawable iconDrawable) {
		this.iconDrawable = iconDrawable;
	}

	public String getIcon() {
		return icon;
	}

	public String getApkPath() {
		return apkPath;
	}

	public void setApkPath(String apkPath) {
		this.apkPath = apkPath;
	}
}
