/*
 * Expands a downloaded game package into storage and reports which installable apk goes with it.
 * unzips picks a routine by file suffix, and each routine streams entries with ZipInputStream and
 * filters them by a per-format rule. It then picks a destination directory, from the GpkParser
 * table in MyApplication.parser, from the archive's manifest or from the constructor's location.
 * Paths that resolve outside that directory are skipped, and the bytes are copied while names and
 * progress go to the listener. Each routine ends by adding the cached apk stored under the MD5 of
 * the archive path, if present; mTargetDir is rewritten as entries pass, so an entry's destination
 * can depend on earlier entries.
 */
package com.solrebex.gamecenter.utilities;

import com.solrebex.gamecenter.MyApplication;
import com.solrebex.gamecenter.entities.LocalZipEntity;
import com.solrebex.lib.utilities.TextUtil;
import com.solrebex.lib.utilities.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class UnzipUtil {

	private String mZipPath;

	private String mTargetDir;

	/**
	 * Every extraction routine calls this without a null check, so it must be set before unzips
	 * runs on any archive that is not a plain apk.
	 */
	private OnUnzipProgressChangedListener mOnUnzipProgressChangedListener;

	/**
	 * location is the starting destination; the routines may replace it while they extract.
	 */
	public UnzipUtil(String zipFile, String location) {
		mZipPath = zipFile;
		mTargetDir = location;
		checkDir(null);
	}

	/**
	 * Suffix matching is case-sensitive. An unknown suffix returns null, and a plain .apk returns
	 * a list holding only its own path, without reading the file.
	 */
	public ArrayList<String> unzips() {
		ArrayList<String> apks = null;
		if (mZipPath.endsWith(".zip")) {
			apks = unzip();
		} else if (mZipPath.endsWith(".hpk")) {
			apks = unhpk();
		} else if (mZipPath.endsWith(".gpk")) {
			apks = ungpk();
		} else if (mZipPath.endsWith(".xpk")) {
			apks = unxpk();
		} else if (mZipPath.endsWith(".apk")) {
			apks = new ArrayList<String>();
			apks.add(mZipPath);
		}
		return apks;
	}

	/**
	 * Exceptions are only printed, so the list comes back empty, without the cached apk, when
	 * extraction stops early.
	 */
	private ArrayList<String> unzip() {
		ArrayList<String> apks = new ArrayList<String>();
		ZipInputStream zis = null;
		FileOutputStream fout = null;
		try {
			FileInputStream fis = new FileInputStream(mZipPath);
			zis = new ZipInputStream(fis);
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				String entryName = ze.getName();
				if (ze.isDirectory() || ignoreExt(entryName)) {
					continue;
				}
				// A first path segment containing a dot, such as pkg.name in pkg.name/main.obb,
				// switches mTargetDir to that package's configured dir. The switch stays in force
				// for later entries, and the whole entry name, segment included, is joined under
				// it.
				if (entryName.contains("/")) {
					String dir = entryName.split("/")[0];
					if (dir.contains(".")) {
						mTargetDir = MyApplication.parser.getGpk(dir).dir;
					}
				}
				File target = new File(mTargetDir, entryName);
				// Canonical paths catch names such as ../x that would resolve outside mTargetDir;
				// such entries are skipped without notice.
				if (!isInsideTargetDir(target)) {
					continue;
				}
				target.getParentFile().mkdirs();
				mOnUnzipProgressChangedListener
						.onProgressNameChanged(entryName);
				// getSize is -1 when the size is unknown, and then progress is reported as whole
				// megabytes read (type 1) instead of percent (type 0). A value is sent only when
				// it changes; for example, 1,572,864 of 3,145,728 bytes gives 50.
				long length = ze.getSize();
				long progress = 0;
				fout = new FileOutputStream(target);
				byte[] b = new byte[4 * 1024];
				int read;
				int percent = 0;
				int temp = 0;
				while ((read = zis.read(b)) != -1) {
					fout.write(b, 0, read);
					progress += read;
					if (length > 0) {
						temp = (int) (progress * 100 / length);
						if (temp != percent) {
							percent = temp;
							mOnUnzipProgressChangedListener.onProgressChanged(
									percent, 0);
						}
					} else {
						temp = (int) (progress / 1024 / 1024);
						if (temp != percent) {
							percent = temp;
							mOnUnzipProgressChangedListener.onProgressChanged(
									percent, 1);
						}
					}
				}
				zis.closeEntry();
				fout.flush();
				fout.close();
				zis.closeEntry();
			}
			zis.close();
			// 对解压结果进行检查
			checkApk(apks);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			FileUtilities.close(fout);
			FileUtilities.close(zis);
		}
		return apks;
	}

	/**
	 * Adds the apk cached as MD5.getMD5(mZipPath) + ".apk" in the cached apk dir, only when that
	 * file exists and is non-empty.
	 */
	private void checkApk(ArrayList<String> apks) {
		File target = new File(FileUtilities.getCachedApkDir(),
				MD5.getMD5(mZipPath) + ".apk");
		if (target.exists() && target.length() > 0) {
			apks.add(target.getAbsolutePath());
		}
	}

	/**
	 * Keeps only entries below a folder; top-level names have no File.separator ('/' on Android)
	 * and are skipped.
	 */
	private boolean ignoreExt(String entryName) {
		return !entryName.contains(File.separator);
	}

	/**
	 * Keeps only nested entries whose name contains obb anywhere.
	 */
	private boolean ignoreHpkExt(String entryName) {
		return !entryName.contains(File.separator) || !entryName
				.contains("obb");
	}

	/**
	 * Keeps names ending in manifest.xml and any nested entry; every other top-level entry, a
	 * top-level .apk included, is skipped.
	 */
	private boolean ignoreXpkExt(String entryName) {
		if (entryName.endsWith("manifest.xml")) {
			return false;
		}
		if (entryName.contains(File.separator)) {
			return false;
		}
		if (entryName.endsWith(".apk")) {
			return true;
		}

		return true;
	}

	/**
	 * Uses the same copy loop as unzip, but every entry stays under the constructor's location
	 * after redirectHpkPath trims its leading part.
	 */
	private ArrayList<String> unhpk() {
		ArrayList<String> apks = new ArrayList<String>();
		ZipInputStream zis = null;
		FileOutputStream fout = null;
		try {
			FileInputStream fis = new FileInputStream(mZipPath);
			zis = new ZipInputStream(fis);
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				String entryName = ze.getName();
				if (ze.isDirectory() || ignoreHpkExt(entryName)) {
					continue;
				}
				File target = new File(mTargetDir, redirectHpkPath(entryName));
				if (!isInsideTargetDir(target)) {
					continue;
				}
				target.getParentFile().mkdirs();
				mOnUnzipProgressChangedListener
						.onProgressNameChanged(entryName);
				long length = ze.getSize();
				long progress = 0;
				fout = new FileOutputStream(target);
				byte[] b = new byte[4 * 1024];
				int read;
				int percent = 0;
				int temp = 0;
				while ((read = zis.read(b)) != -1) {
					fout.write(b, 0, read);
					progress += read;
					if (length > 0) {
						temp = (int) (progress * 100 / length);
						if (temp != percent) {
							percent = temp;
							mOnUnzipProgressChangedListener.onProgressChanged(
									percent, 0);
						}
					} else {
						temp = (int) (progress / 1024 / 1024);
						if (temp != percent) {
							percent = temp;
							mOnUnzipProgressChangedListener.onProgressChanged(
									percent, 1);
						}
					}
				}
				zis.closeEntry();
				fout.flush();
				fout.close();
				zis.closeEntry();
			}
			zis.close();
			// 对解压结果进行检查
			checkApk(apks);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			FileUtilities.close(fout);
			FileUtilities.close(zis);
		}
		return apks;
	}

	/**
	 * Drops everything before the first "Android", so data/Android/obb/x.obb becomes
	 * Android/obb/x.obb; a name without it is kept whole.
	 */
	private String redirectHpkPath(String entryName) {
		return entryName.indexOf("Android") > -1 ? entryName.substring(
				entryName.indexOf("Android"), entryName.length())
				: entryName;
	}

	/**
	 * Like unzip, except that any first path segment, dotted or not, picks the target dir through
	 * getGpk, which falls back to the other dir plus the folder name.
	 */
	private ArrayList<String> ungpk() {
		ArrayList<String> apks = new ArrayList<String>();
		ZipInputStream zis = null;
		FileOutputStream fout = null;
		try {
			FileInputStream fis = new FileInputStream(mZipPath);
			zis = new ZipInputStream(fis);
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				String entryName = ze.getName();
				Trace.d("Unzipping " + entryName);
				if (ze.isDirectory() || ignoreExt(entryName)) {
					continue;
				}
				if (entryName.contains("/")) {
					String dir = entryName.split("/")[0];
					mTargetDir = MyApplication.parser.getGpk(dir).dir;
				}
				File target = new File(mTargetDir, entryName);
				if (!isInsideTargetDir(target)) {
					continue;
				}
				target.getParentFile().mkdirs();
				mOnUnzipProgressChangedListener
						.onProgressNameChanged(entryName);
				long length = ze.getSize();
				long progress = 0;
				fout = new FileOutputStream(target);
				byte[] b = new byte[4 * 1024];
				int read;
				int percent = 0;
				int temp = 0;
				while ((read = zis.read(b)) != -1) {
					fout.write(b, 0, read);
					progress += read;
					if (length > 0) {
						temp = (int) (progress * 100 / length);
						if (temp != percent) {
							percent = temp;
							mOnUnzipProgressChangedListener.onProgressChanged(
									percent, 0);
						}
					} else {
						temp = (int) (progress / 1024 / 1024);
						if (temp != percent) {
							percent = temp;
							mOnUnzipProgressChangedListener.onProgressChanged(
									percent, 1);
						}
					}
				}
				zis.closeEntry();
				fout.flush();
				fout.close();
				zis.closeEntry();
			}
			zis.close();
			// 对解压结果进行检查
			checkApk(apks);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			FileUtilities.close(fout);
			FileUtilities.close(zis);
		}
		return apks;
	}

	/**
	 * After each entry the destination for the next one is reset: to the manifest's target after
	 * manifest.xml, otherwise to the other entry's dir. The first entry goes to the constructor's
	 * location.
	 */
	private ArrayList<String> unxpk() {
		ArrayList<String> apks = new ArrayList<String>();
		ZipInputStream zis = null;
		FileOutputStream fout = null;
		try {
			FileInputStream fis = new FileInputStream(mZipPath);
			zis = new ZipInputStream(fis);
			ZipEntry ze;
			String tempXpkPath = null;
			while ((ze = zis.getNextEntry()) != null) {
				String entryName = ze.getName();
				Trace.d("Unzipping " + entryName);
				if (ze.isDirectory() || ignoreXpkExt(entryName)) {
					continue;
				}
				File target = new File(mTargetDir, entryName);
				if (!isInsideTargetDir(target)) {
					continue;
				}
				target.getParentFile().mkdirs();
				// Remembers the folder of the last written entry so that renameXpk can move it
				// afterwards.
				tempXpkPath = target.getParent();
				mOnUnzipProgressChangedListener
						.onProgressNameChanged(entryName);
				long length = ze.getSize();
				long progress = 0;
				fout = new FileOutputStream(target);
				byte[] b = new byte[4 * 1024];
				int read;
				int percent = 0;
				int temp = 0;
				while ((read = zis.read(b)) != -1) {
					fout.write(b, 0, read);
					progress += read;
					if (length > 0) {
						temp = (int) (progress * 100 / length);
						if (temp != percent) {
							percent = temp;
							mOnUnzipProgressChangedListener.onProgressChanged(
									percent, 0);
						}
					} else {
						temp = (int) (progress / 1024 / 1024);
						if (temp != percent) {
							percent = temp;
							mOnUnzipProgressChangedListener.onProgressChanged(
									percent, 1);
						}
					}
				}
				zis.closeEntry();
				fout.flush();
				fout.close();
				// 从manifest中获取实际安装地址
				if ("manifest.xml".equalsIgnoreCase(entryName)) {
					mTargetDir = XpkParser.readConfig(target.getAbsolutePath());
					new File(mTargetDir).mkdirs();
				} else {
					mTargetDir = MyApplication.parser.getGpk("other").dir;
				}
			}
			// When no entry was written, tempXpkPath is null and new File throws; the catch then
			// runs and checkApk is skipped.
			renameXpk(tempXpkPath);
			zis.closeEntry();
			zis.close();
			// 对解压结果进行检查
			checkApk(apks);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			FileUtilities.close(fout);
			FileUtilities.close(zis);
		}
		return apks;
	}

	/**
	 * Moves the last extracted entry's folder to mTargetDir as it stands after the loop.
	 */
	private void renameXpk(String tempXpkPath) {
		File from = new File(tempXpkPath);
		File to = new File(mTargetDir);
		from.renameTo(to);
	}

	/**
	 * A separator is appended before the prefix test so that base /a/b does not accept /a/bc/x; a
	 * null mTargetDir compares against the working directory.
	 */
	private boolean isInsideTargetDir(File target) throws IOException {
		File baseDir = mTargetDir == null ? new File("") : new File(mTargetDir);
		String base = baseDir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return target.getCanonicalPath().startsWith(base);
	}

	/**
	 * Creates dir under mTargetDir only when dir passes TextUtil.isValidate; the constructor
	 * passes null.
	 */
	private void checkDir(String dir) {
		if (TextUtil.isValidate(dir)) {
			File f = new File(mTargetDir, dir);
			if (!f.isDirectory() || !f.exists()) {
				f.mkdirs();
			}
		}
	}

	public void setProgressChangedListener(
			OnUnzipProgressChangedListener listener) {
		mOnUnzipProgressChangedListener = listener;
	}

	/**
	 * Copies the apk out of the mZipPath archive into the cache file named by the MD5 of
	 * entity.getPath(). A non-empty cached file is reused without opening the archive. The method
	 * prefers an entry named application.apk, otherwise the first .apk in the zip's entry order,
	 * and returns false when there is none.
	 */
	public boolean fetchApk(LocalZipEntity entity) {
		ZipFile zipFile = null;
		FileOutputStream fout = null;
		InputStream is = null;
		File target = new File(FileUtilities.getCachedApkDir(),
				MD5.getMD5(entity.getPath()) + ".apk");
		try {
			if (target.exists() && target.length() > 0) {
				entity.setApkPath(target.getAbsolutePath());
				return true;
			}

			zipFile = new ZipFile(new File(mZipPath));
			ZipEntry entry = zipFile.getEntry("application.apk");
			if (entry == null) {
				Enumeration<? extends ZipEntry> entries = zipFile.entries();
				while (entries.hasMoreElements()) {
					ZipEntry candidate = entries.nextElement();
					if (candidate.getName().endsWith(".apk")) {
						entry = candidate;
						break;
					}
				}
			}

			if (entry == null) {
				return false;
			}
			fout = new FileOutputStream(target);
			is = zipFile.getInputStream(entry);
			byte[] b = new byte[4 * 1024];
			int read;
			while ((read = is.read(b)) != -1) {
				fout.write(b, 0, read);
			}
			fout.flush();
			fout.close();
			is.close();
			entity.setApkPath(target.getAbsolutePath());
			return true;
		} catch (IOException e) {
			// a part-copied apk would be taken as cached by the next call
			target.delete();
			return false;
		} finally {
			FileUtilities.close(is);
			FileUtilities.close(fout);
			FileUtilities.close(zipFile);
		}
	}

}
