package gamedata;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the maker's game-data server, which can't be had here. It answers
 * GET /gengxin/androidPacket.dat with the list file it was given, packed as GpkParser.decodeXml
 * reads it: 4 key bytes, then a zip holding the XML, byte i XOR key[i % 4], i its offset in the
 * file. Any other path answers 404. The app reaches it through Java's proxy setting.
 *
 * Run: java stubs/server/gamedata/PacketServer.java LIST.xml PORT
 */
public class PacketServer {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Serving " + args[0] + " on 127.0.0.1:" + server.getAddress().getPort());
	}

	/** Starts serving the list on 127.0.0.1 at the port (0 picks a free one). */
	public static HttpServer start(final File list, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/gengxin/androidPacket.dat", exchange -> {
			byte[] body = pack(Files.readAllBytes(list.toPath()));
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static byte[] pack(byte[] xml) throws IOException {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		out.putNextEntry(new ZipEntry("gpk.xml"));
		out.write(xml);
		out.closeEntry();
		out.close();
		byte[] data = zip.toByteArray();
		byte[] packed = new byte[4 + data.length];
		new SecureRandom().nextBytes(packed);
		for (int i = 4; i < packed.length; i++) {
			packed[i] = (byte) (data[i - 4] ^ packed[i % 4]);
		}
		return packed;
	}
}
