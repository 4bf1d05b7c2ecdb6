/*
 * Sets up app-wide state when the process starts, and lets other classes reach it through static
 * members. onCreate first parses the cached package XML, then starts a download whose response is
 * parsed into the same shared parser. It then loads the saved custom directory list and configures
 * the image loader. The custom directories are kept as a JSON string array on disk. readCustomDirs
 * reads that array at startup, and addCustomDir rewrites the whole array. The preference getters
 * depend on gAppContext, so they only work once onCreate has run.
 */
package com.solrebex.gamecenter;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.solrebex.gamecenter.utilities.FileUtilities;
import com.solrebex.gamecenter.utilities.GpkParser;
import com.solrebex.lib.AppException;
import com.solrebex.lib.net.RequestInformation;
import com.solrebex.lib.net.callback.PathCallback;
import com.solrebex.lib.net.itf.IRequestListener;
import com.solrebex.lib.utilities.Trace;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class MyApplication extends Application {

	public static MyApplication gAppContext;
	public static GpkParser parser = new GpkParser();
	public static ArrayList<String> mCustomDirs = new ArrayList<String>();

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before anything calls the static preference getters, which pass it to
		// PreferenceManager.
		gAppContext = (MyApplication) getApplicationContext();
		// Parses the copy already on disk, so the parser has data before the download below
		// finishes.
		parser.readConfig(parser.decodeXml(FileUtilities.getDataXMLPath()));
		downloadNewestData();
		readCustomDirs();
		initImageLoader(getApplicationContext());

	}

	/**
	 * Thread priority works out to NORM_PRIORITY - 2, which is 3. LIFO loads the most recently
	 * requested images first. Cached files are named by MD5 in an unlimited disk cache.
	 */
	public static void initImageLoader(Context context) {
		File cacheDir = new File(FileUtilities.getCachedDir());
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory().discCache(new UnlimitedDiscCache(cacheDir))
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		ImageLoader.getInstance().init(config);
	}

	/**
	 * A missing file leaves the list empty. Any exception is swallowed, keeping whatever strings
	 * were read before the failure.
	 */
	private void readCustomDirs() {
		try {
			JsonReader reader;
			File customInfoFile = new File(FileUtilities.getCustomDirs());
			if (customInfoFile.exists()) {
				reader = new JsonReader(new FileReader(customInfoFile));
				reader.beginArray();
				while (reader.hasNext()) {
					mCustomDirs.add(reader.nextString());
				}
				reader.endArray();
				reader.close();
			}

		} catch (Exception e) {
		}
	}

	public static ArrayList<String> getCustomDirs() {
		return mCustomDirs;
	}

	/**
	 * Duplicate paths are ignored. Adding a new path rewrites the entire list as a JSON array, in
	 * the same format readCustomDirs expects.
	 */
	public static void addCustomDir(String absolutePath) {
		Trace.d("cache custom dir:" + absolutePath);
		if (!mCustomDirs.contains(absolutePath)) {
			mCustomDirs.add(absolutePath);
			try {
				JsonWriter writer = new JsonWriter(new FileWriter(new File(
						FileUtilities.getCustomDirs())));
				writer.beginArray();
				for (String str : mCustomDirs) {
					writer.value(str);
				}
				writer.endArray();
				writer.flush();
				writer.close();
			} catch (IOException e) {
			}

		}

	}

	/**
	 * The request result is handled by two separate objects: a listener that parses the response
	 * and a callback that is given the data path.
	 */
	private void downloadNewestData() {
		RequestInformation request = new RequestInformation(
				"http://www.packetdata.example/gengxin/androidPacket.dat", "GET");
		request.setRequestListener(new IRequestListener() {

			@Override
			public void onPreExecute() {
			}

			@Override
			public void onPostExecute() {
			}

			@Override
			public boolean onPrepareParams(OutputStream os) throws AppException {
				return false;
			}

			@Override
			public Object onAfterDoingBackground(Object response) {
				if (response instanceof String) {
					MyApplication.parser
							.readConfig(MyApplication.parser
									.decodeXml((String) response));
				}
				return response;
			}

			@Override
			public void onBeforeDoingBackground() {

			}

			@Override
			public void onCancelled() {

			}

		});

		request.setCallback(new PathCallback() {

			@Override
			public void onFailure(AppException e) {

			}

			@Override
			public void onCallback(String path) {

			}

		}.setFilePath(FileUtilities.getDataXMLPath()));
		request.execute();

	}

	public static String getStringFromSharedPreferences(String key,
			String defValue) {
		return PreferenceManager.getDefaultSharedPreferences(gAppContext)
				.getString(key, defValue);
	}

	public static boolean getBooleanFromSharedPreferences(String key,
			boolean defValue) {
		return PreferenceManager.getDefaultSharedPreferences(gAppContext)
				.getBoolean(key, defValue);
	}

	public static int getIntFromSharedPreferences(String key, int defValue) {
		return PreferenceManager.getDefaultSharedPreferences(gAppContext)
				.getInt(key, defValue);
	}

}
