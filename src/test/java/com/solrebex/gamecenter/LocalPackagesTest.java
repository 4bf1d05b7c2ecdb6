/*
 * Lays out files on storage and reads the Local packages tab as text. It checks which files are
 * listed, with what label and size, in what order, under each search setting. Further tests check
 * that a scan closes every archive and caches no broken apk, that a pull rescans, and that
 * deleting asks first.
 */
package com.solrebex.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.solrebex.gamecenter.module.HomeActivity;
import com.solrebex.gamecenter.utilities.FileUtilities;
import com.solrebex.gamecenter.utilities.MD5;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LocalPackagesTest {
	@Rule
	public TemporaryFolder sdcard = new TemporaryFolder();

	/**
	 * The temp root is replaced by ~ so the expected text doesn't depend on where the folder was
	 * made.
	 */
	private String rows(HomeActivity home) {
		return AppDriver.rows(home, 0).replace(sdcard.getRoot().getPath(), "~");
	}

	@Test
	public void findsPackagesByKindDepthAndModeNewestFirst() throws Exception {
		File root = sdcard.getRoot();
		// Version code 3 gives version name 3.0, so any row that reads this apk shows Demo_3.0.
		byte[] apk = AppDriver.apk("org.demo.racer", 3);
		AppDriver.write(new File(root, "racer.apk"), 9000000, apk);
		AppDriver.write(new File(root, "games/pack.gpk"), 8000000, "game.apk", apk, "org.demo.racer/a", new byte[9]);
		// A 20 MB file with no zip structure; it is still listed, by file name and size.
		RandomAccessFile big = new RandomAccessFile(new File(root, "big.zip"), "rw");
		big.setLength(20 * 1024 * 1024);
		big.close();
		new File(root, "big.zip").setLastModified(7000000);
		AppDriver.write(new File(root, "games/x.xpk"), 6000000, new byte[9]);
		AppDriver.write(new File(root, "games/h.hpk"), 5000000, new byte[9]);
		AppDriver.write(new File(root, "small.zip"), 4000000, "x.apk", apk);
		AppDriver.write(new File(root, "games/deep/deep.apk"), 3000000, apk);
		AppDriver.write(new File(root, "games/deep/notes.txt"), 2000000, apk);
		// No content gives an empty zip, shown as 0KB. It sits below saved/x, a folder found only
		// through the saved custom folder list in androidDirs.dat.
		AppDriver.write(new File(root, "saved/x/y/kept.gpk"), 1000000);
		AppDriver.write(new File(root, "shafale/data/androidDirs.dat"), 0, ("[\"" + root + "/saved/x\"]").getBytes());

		HomeActivity home = AppDriver.open(root);
		// With default settings, small.zip and games/deep/deep.apk are missing and notes.txt never
		// appears. Rows run from newest to oldest modification time.
		assertEquals("Demo_3.0(1KB) | ~/racer.apk\nDemo_3.0(1KB) | ~/games/pack.gpk\nbig.zip(20MB) | ~/big.zip\n"
				+ "x.xpk(0KB) | ~/games/x.xpk\nh.hpk(0KB) | ~/games/h.hpk\nkept.gpk(0KB) | ~/saved/x/y/kept.gpk\n",
				rows(home));
		View row = AppDriver.list(home, 0).getAdapter().getView(1, null, null);
		assertNotNull(((android.widget.ImageView) row.findViewById(R.id.mFragmentHomeIconImg)).getDrawable());

		// Full mode with the zip limit off adds small.zip and deep.apk in their time slots;
		// onResume makes the tab scan again.
		PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("search_full_mode", true)
				.putBoolean("search_zip_limit", false).commit();
		home.mModuleFragments.get(0).onResume();
		AppDriver.waitForTasks();
		assertEquals("Demo_3.0(1KB) | ~/racer.apk\nDemo_3.0(1KB) | ~/games/pack.gpk\nbig.zip(20MB) | ~/big.zip\n"
				+ "x.xpk(0KB) | ~/games/x.xpk\nh.hpk(0KB) | ~/games/h.hpk\nDemo_3.0(1KB) | ~/small.zip\n"
				+ "Demo_3.0(1KB) | ~/games/deep/deep.apk\nkept.gpk(0KB) | ~/saved/x/y/kept.gpk\n", rows(home));

		// With apk search off, the pull's rescan drops racer.apk and deep.apk, while archives
		// holding an apk stay.
		PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("search_apk", false).commit();
		AppDriver.pull(AppDriver.list(home, 0));
		assertFalse(rows(home).contains(".apk"));
	}

	@Test
	public void aScanLeavesNoArchiveOpenAndCachesNoPartOfABrokenApk() throws Exception {
		File root = sdcard.getRoot();
		File pack = AppDriver.write(new File(root, "pack.gpk"), 2000000, "game.apk", AppDriver.apk("org.demo.racer", 3));
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		out.setLevel(Deflater.NO_COMPRESSION);
		out.putNextEntry(new ZipEntry("a.apk"));
		out.write(new byte[200000]);
		out.close();
		// the apk's data (after a 35-byte local header) breaks at its second stored block
		byte[] bytes = zip.toByteArray();
		// Bytes 36 and 37 are the first stored block's length, little endian. The index therefore
		// lands on the next block's length check, which no longer matches.
		bytes[40 + (bytes[36] & 0xff | (bytes[37] & 0xff) << 8) + 3] ^= 1;
		File broken = AppDriver.write(new File(root, "broken.gpk"), 1000000, bytes);

		AppDriver.open(root);
		String open = "";
		// Each entry links to a file this process has open; an entry closed while being read
		// throws and is skipped.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				open += Files.readSymbolicLink(fd.toPath()) + "\n";
			} catch (IOException gone) {
			}
		}
		assertFalse(open, open.contains(pack.getPath()) || open.contains(broken.getPath()));
		// The good package's apk is cached under the MD5 of its path, while the broken one leaves
		// no partial copy behind.
		assertTrue(new File(FileUtilities.getCachedApkDir(), MD5.getMD5(pack.getPath()) + ".apk").exists());
		assertFalse(new File(FileUtilities.getCachedApkDir(), MD5.getMD5(broken.getPath()) + ".apk").exists());
	}

	@Test
	public void nothingFoundShowsTheEmptyViewAndAPullFindsANewFile() throws Exception {
		HomeActivity home = AppDriver.open(sdcard.getRoot());
		assertEquals("No package found\n", AppDriver.rows(home, 0));

		// Written after the first scan, so only the pull's rescan can find it.
		AppDriver.write(new File(sdcard.getRoot(), "new.gpk"), 1000000);
		AppDriver.pull(AppDriver.list(home, 0));
		assertEquals("new.gpk(0KB) | ~/new.gpk\n", rows(home));
	}

	@Test
	public void longPressDeletesOnOkAndKeepsOnCancel() throws Exception {
		File file = AppDriver.write(new File(sdcard.getRoot(), "a.gpk"), 1000000);
		HomeActivity home = AppDriver.open(sdcard.getRoot());
		ListView list = AppDriver.list(home, 0);

		// Cancel comes first, so the file is still there for the OK round; both rounds use
		// position 1, the first row after the header.
		for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
			list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertEquals("Delete this package file?",
					org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
			dialog.getButton(button).performClick();
			AppDriver.waitForTasks();
			assertEquals(button == DialogInterface.BUTTON_NEGATIVE, file.exists());
		}
		// The deleted row is gone, and the empty text is not shown.
		assertEquals("", rows(home));
	}
}
