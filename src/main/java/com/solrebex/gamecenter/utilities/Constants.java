/*
 * Shared action codes, a settings code and the cached APK file name.
 */
package com.solrebex.gamecenter.utilities;

public class Constants {
    public static final int ACTION_SIMPLE = 1;
    public static final int ACTION_FULL = 2;
    public static final int SETTINGS = 2;
    public static final String TEMP_APK = "temp.apk";

}
