/*
 * Receives the sorted package folder list that LoadLocalPackageTask found.
 */
package com.solrebex.gamecenter.task;

import com.solrebex.gamecenter.entities.GpkConfigEntity;

import java.util.ArrayList;

public interface LoadLocalPackageCallback {

	void onLocalPackageLoaded(ArrayList<GpkConfigEntity> datas);
}
