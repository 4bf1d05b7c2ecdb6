package com.solrebex.gamecenter;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solrebex.gamecenter.module.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
		// Storage must be set before the application starts, because it is where the app looks for
		// its files.
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		// Custom folders are static and would otherwise carry over from an earlier test.
		MyApplication.mCustomDirs.clear();
		// With lazy loading on, this first access creates the application and runs its onCreate.
		RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until no AsyncTask is left running or queued. */
	public static void waitForTasks() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Gives up after 30 seconds instead of hanging the test.
		long end = System.currentTimeMillis() + 30000;
		int quiet = 0;
		while (quiet < 3 && System.currentTimeMillis() < end) {
			// Idling the main looper runs each finished task's onPostExecute and whatever it
			// posts.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			// Three quiet rounds in a row are needed, because a finished task can post work that
			// starts another.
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
		// Starts after the header rows, such as the pull header at position 0.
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

	public static ListView list(HomeActivity home, int tab) {
		return (ListView) home.mModuleFragments.get(tab).getView().findViewById(android.R.id.list);
	}

	/** A finger pulls the list down from its top and lets go, then the refresh is waited for. */
	public static void pull(ListView list) {
		long now = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < 3; i++) {
			// The finger goes down at y 10, moves to y 600, then lifts: a 590 px drag is a 295 px
			// pull, past the 60 dp threshold up to density 4.
			list.dispatchTouchEvent(MotionEvent.obtain(now, now, actions[i], 50, i == 0 ? 10 : 600, 0));
		}
		waitForTasks();
	}

	/** An apk made by aapt from src/test/apk, labelled Demo, versionName "code.0". */
	public static byte[] apk(String pkg, int versionCode) throws Exception {
		File apk = File.createTempFile("test", ".apk");
		// Needs aapt on the path and a framework-res.apk at the given place on the machine that
		// runs the tests.
		Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", "src/test/apk/AndroidManifest.xml",
				"-S", "src/test/apk/res", "-I", "/usr/share/android-framework-res/framework-res.apk",
				"--rename-manifest-package", pkg, "--version-code", "" + versionCode,
				"--version-name", versionCode + ".0", "-F", apk.getPath()).inheritIO().start();
		if (aapt.waitFor() != 0) {
			throw new IllegalStateException("aapt failed");
		}
		byte[] bytes = Files.readAllBytes(apk.toPath());
		apk.delete();
		return bytes;
	}

	/** Writes a file (a zip of the given name, bytes pairs when entries are given) with its time. */
	public static File write(File file, long lastModified, Object... content) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// A single item is raw bytes; otherwise the items are name and bytes pairs, one zip entry
		// each.
		if (content.length == 1) {
			out.write((byte[]) content[0]);
		} else {
			ZipOutputStream zip = new ZipOutputStream(out);
			for (int i = 0; i < content.length; i += 2) {
				zip.putNextEntry(new ZipEntry((String) content[i]));
				zip.write((byte[]) content[i + 1]);
			}
			zip.finish();
		}
		out.close();
		// The time is set after the stream closes, so no later write changes it.
		file.setLastModified(lastModified);
		return file;
	}
}
