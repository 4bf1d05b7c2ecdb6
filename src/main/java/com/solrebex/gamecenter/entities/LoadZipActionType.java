/*
 * Picks whether the local zip search runs in simple or full mode.
 */
package com.solrebex.gamecenter.entities;

public enum LoadZipActionType {
	SIMPLE,
	FULL;

}
