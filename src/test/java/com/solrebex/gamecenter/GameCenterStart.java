/*
 * Runs as a Robolectric test with native graphics so views draw real pixels. It opens the home
 * screen and prints which game-data keys were loaded. Then it selects each tab in turn, prints its
 * rows, and saves screenshots when asked.
 */
package com.solrebex.gamecenter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.solrebex.gamecenter.module.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The start: opens Game Center as a user does and prints both tabs. -Dsdcard=DIR is the device's
 * external storage (else an empty one); -Dshots=DIR saves each tab as a PNG there.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameCenterStart {

	@Test
	public void start() throws Exception {
		String sdcard = System.getProperty("sdcard", "");
		// With no -Dsdcard the storage is a fresh empty temp folder, so no packages can be found.
		File storage = sdcard.isEmpty() ? Files.createTempDirectory("sdcard").toFile() : new File(sdcard);
		HomeActivity home = AppDriver.open(storage.getAbsoluteFile());
		System.out.println("Game-data list in use: " + MyApplication.parser.config.keySet());
		String[] tabs = {"Local packages", "Optimize"};
		for (int tab = 0; tab < 2; tab++) {
			home.getSupportActionBar().setSelectedNavigationItem(tab);
			AppDriver.waitForTasks();
			// An extra second of main-looper time lets posted and delayed UI work finish before
			// the tab is read and drawn.
			org.robolectric.Shadows.shadowOf(home.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
			System.out.println("== " + tabs[tab] + " ==\n" + AppDriver.rows(home, tab));
			if (System.getProperty("shots") != null) {
				save(home.getWindow().getDecorView(), new File(System.getProperty("shots"), "tab" + tab + ".png"));
			}
		}
	}

	static void save(View view, File png) throws Exception {
		// The bitmap takes the decor view's laid-out size, so the shot covers the whole window.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
