/*
 * Lays out one package of each kind on storage, switches to full mode without the zip limit, and
 * taps every row's install button. It then checks which installer intent each tap starts, where
 * each archive entry was unpacked, and which custom and other folders stayed recorded. Files get
 * falling modification times, so the rows keep the order in which they are written.
 */
package com.solrebex.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.solrebex.gamecenter.module.HomeActivity;

import gamedata.PacketServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class InstallTest {
	@Rule
	public TemporaryFolder sdcard = new TemporaryFolder();

	@Test
	public void eachKindUnpacksWhereItsCodeSaysThenStartsTheInstaller() throws Exception {
		File root = sdcard.getRoot();
		// Writing the cached list before start makes the app use it instead of the bundled list.
		// org.mine.alpha is keyed by id and unpacks under Android/data; other unpacks under
		// root/other.
		AppDriver.write(new File(root, "shafale/data/androidPacket.dat"), 0, PacketServer.pack(("<gpk>"
				+ "<item id=\"org.mine.alpha\" com=\"a\" dir=\"" + root + "/Android/data\"/>"
				+ "<item com=\"other\" dir=\"" + root + "/other\" isList=\"false\"/></gpk>").getBytes()));
		byte[] apk = AppDriver.apk("org.mine.alpha", 2);
		byte[] data = new byte[9];
		AppDriver.write(new File(root, "racer.apk"), 9000000, apk);
		AppDriver.write(new File(root, "games/a.zip"), 8900000, "application.apk", apk, "tools/readme.txt", data,
				"org.mine.alpha/data.bin", data);
		AppDriver.write(new File(root, "games/b.gpk"), 8800000, "game.apk", apk, "org.mine.alpha/save.dat", data,
				"unknownone/x.dat", data);
		AppDriver.write(new File(root, "games/c.gpk"), 8700000, "game.apk", apk, "unknowntwo/y.dat", data);
		AppDriver.write(new File(root, "games/d.hpk"), 8600000, "app.apk", apk, "readme.txt", data,
				"stuff/Android/obb/org.mine.alpha/main.obb", data);
		AppDriver.write(new File(root, "games/e.xpk"), 8500000, "manifest.xml", ("<xpk><destination>"
				+ "/sdcard/Android/obb/org.mine.xpk</destination><directory>true</directory></xpk>").getBytes(),
				"app.apk", apk, "pack/main.obb", data);
		AppDriver.write(new File(root, "deep/f/g.gpk"), 8400000, "game.apk", apk, "org.mine.alpha/g.dat", data);
		// A 1 MiB entry and no apk: the row unpacks but starts no installer, and its entry gives
		// the last progress message.
		AppDriver.write(new File(root, "games/noapk.gpk"), 8300000, "org.mine.alpha/n.dat", new byte[1 << 20]);
		// Not a zip at all; it is still listed but starts no installer.
		AppDriver.write(new File(root, "games/broken.zip"), 8200000, "not a zip".getBytes());

		HomeActivity home = AppDriver.open(root);
		PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("search_full_mode", true)
				.putBoolean("search_zip_limit", false).commit();
		home.mModuleFragments.get(0).onResume();
		AppDriver.waitForTasks();
		ListView list = AppDriver.list(home, 0);
		StringBuilder installs = new StringBuilder();
		// Position 0 is the pull header, so rows start at 1.
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			list.getAdapter().getView(i, null, list).findViewById(R.id.mFragmentHomeLocalBtn).performClick();
			AppDriver.waitForTasks();
			Intent installer = shadowOf(home).getNextStartedActivity();
			installs.append(installer == null ? "none" : installer.getAction() + " " + installer.getType() + " "
					+ installer.getData()).append('\n');
		}
		// A plain apk installs from where it lies. Each archive's apk is installed from a copy in
		// shafale/data named by a 32-hex digest, and the last two rows start nothing. Paths,
		// digests and the intent prefix are shortened before comparing.
		assertEquals(("VIEW ~/racer.apk\n" + "VIEW ~/shafale/data/md5.apk\n".repeat(6) + "none\nnone\n"),
				installs.toString().replace(root.getPath(), "~").replaceAll("[0-9a-f]{32}", "md5")
						.replace("android.intent.action.VIEW application/vnd.android.package-archive file://", "VIEW "));

		Dialog progress = ShadowDialog.getLatestDialog();
		assertFalse(progress.isShowing());
		assertEquals("Unzipping org.mine.alpha/n.dat: 1M",
				((TextView) progress.findViewById(android.R.id.message)).getText().toString());
		assertEquals(Arrays.asList(root + "/deep/f"), MyApplication.getCustomDirs());
		assertEquals(root + "/other", MyApplication.parser.config.get("other").dir);
		try (java.util.stream.Stream<Path> files = Files.walk(root.toPath())) {
			// a.zip's org.mine.alpha/data.bin lands under that item's dir as
			// Android/data/org.mine.alpha/data.bin. unknownone/x.dat matches no item, so it goes
			// under other's dir with its folder named twice. d.hpk's top-level readme.txt is not
			// expected on storage. e.xpk's pack/main.obb goes to its manifest destination, with
			// /sdcard read as the storage root.
			assertEquals("[Android/data/org.mine.alpha/data.bin, Android/data/org.mine.alpha/g.dat, "
					+ "Android/data/org.mine.alpha/n.dat, Android/data/org.mine.alpha/save.dat, "
					+ "Android/obb/org.mine.alpha/main.obb, Android/obb/org.mine.xpk/pack/main.obb, manifest.xml, "
					+ "other/unknownone/unknownone/x.dat, other/unknowntwo/unknowntwo/y.dat, tools/readme.txt]",
					files.map(p -> root.toPath().relativize(p).toString()).filter(p -> !p.startsWith("shafale")
							&& !p.matches(".*\\.(apk|zip|gpk|hpk|xpk)") && new File(root, p).isFile())
							.sorted().collect(Collectors.toList()).toString());
		}
	}
}
