/*
 * Sorts local zip entities newest first by getLastModify. It returns only the sign of the
 * difference.
 */
package com.solrebex.gamecenter.entities;

import java.util.Comparator;

public class LocalZipComparator implements Comparator<LocalZipEntity> {

	@Override
	public int compare(LocalZipEntity lhs, LocalZipEntity rhs) {
		return rhs.getLastModify() - lhs.getLastModify() < 0 ? -1 : (rhs.getLastModify()
				- lhs.getLastModify() > 0 ? 1 : 0);
	}
}
