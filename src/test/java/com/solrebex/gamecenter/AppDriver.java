package com.solrebex.gamecenter;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solrebex.gamecenter.module.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Opens the app as a user does, on a given external storage, and reads its screens. Used by the
 * tests and by GameCenterStart.
 */
public class AppDriver {

	/** Starts MyApplication on the given storage, then HomeActivity, and waits for both tabs' scans. */
	public static HomeActivity open(File sdcard) {
		startApplication(sdcard);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitForTasks();
		return home;
	}

	public static void startApplication(File sdcard) {
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		MyApplication.mCustomDirs.clear();
		RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until no AsyncTask is left running or queued. */
	public static void waitForTasks() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 30000;
		int quiet = 0;
		while (quiet < 3 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The page of the given tab: its rows, each "label | detail", or its empty text. */
	public static String rows(HomeActivity home, int tab) {
		View root = home.mModuleFragments.get(tab).getView();
		ListView list = (ListView) root.findViewById(android.R.id.list);
		StringBuilder text = new StringBuilder();
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			text.append(label(row, R.id.mFragmentHomeLocalLabel)).append(" | ")
					.append(label(row, R.id.mFragmentHomeLocalDetailLabel)).append('\n');
		}
		if (root.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE) {
			text.append(label(root, R.id.mBaseListEmptyLabel)).append('\n');
		}
		return text.toString();
	}

	public static String label(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
