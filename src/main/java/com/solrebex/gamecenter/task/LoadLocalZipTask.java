/*
 * Scans storage for game archives and APK files on a background thread and sorts them with
 * LocalZipComparator. It then opens each archive to pull out its APK and reads APK details into
 * the entity before the callback gets the list. FULL walks every storage location completely,
 * while any other type scans only two levels below each root. SIMPLE also adds a full walk of the
 * custom folders from MyApplication. Every walk passes files through checkFile as its single
 * filter.
 */
package com.solrebex.gamecenter.task;

import android.os.AsyncTask;

import com.solrebex.gamecenter.MyApplication;
import com.solrebex.gamecenter.entities.LoadZipActionType;
import com.solrebex.gamecenter.entities.LocalZipComparator;
import com.solrebex.gamecenter.entities.LocalZipEntity;
import com.solrebex.gamecenter.module.settings.SettingPreferenceActivity;
import com.solrebex.gamecenter.utilities.ApkHelper;
import com.solrebex.gamecenter.utilities.Dev_Mounts;
import com.solrebex.gamecenter.utilities.FileUtilities;
import com.solrebex.gamecenter.utilities.UnzipUtil;
import com.solrebex.lib.utilities.TextUtil;
import com.solrebex.lib.utilities.Trace;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LoadLocalZipTask extends
		AsyncTask<Void, Void, ArrayList<LocalZipEntity>> {

	private LoadLocalZipCallback callback;
	private LoadZipActionType type;
	private boolean isSearchApk ;
	private int searchZipLimit ;
	
	public LoadLocalZipTask(LoadLocalZipCallback callback, LoadZipActionType type) {
		this.callback = callback;
		this.type = type;
		
		// Settings are read once, when the task is built. The zip limit becomes 20 MB when the
		// switch is on and 0 when it is off, which lets a zip of any size pass.
		isSearchApk = MyApplication.getBooleanFromSharedPreferences(SettingPreferenceActivity.SEARCH_APK, true);
		searchZipLimit = MyApplication.getBooleanFromSharedPreferences(SettingPreferenceActivity.SEARCH_ZIP_LIMIT, true)?20:0;
		
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected ArrayList<LocalZipEntity> doInBackground(Void... params) {

		// Any APK cached by an earlier run is removed before the scan starts.
		File cacheFile = new File(FileUtilities.getCachedApk());
		if (cacheFile.exists()) {
			cacheFile.delete();
		}
		
		ArrayList<LocalZipEntity> datas = new ArrayList<LocalZipEntity>();
		List<String> dirs = Dev_Mounts.getInstance().getAllStorageLocations();
		
		for(String dir : dirs){
			
			if(type == LoadZipActionType.FULL){
				loadZip(new File(dir), datas);
			} else {
				loadSimpleZip(new File(dir), datas);
			}
		}
		
		if(type == LoadZipActionType.SIMPLE){
			List<String> customDirs = MyApplication.getCustomDirs();
			for(String dir : customDirs){
				Trace.d("load custom dir:" + dir);
				loadZip(new File(dir), datas);
			}
		}
		

		if (TextUtil.isValidate(datas)) {
			Collections.sort(datas, new LocalZipComparator());
		}

		// Sorting happens before details are fetched, so the order can rest only on what checkFile
		// recorded.
		for (LocalZipEntity entity : datas) {
			// 对扫描出来的zip包进行进行信息获取
			String path = entity.getPath();
			if (path.endsWith(".zip") || path.endsWith(".gpk")
					|| path.endsWith("xpk") || path.endsWith("hpk")) {
				// 解压出来
				UnzipUtil zipUtil = new UnzipUtil(path, FileUtilities.getCachedDir());
				// Archives are unpacked into the cache folder. APK details are read only when
				// fetchApk succeeds and leaves an APK path set.
				if (zipUtil.fetchApk(entity)) {
					if (TextUtil.isValidate(entity.getApkPath())) {
						ApkHelper.fetchInfo(entity.getApkPath(), entity);
					}
				}

			} else if (path.endsWith(".apk")) {
				ApkHelper.fetchInfo(path, entity);
			}
		}
		return datas;
	}

	@Override
	protected void onPostExecute(ArrayList<LocalZipEntity> result) {
		super.onPostExecute(result);
		callback.onLocalZipLoaded(result);
	}

	private void loadZip(File file, ArrayList<LocalZipEntity> datas) {
		if (file.isDirectory()) {
			// The app's own shafale folder is skipped, so unpacked and cached copies are not
			// listed as finds.
			if (file.getAbsolutePath().equals(FileUtilities.getShafaleDir())) {
				return ;
			}
			
			File[] files = file.listFiles();
			if (files != null) {
				int length = files.length;
				for (int i = 0; i < length; i++) {
					loadZip(files[i], datas);
				}
			}
		} else {
			checkFile(file, datas);
		}
	}
	
	private void checkFile(File file, ArrayList<LocalZipEntity> datas){
		if(!file.exists() || !file.canRead() || !file.canWrite()){
			return ;
		}
		final String name = file.getName();
		if(!TextUtil.isValidate(name)){
			return ;
		}

		// && binds tighter than ||, so isSearchApk gates only .apk files and the size test gates
		// only .zip files, while .hpk, .gpk and .xpk always pass. A 15 MB zip is skipped with the
		// 20 MB limit and kept with 0.
		if (isSearchApk && name.endsWith(".apk")
				|| (name.endsWith(".zip") && (file.length() / 1024 / 1024) >= searchZipLimit)
				|| name.endsWith(".hpk") || name.endsWith(".gpk")
				|| name.endsWith(".xpk")) {
			LocalZipEntity entity = new LocalZipEntity();
			entity.setName(name);
			entity.setPath(file.getAbsolutePath());
			// The size text uses whole megabytes and drops to kilobytes under 1 MB: 3,500,000
			// bytes gives 3MB and 500,000 bytes gives 488KB.
			if ((file.length() / 1024 / 1024) != 0) {
				entity.setSize((file.length() / 1024 / 1024) + "MB");
			} else {
				entity.setSize((file.length() / 1024) + "KB");
			}

			entity.setLastModify(file.lastModified());
			datas.add(entity);
		}
	}

	/**
	 * Shallow walk: root/a.zip and root/x/b.zip are checked, but root/x/y/c.zip is never reached.
	 * Unlike loadZip, it does not skip the folder returned by FileUtilities.getShafaleDir.
	 */
	private void loadSimpleZip(File file, ArrayList<LocalZipEntity> datas) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				int length = files.length;
				for (int i = 0; i < length; i++) {
					loadSimpleZip1(files[i], datas);
				}
			}
		} else {
			checkFile(file, datas);
		}
	}
	
	private void loadSimpleZip1(File file, ArrayList<LocalZipEntity> datas) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				int length = files.length;
				for (int i = 0; i < length; i++) {
					loadSimpleZip2(files[i], datas);
				}
			}
		} else {
			checkFile(file, datas);
		}
	}
	
	private void loadSimpleZip2(File file, ArrayList<LocalZipEntity> datas) {
		if (!file.isDirectory()) {
			checkFile(file, datas);
		}
	}
}
