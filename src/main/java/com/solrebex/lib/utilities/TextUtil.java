/*
 * Both overloads treat null and empty the same way: either one answers false.
 */
package com.solrebex.lib.utilities;

import java.util.Collection;

public class TextUtil {

	public static boolean isValidate(String text) {
		return text != null && text.length() > 0;
	}

	public static boolean isValidate(Collection<?> list) {
		return list != null && !list.isEmpty();
	}
}
