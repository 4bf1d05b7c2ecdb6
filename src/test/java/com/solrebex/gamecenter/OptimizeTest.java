/*
 * Robolectric tests for the home screen's second list, which shows data folders left behind by
 * games that are not installed, using a temporary folder as the SD card. openOnGameData writes a
 * game list packed by PacketServer.pack, plus files under matching and non-matching folders, then
 * opens the activity. The tests check the rows and their sizes, the confirm dialog and deletion,
 * and which APK files ApkHelper.checkIfNeedInstall removes.
 */
package com.solrebex.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.solrebex.gamecenter.module.HomeActivity;
import com.solrebex.gamecenter.utilities.ApkHelper;

import gamedata.PacketServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class OptimizeTest {
	@Rule
	public TemporaryFolder sdcard = new TemporaryFolder();

	/** Alpha (by id) and Beta (by com) are not installed; the app itself is; Hidden is not listed. */
	private HomeActivity openOnGameData() throws Exception {
		File root = sdcard.getRoot();
		// The list is packed exactly as the server packs it. Alpha's 1000 and 2000 bytes sum to
		// 3000, which the expected row shows as 2KB, while Beta's 500 shows as 500Byte.
		AppDriver.write(new File(root, "shafale/data/androidPacket.dat"), 0, PacketServer.pack(("<gpk>"
				+ "<item id=\"org.mine.alpha\" name=\"Alpha\" com=\"a\"/><item name=\"Beta\" com=\"beta\"/>"
				+ "<item id=\"com.solrebex.gamecenter\" name=\"Self\" com=\"com.solrebex.gamecenter\"/>"
				+ "<item name=\"Hidden\" com=\"hidden\" isList=\"false\"/><item com=\"other\" isList=\"false\"/>"
				+ "</gpk>").getBytes()));
		AppDriver.write(new File(root, "Android/data/org.mine.alpha/a"), 0, new byte[1000]);
		AppDriver.write(new File(root, "Android/data/org.mine.alpha/beta/b"), 0, new byte[2000]);
		AppDriver.write(new File(root, "games/beta/c"), 0, new byte[500]);
		AppDriver.write(new File(root, "com.solrebex.gamecenter/d"), 0, new byte[9]);
		AppDriver.write(new File(root, "hidden/e"), 0, new byte[9]);
		AppDriver.write(new File(root, "unmatched/f"), 0, new byte[9]);
		// The two folders get distinct times; the expected rows put the newer one, Alpha, first.
		new File(root, "Android/data/org.mine.alpha").setLastModified(9000000);
		new File(root, "games/beta").setLastModified(8000000);
		return AppDriver.open(root);
	}

	private String rows(HomeActivity home) {
		// Swapping the temporary root for ~ keeps the expected strings independent of where the
		// folder was created.
		return AppDriver.rows(home, 1).replace(sdcard.getRoot().getPath(), "~");
	}

	@Test
	public void listsDataOfGamesNotInstalledWithSizesThatStayOverRefreshes() throws Exception {
		HomeActivity home = openOnGameData();
		String found = "Alpha(2KB) | ~/Android/data/org.mine.alpha\nBeta(500Byte) | ~/games/beta\n";
		assertEquals(found, rows(home));
		// Two pulls to refresh must rescan without changing or duplicating any row.
		AppDriver.pull(AppDriver.list(home, 1));
		AppDriver.pull(AppDriver.list(home, 1));
		assertEquals(found, rows(home));
	}

	/** Checks the open dialog's question and answers it with the given button. */
	private static void answer(String question, int button) {
		// The latest dialog is the one the preceding click opened; waitForTasks lets any deletion
		// finish before the caller checks the file.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(question, shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		AppDriver.waitForTasks();
	}

	@Test
	public void aTapOrTheButtonAsksWithTheSizeBeforeDeleting() throws Exception {
		HomeActivity home = openOnGameData();
		ListView list = AppDriver.list(home, 1);
		// Cancelling first must leave the folder in place; the second pass confirms and deletes
		// it.
		for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
			// List position 2 is Beta's row, and Alpha sits at position 1, so rows start after
			// position 0.
			list.performItemClick(null, 2, 2);
			answer("Delete this game data (500Byte)?", button);
			assertEquals(button == DialogInterface.BUTTON_NEGATIVE, new File(sdcard.getRoot(), "games/beta").exists());
		}
		assertEquals("Alpha(2KB) | ~/Android/data/org.mine.alpha\n", rows(home));

		for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
			// Adapter position 1 is Alpha's row once Beta is gone; its button must raise the same
			// question as a tap.
			list.getAdapter().getView(1, null, list).findViewById(R.id.mFragmentHomeLocalBtn).performClick();
			answer("Delete this game data (2KB)?", button);
			assertEquals(button == DialogInterface.BUTTON_NEGATIVE,
					new File(sdcard.getRoot(), "Android/data/org.mine.alpha").exists());
		}
		// Once every folder is deleted, the list shows a single placeholder row.
		assertEquals("No package found\n", rows(home));
	}

	@Test
	public void checkIfNeedInstallDeletesOnlyAnApkOfTheInstalledVersion() throws Exception {
		// checkIfNeedInstall reads MyApplication.gAppContext, so the application must be started
		// first.
		AppDriver.startApplication(sdcard.getRoot());
		File root = sdcard.getRoot();
		File same = AppDriver.write(new File(root, "same.apk"), 0, AppDriver.apk("com.solrebex.gamecenter", 1));
		File newer = AppDriver.write(new File(root, "newer.apk"), 0, AppDriver.apk("com.solrebex.gamecenter", 2));
		File absent = AppDriver.write(new File(root, "absent.apk"), 0, AppDriver.apk("org.not.installed", 1));
		File junk = AppDriver.write(new File(root, "junk.apk"), 0, "no apk".getBytes());
		// Only the version-1 APK of the app's own package counts as the installed version; it
		// returns true and is removed.
		assertTrue(ApkHelper.checkIfNeedInstall(MyApplication.gAppContext, same));
		assertFalse(same.exists());
		// A newer version, an unknown package and a file that is not an APK all return false and
		// are kept.
		for (File kept : new File[] {newer, absent, junk}) {
			assertFalse(ApkHelper.checkIfNeedInstall(MyApplication.gAppContext, kept));
			assertTrue(kept.exists());
		}
	}
}
