/*
 * Decodes an XOR-masked file into a zip at a fixed temporary path, then extracts that zip.
 * exceDecodeXml reads the whole source one byte at a time, takes the first four bytes as a
 * repeating key, and writes the unmasked rest in 64 KiB blocks. It then calls UnZipContext2Dest,
 * which consults staysInsideDest for directory entries. It returns true only when every step
 * succeeds.
 */
package com.solrebex.gamecenter.utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DecodeXml {
	private String m_strTempPathString = "/mnt/sdcard/my.dat";
	private String m_strSrcPathString = "";
	private String m_strDestPathString = "";

	public DecodeXml(String strSrc, String strDest) {
		this.m_strSrcPathString = strSrc;
		this.m_strDestPathString = strDest;
	}

	public boolean exceDecodeXml() {
		boolean ret = false;

		File file = new File(this.m_strSrcPathString);
		if (file != null && file.isFile()) {
			List<Byte> listContext = new ArrayList<Byte>();

			// 读取文件所有的内容,一次读一个字节
			InputStream inputStream = null;
			try {
				inputStream = new FileInputStream(file);
				byte[] tempbyte = new byte[1];
				while (-1 != inputStream.read(tempbyte)) {
					listContext.add(tempbyte[0]);
				}
				inputStream.close();

			} catch (Exception e) {
				e.printStackTrace();
				return ret;
			} finally {
				FileUtilities.close(inputStream);
			}

			// At least five bytes are needed, four of key and one of data; a shorter file yields
			// false.
			if (listContext.size() > 4) {
				// 取得key值
				byte[] key = new byte[4];
				for (int i = 0; i < 4; i++) {
					key[i] = listContext.get(i);
				}

				// 异或处理源文件
				int i = 0;
				int index_data = 0;
				byte[] data = new byte[65536];
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(this.m_strTempPathString, false);
					for (i = 4; i < listContext.size(); ++i) {
						// Since data starts at index 4, i % 4 lines up with the key: the byte at
						// index 5 is XORed with key[1], and index 8 with key[0].
						byte element = (byte) (listContext.get(i) ^ key[i % 4]);

						index_data = (i - 4) % 65536;
						if (index_data < 65536) {
							data[index_data] = element;
							// A block is written each time the 64 KiB buffer fills at index 65535,
							// after which the next byte starts again at 0.
							if (65535 == index_data) {
								out.write(data, 0, 65536);
							}
						}
					}

					// Writes the partial last block: with 10 bytes read, the 6 data bytes end at
					// index 5 and 6 bytes are written, while a last index of 65535 was already
					// written inside the loop.
					if (listContext.size() == i && 65535 != index_data) {
						out.write(data, 0, index_data + 1);
					}
					// 清除缓存
					out.flush();

					if (out != null) {
						out.close();
						out = null;
					}
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
					return ret;
				} catch (IOException e) {
					e.printStackTrace();
					return ret;
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
							return ret;
						}
					}
				}

				if (this.UnZipContext2Dest(m_strTempPathString, m_strDestPathString)) {
					ret = true;
				}
			}
		}

		return ret;
	}

	private boolean UnZipContext2Dest(String srcPathString, String destPathString) {
		boolean ret = false;
		ZipFile zipFile = null;
		BufferedInputStream biStream = null;
		BufferedOutputStream bOutputStream = null;

		try {
			zipFile = new ZipFile(srcPathString);

			if (zipFile != null) {
				Enumeration<?> emuEnumeration = zipFile.entries();
				String tempPathString = destPathString;
				while (emuEnumeration.hasMoreElements()) {
					ZipEntry entry = (ZipEntry) emuEnumeration.nextElement();

					// Directory entries whose path has a .. component are skipped rather than
					// created.
					if (entry.isDirectory()) {
						if (staysInsideDest(entry.getName())) {
							new File(tempPathString + entry.getName()).mkdirs();
						}
						continue;
					}

					biStream = new BufferedInputStream(zipFile.getInputStream(entry));
					// Each file entry is copied to the file at destPathString, and its parent
					// directories are made first.
					File file = new File(tempPathString);
					File parent = file.getParentFile();
					if (parent != null && (!parent.exists())) {
						parent.mkdirs();
					}
					FileOutputStream fOutputStream = new FileOutputStream(file);
					bOutputStream = new BufferedOutputStream(fOutputStream, 65536);
					byte[] data = new byte[65536];

					int count = 0;
					while ((count = biStream.read(data, 0, 65536)) != -1) {
						bOutputStream.write(data, 0, count);
					}
					bOutputStream.flush();
					bOutputStream.close();
					biStream.close();
				}
				zipFile.close();

				ret = true;
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			FileUtilities.close(bOutputStream);
			FileUtilities.close(biStream);
			FileUtilities.close(zipFile);
		}

		return ret;
	}

	/**
	 * Splits on both slash kinds and rejects any exact .. component, so a/../b is refused while
	 * a..b is allowed.
	 */
	private static boolean staysInsideDest(String entryName) {
		for (String part : entryName.split("[/\\\\]")) {
			if ("..".equals(part)) {
				return false;
			}
		}
		return true;
	}
}
