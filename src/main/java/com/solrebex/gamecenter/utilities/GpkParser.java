/*
 * Loads a table of per-package install directories from an XML list, and turns the list's
 * protected file form back into plain XML. decodeXml reads a file whose first four bytes are a key
 * and XORs the remaining bytes with that key. It writes the result to a temp file, unzips that to
 * a second temp path and returns the path. readConfig parses that path, or the bundled gpk.xml
 * asset when no path is given, into config and then deletes the file. getGpk and hasGpk only read
 * config, so readConfig must run first, and getGpk also needs an "other" entry.
 */
package com.solrebex.gamecenter.utilities;

import com.solrebex.gamecenter.MyApplication;
import com.solrebex.gamecenter.entities.GpkConfigEntity;
import com.solrebex.lib.utilities.TextUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GpkParser {

	/**
	 * Keys are each item's id, or its com attribute when id fails TextUtil.isValidate; the map is
	 * refilled only after a parse ends without error, so a failed parse keeps the previous table.
	 */
	public HashMap<String, GpkConfigEntity> config = new HashMap<String, GpkConfigEntity>();

	public GpkParser() {
	}

	public void readConfig(String decodePath) {

		HashMap<String, GpkConfigEntity> gpk = new HashMap<String, GpkConfigEntity>();
		InputStream inputStream = null;

		try {
			XmlPullParserFactory xppf = XmlPullParserFactory.newInstance();
			XmlPullParser xmlpull = xppf.newPullParser();
			// A given path is read from disk and deleted in the finally block; otherwise the
			// bundled asset is read and left in place.
			if (TextUtil.isValidate(decodePath)) {
				inputStream = new FileInputStream(decodePath);
			} else {
				inputStream = MyApplication.gAppContext.getAssets().open(
						"gpk.xml");
			}
			xmlpull.setInput(inputStream, "UTF-8");
			int eventCode = xmlpull.getEventType();
			while (eventCode != XmlPullParser.END_DOCUMENT) {
				switch (eventCode) {
				case XmlPullParser.START_TAG:
					if (xmlpull.getName().equals("item")) {
						GpkConfigEntity entity = new GpkConfigEntity();
						// Attribute names match in any letter case and unknown ones are ignored;
						// isList becomes true only for the text "true" in any case, as
						// Boolean.valueOf reads it.
						for (int i = 0; i < xmlpull.getAttributeCount(); i++) {
							String name = xmlpull.getAttributeName(i);
							if ("dir".equalsIgnoreCase(name)) {
								entity.dir = xmlpull.getAttributeValue(i);
							} else if ("name".equalsIgnoreCase(name)) {
								entity.name = xmlpull.getAttributeValue(i);
							} else if ("com".equalsIgnoreCase(name)) {
								entity.com = xmlpull.getAttributeValue(i);
							} else if ("id".equalsIgnoreCase(name)) {
								entity.id = xmlpull.getAttributeValue(i);
							} else if ("isList".equalsIgnoreCase(name)) {
								entity.isList = Boolean.valueOf(xmlpull
										.getAttributeValue(i));
							}
						}
						// Items sharing a key overwrite each other, so the last one read wins.
						if (TextUtil.isValidate(entity.id)) {
							gpk.put(entity.id, entity);
						} else {
							gpk.put(entity.com, entity);
						}
					}
				}
				eventCode = xmlpull.next();
			}
			inputStream.close();
			// Clearing and refilling keeps the same map object, so code holding a reference to
			// config sees the new table.
			config.clear();
			config.putAll(gpk);
		} catch (Exception e1) {
			e1.printStackTrace();
			// A missing or broken list leaves no "other" entry for getGpk: use the bundled one
			if (config.isEmpty() && TextUtil.isValidate(decodePath)) {
				readConfig(null);
			}
		} finally {
			FileUtilities.close(inputStream);
			// The decoded file is temporary: it is removed whether parsing worked or not, and only
			// after any fallback parse has run.
			if (TextUtil.isValidate(decodePath)) {
				File xml = new File(decodePath);
				if (xml.exists()) {
					xml.delete();
				}
			}
		}
	}

	/**
	 * Returns the configured entry for com; otherwise it builds a fresh entry whose dir is the
	 * "other" entry's dir plus com. For example, other dir /base/obb and com pkg.name give
	 * /base/obb/pkg.name. Only dir is set on that entry, and it is not added to config.
	 */
	public GpkConfigEntity getGpk(String com) {
		GpkConfigEntity e = null;
		if (config.containsKey(com)) {
			e = config.get(com);
		} else {
			e = new GpkConfigEntity();
			e.dir = config.get("other").dir + File.separator + com;
		}
		return e;
	}

	/**
	 * Returns the entry only when com is configured and its isList flag is set, else null.
	 */
	public GpkConfigEntity hasGpk(String com) {
		if (config.containsKey(com)) {
			GpkConfigEntity e = config.get(com);
			if (e.isList) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Returns the unzipped XML's path, or null when xml is not a file, holds four bytes or fewer,
	 * or a read or write step throws.
	 */
	public String decodeXml(String xml) {
		File d = new File(xml);
		InputStream is = null;
		String filePath = null;
		byte[] key = new byte[4];
		if (d == null || (!d.isFile())) {
			return null;
		}
		List<Byte> listcontext = new ArrayList<Byte>();
		try {
			is = new FileInputStream(d);
			byte tempbyte[] = new byte[1];
			while (-1 != is.read(tempbyte)) {
				listcontext.add(tempbyte[0]);
			}
			is.close();
		} catch (Exception e) {
			return null;
		} finally {
			FileUtilities.close(is);
		}
		// 拿掉前4个字节的key
		if (listcontext.size() > 4) {
			for (int i = 0; i < 4; i++) {
				key[i] = listcontext.get(i);
			}
		} else {
			return null;
		}

		filePath = FileUtilities.getTempXMLPath();
		FileOutputStream os = null;
		try {
			byte data[] = new byte[65536];
			os = new FileOutputStream(filePath, false);
			int result = 0;
			int i = 4;
			// Byte i is XORed with key[i % 4], so the first payload byte (i = 4) uses key[0] and i
			// = 5 uses key[1]; result is the byte's slot in the 64 KiB buffer.
			for (i = 4; i < listcontext.size(); i++) {
				byte element = listcontext.get(i);
				element = (byte) (element ^ key[i % 4]);
				result = (i - 4) % (65536);
				if (result < 65536) {
					data[result] = element;
					// Filling slot 65535 writes the whole buffer; for example, i = 65539 gives
					// result 65535.
					if (0xffff == result) {
						os.write(data, 0, 65536);
					}
				}
			}
			// After the loop i equals the list size, so this writes the partial last block of
			// result + 1 bytes, unless the last byte filled the buffer and it was already written.
			if (listcontext.size() == i && 0xffff != result) {
				os.write(data, 0, result + 1);
			}

			os.flush();
			if (null != os) {
				os.close();
			}

			String xmlPath = FileUtilities.getTempXMLPath();
			// The XOR output is itself a zip archive; UnZipContext2Dest writes its contents to
			// xmlPath and deletes the intermediate file.
			UnZipContext2Dest(filePath, xmlPath);
			return xmlPath;
		} catch (Exception e1) {
			e1.printStackTrace();
			return null;
		} finally {
			FileUtilities.close(os);
		}
	}

	/**
	 * Returns true after every entry is handled and the source is deleted, or false when an
	 * IOException is printed. Directory entries are created as the destination path plus the entry
	 * name. Each file entry is written to sDestAbsolutePath itself, so the last file entry's bytes
	 * are what remain there.
	 */
	private boolean UnZipContext2Dest(String sSrcAbsolutePath,
			String sDestAbsolutePath) {
		boolean rtn = false;
		ZipFile zipFile = null;
		BufferedInputStream brs = null;
		BufferedOutputStream bos = null;
		try {
			File sfile = new File(sSrcAbsolutePath);
			zipFile = new ZipFile(sfile);
			if (null != zipFile) {
				Enumeration<?> emuE = zipFile.entries();
				String tempPath = sDestAbsolutePath;
				while (emuE.hasMoreElements()) {
					ZipEntry entry = (ZipEntry) emuE.nextElement();
					if (entry.isDirectory()) {
						String name = entry.getName();
						File temp = new File(tempPath + name);
						temp.mkdirs();
					} else {
						brs = new BufferedInputStream(
								zipFile.getInputStream(entry));
						File temp = new File(tempPath);
						File fileParent = temp.getParentFile();
						if (null != fileParent && !fileParent.exists()) {
							fileParent.mkdirs();
						}
						FileOutputStream fos = new FileOutputStream(temp);
						bos = new BufferedOutputStream(
								fos, 1024 * 64);
						byte[] tempBytes = new byte[1024 * 64];
						int readSize = 0;
						while (-1 != (readSize = brs.read(tempBytes, 0,
								1024 * 64))) {
							bos.write(tempBytes, 0, readSize);
						}
						bos.flush();
						bos.close();
						brs.close();
					}
				}
				zipFile.close();
				sfile.delete();
				rtn = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			FileUtilities.close(bos);
			FileUtilities.close(brs);
			FileUtilities.close(zipFile);
		}
		return rtn;
	}
}
