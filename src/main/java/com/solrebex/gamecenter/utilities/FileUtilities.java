/*
 * Builds paths under a shafale folder in external storage, and offers recursive deletion and
 * null-tolerant closing. Each path getter calls mkdirs on its folder first, so the folder exists
 * when the path is returned, though the file named by the path is not created. For example, with
 * external storage at /sdcard, getCachedApk returns /sdcard/shafale/data/temp.apk.
 */
package com.solrebex.gamecenter.utilities;

import android.os.Environment;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public class FileUtilities {
    public static String getBaseDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String getDataXMLPath() {
        String path = getBaseDir() + File.separator + "shafale" + File.separator + "data";
        File f = new File(path);
        f.mkdirs();
        return path + File.separator + "androidPacket.dat";
    }
    
    /**
     * Per-process counter for getTempXMLPath, starting at 0; that method is synchronized, so
     * concurrent callers never get the same value.
     */
    private static int sTempCount;

    public static synchronized String getTempXMLPath() {
        String path = getBaseDir() + File.separator + "shafale" + File.separator + "data";
        File f = new File(path);
        f.mkdirs();
        // The count keeps two calls in the same millisecond on different files.
        return path + File.separator + System.currentTimeMillis() + "_" + sTempCount++;
    }
    
    public static String getCustomDirs() {
        String path = getBaseDir() + File.separator + "shafale" + File.separator + "data";
        File f = new File(path);
        f.mkdirs();
        return path + File.separator + "androidDirs.dat";
    }

    public static String getShafaleDir() {
        String path = getBaseDir() + File.separator + "shafale";
        File f = new File(path);
        f.mkdirs();
        // Returns the folder through getAbsolutePath rather than the built string.
        return f.getAbsolutePath();
    }

    public static String getCachedApk() {
        String path = getBaseDir() + File.separator + "shafale" + File.separator + "data";
        File f = new File(path);
        f.mkdirs();
        return path + File.separator + Constants.TEMP_APK;
    }

    public static String getCachedApkDir() {
        String path = getBaseDir() + File.separator + "shafale" + File.separator + "data";
        File f = new File(path);
        f.mkdirs();
        return path;
    }

    public static String getCachedDir() {
        String path = getBaseDir() + File.separator + "shafale" + File.separator + "img";
        File f = new File(path);
        f.mkdirs();
        return path;
    }

    public static void deleteFile(String dir) {
        File f = new File(dir);
        if (f.exists()) {
            // Depth-first: children are removed before the directory, because File.delete leaves a
            // non-empty directory in place.
            if (f.isDirectory()) {
                String ss[] = f.list();
                for (int i = 0; i < ss.length; ++i) {
                    deleteFile(dir + File.separator + ss[i]);
                }
                f.delete();
            } else {
                f.delete();
            }
        }
    }

    /**
     * Empties a directory but keeps it; a missing path or a plain file is left alone.
     */
    public static void deleteSubFiles(String dir) {
        File f = new File(dir);
        if (f.exists()) {
            if (f.isDirectory()) {
                String ss[] = f.list();
                for (int i = 0; i < ss.length; ++i) {
                    deleteFile(dir + File.separator + ss[i]);
                }
            }
        }
    }

    /**
     * Closes a stream that may be null, on an error path too; a failed close is ignored.
     */
    public static void close(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Same quiet, null-tolerant close, for a ZipFile.
     */
    public static void close(ZipFile zip) {
        if (zip != null) {
            try {
                zip.close();
            } catch (IOException e) {
            }
        }
    }
}
