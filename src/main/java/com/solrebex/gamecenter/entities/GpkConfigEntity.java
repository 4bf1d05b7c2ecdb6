/*
 * Holds the data for one package entry: identifiers, directory, size in bytes, local path and
 * modification time.
 */
package com.solrebex.gamecenter.entities;

public class GpkConfigEntity {

	public String id;
	public String name;
	public String com;
	public String dir;
	public boolean isList = true;
	/** in bytes */
	public long size;
	public String localPath;
	public long lastModified;

	/**
	 * Integer division truncates the size. For example, 3145728 becomes "3M", 2048 becomes "2KB",
	 * and 500 becomes "500Byte".
	 */
	public String getSize() {
		return size / 1024 / 1024 > 0 ? size / 1024 / 1024 + "M" : size / 1024 > 0 ? (size / 1024
				+ "KB") : (size + "Byte");
	}
}
