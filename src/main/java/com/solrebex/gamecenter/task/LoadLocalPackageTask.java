/*
 * Finds game package folders on storage whose app is not installed. On a background thread it
 * gathers installed package names with getAllApps and walks every storage location for folders
 * that MyApplication.parser recognises by name. It totals each match's file sizes and sorts the
 * matches with LocalPackageComparator. onPostExecute then hands them to the callback on the main
 * thread, always as a list, possibly empty.
 */
package com.solrebex.gamecenter.task;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.solrebex.gamecenter.MyApplication;
import com.solrebex.gamecenter.entities.GpkConfigEntity;
import com.solrebex.gamecenter.entities.LocalPackageComparator;
import com.solrebex.gamecenter.utilities.Dev_Mounts;
import com.solrebex.lib.utilities.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LoadLocalPackageTask extends AsyncTask<Void, Void, ArrayList<GpkConfigEntity>> {

	private LoadLocalPackageCallback callback;
	
	public LoadLocalPackageTask(LoadLocalPackageCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected ArrayList<GpkConfigEntity> doInBackground(Void... params) {
		ArrayList<GpkConfigEntity> datas = new ArrayList<GpkConfigEntity>();
		// Installed package names are read once per run and passed down the whole recursion.
		ArrayList<String> apps = getAllApps();
		
		List<String> dirs = Dev_Mounts.getInstance().getAllStorageLocations();
		
		for(String dir : dirs){
			loadZip(new File(dir), datas, apps);
		}

		if (TextUtil.isValidate(datas)) {
			Collections.sort(datas, new LocalPackageComparator());
		}

		return datas;
	}

	/**
	 * 获取所有已安装程序信息
	 * 
	 */
	public static ArrayList<String> getAllApps() {
		ArrayList<String> apps = new ArrayList<String>();

		// These flags also return packages that are uninstalled but keep their data, so those
		// count as installed here.
		List<PackageInfo> paklist = MyApplication.gAppContext
				.getPackageManager().getInstalledPackages(
						PackageManager.GET_UNINSTALLED_PACKAGES
								| PackageManager.GET_DISABLED_COMPONENTS);
		for (int i = 0; i < paklist.size(); i++) {
			apps.add(paklist.get(i).packageName);
		}

		return apps;
	}

	private void loadZip(File file, ArrayList<GpkConfigEntity> datas, ArrayList<String> apps) {

		if (file.isDirectory()) {

			// A folder whose name the parser recognises is treated as a package and not searched
			// further. Every other folder is walked into.
			GpkConfigEntity entity = MyApplication.parser.hasGpk(file.getName());
			if (entity != null) {
				// The list's entity is shared by every scan, so its size is counted afresh.
				entity.size = 0;

				// A package is listed if its id is set and not installed, or otherwise if com is
				// not installed. For example, an installed id with com absent is still listed
				// through the second branch.
				if (TextUtil.isValidate(entity.id)
						&& !apps.contains(entity.id)) {
					entity.localPath = file.getAbsolutePath();
					entity.lastModified = file.lastModified();
					computeSize(file, entity);
					datas.add(entity);
				} else if (!apps.contains(entity.com)) {
					entity.localPath = file.getAbsolutePath();
					entity.lastModified = file.lastModified();
					computeSize(file, entity);
					datas.add(entity);
				}

			} else {

				File[] files = file.listFiles();
				if (files != null) {
					int length = files.length;
					for (int i = 0; i < length; i++) {
						loadZip(files[i], datas, apps);
					}
				}
			}
		}
	}

	/**
	 * Adds the length of every file below the folder to entity.size. A directory that cannot be
	 * listed adds nothing.
	 */
	private void computeSize(File file, GpkConfigEntity entity) {
		if (file.isDirectory()) {

			File[] files = file.listFiles();
			if (files != null) {
				int length = files.length;
				for (int i = 0; i < length; i++) {
					computeSize(files[i], entity);
				}
			}

		} else {
			entity.size += file.length();
		}
	}

	@Override
	protected void onPostExecute(ArrayList<GpkConfigEntity> result) {
		super.onPostExecute(result);
		
		callback.onLocalPackageLoaded(result);
	}
}
