/*
 * Checks where MyApplication gets its game-data list: a download from a local PacketServer, the
 * cached copy at getDataXMLPath, or the bundled list when neither works. It also checks that
 * custom folders survive a restart. The app's HTTP requests reach the local server because the JVM
 * proxy properties point at it, and stopServer removes them after each test.
 */
package com.solrebex.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solrebex.gamecenter.utilities.FileUtilities;
import com.sun.net.httpserver.HttpServer;

import gamedata.PacketServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GameDataListTest {
	/**
	 * The keys the bundled list gives, expected whenever no download or usable cache supplies a
	 * list.
	 */
	static final Set<String> BUNDLED = set("com.example.racing", "com.example.puzzle", "other");

	@Rule
	public TemporaryFolder sdcard = new TemporaryFolder();
	private HttpServer server;

	@After
	public void stopServer() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		if (server != null) {
			server.stop(0);
		}
	}

	static Set<String> set(String... keys) {
		return new HashSet<String>(Arrays.asList(keys));
	}

	/** Serves a list of its own, keyed mine.alpha (by id) and beta (by com), through the proxy. */
	static HttpServer serveOwnList(File folder) throws Exception {
		File list = new File(folder, "list.xml");
		// The third item, keyed other, points at a subfolder and is the only one with isList
		// false.
		Files.write(list.toPath(), ("<gpk><item id=\"mine.alpha\" name=\"Alpha\" com=\"a\" dir=\"" + folder
				+ "\" isList=\"true\"/><item name=\"Beta\" com=\"beta\" dir=\"" + folder
				+ "\" isList=\"true\"/><item name=\"Other\" com=\"other\" dir=\"" + folder
				+ "/other\" isList=\"false\"/></gpk>").getBytes("UTF-8"));
		return proxyTo(PacketServer.start(list, 0));
	}

	static HttpServer proxyTo(HttpServer server) {
		// HttpURLConnection sends plain HTTP through these properties, so the app's list request
		// reaches the local server whatever host it names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		return server;
	}

	@Test
	public void downloadAtStartReplacesTheListAndIsReadFromCacheAtTheNextStart() throws Exception {
		server = serveOwnList(sdcard.newFolder("server"));
		AppDriver.startApplication(sdcard.getRoot());
		AppDriver.waitForTasks();
		assertEquals(set("mine.alpha", "beta", "other"), MyApplication.parser.config.keySet());
		assertTrue(new File(FileUtilities.getDataXMLPath()).isFile());

		// With the server gone and the loaded keys cleared, running onCreate again must rebuild
		// the same list from the cached file alone.
		server.stop(0);
		MyApplication.parser.config.clear();
		RuntimeEnvironment.getApplication().onCreate();
		AppDriver.waitForTasks();
		assertEquals(set("mine.alpha", "beta", "other"), MyApplication.parser.config.keySet());
	}

	@Test
	public void theCachedListDecodesEveryTime() throws Exception {
		AppDriver.startApplication(sdcard.getRoot());
		byte[] packed = PacketServer.pack("<gpk><item com=\"x\" dir=\"/x\"/></gpk>".getBytes("UTF-8"));
		// Ten rounds over the same bytes: decoding must give the same keys each time, not just on
		// the first call.
		for (int i = 0; i < 10; i++) {
			Files.write(new File(FileUtilities.getDataXMLPath()).toPath(), packed);
			MyApplication.parser.config.clear();
			MyApplication.parser.readConfig(MyApplication.parser.decodeXml(FileUtilities.getDataXMLPath()));
			assertEquals(set("x"), MyApplication.parser.config.keySet());
		}
	}

	@Test
	public void withNoServerAndNoCacheTheBundledListIsUsed() {
		AppDriver.startApplication(sdcard.getRoot());
		AppDriver.waitForTasks();
		assertEquals(BUNDLED, MyApplication.parser.config.keySet());
	}

	@Test
	public void aBrokenCachedListGivesWayToTheBundledOne() throws Exception {
		// A cached list whose XML is cut off cannot be read, so the bundled list is expected
		// instead.
		AppDriver.write(new File(sdcard.getRoot(), "shafale/data/androidPacket.dat"), 0,
				PacketServer.pack("<gpk><item com=\"x\" dir=\"/x\"".getBytes("UTF-8")));
		MyApplication.parser.config.clear();
		AppDriver.startApplication(sdcard.getRoot());
		AppDriver.waitForTasks();
		assertEquals(BUNDLED, MyApplication.parser.config.keySet());
	}

	@Test
	public void aFailedDownloadLeavesTheListAsItWas() throws Exception {
		// A server with no contexts answers every request with 404, so the download fails and
		// nothing may be cached.
		server = proxyTo(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
		server.start();
		AppDriver.startApplication(sdcard.getRoot());
		AppDriver.waitForTasks();
		assertEquals(BUNDLED, MyApplication.parser.config.keySet());
		assertFalse(new File(FileUtilities.getDataXMLPath()).exists());
	}

	@Test
	public void customFoldersAreReadBackAtTheNextStart() {
		AppDriver.startApplication(sdcard.getRoot());
		MyApplication.addCustomDir("/storage/games/saved");
		// Clearing the in-memory list leaves the saved one as the only source for onCreate to read
		// back.
		MyApplication.mCustomDirs.clear();
		RuntimeEnvironment.getApplication().onCreate();
		assertEquals(Arrays.asList("/storage/games/saved"), MyApplication.getCustomDirs());
	}
}
