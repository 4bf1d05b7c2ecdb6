package com.solrebex.gamecenter;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
