/*
 * Receives the sorted archive and APK list that LoadLocalZipTask produced.
 */
package com.solrebex.gamecenter.task;

import com.solrebex.gamecenter.entities.LocalZipEntity;

import java.util.ArrayList;

public interface LoadLocalZipCallback {

	void onLocalZipLoaded(ArrayList<LocalZipEntity> datas);
}
