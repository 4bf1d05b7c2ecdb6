/*
 * Sorts package entries newest first by lastModified. For example, 200 against 100 returns -1.
 */
package com.solrebex.gamecenter.entities;

import java.util.Comparator;

public class LocalPackageComparator implements Comparator<GpkConfigEntity> {
	@Override
	public int compare(GpkConfigEntity lhs, GpkConfigEntity rhs) {
		return rhs.lastModified - lhs.lastModified < 0 ? -1 : (rhs.lastModified - lhs.lastModified > 0 ? 1
				: 0);
	}
}
