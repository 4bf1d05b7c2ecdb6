/*
 * One shared instance reads the mount table again on every call, so a card mounted after start
 * shows up on the next call. getMountedPaths copies that same list into an array.
 */
package com.solrebex.gamecenter.utilities;

import android.os.Environment;

import com.solrebex.lib.utilities.Trace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The storage roots of the device: the external storage directory first, then every other
 * storage volume that /proc/mounts lists as mounted by vold.
 */
public class Dev_Mounts {
	private static final Dev_Mounts INSTANCE = new Dev_Mounts();

	private Dev_Mounts() {
	}

	public static Dev_Mounts getInstance() {
		return INSTANCE;
	}

	public List<String> getAllStorageLocations() {
		List<String> paths = new ArrayList<String>();
		paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		try {
			// Each /proc/mounts line holds the device, mount point, type and options separated by
			// whitespace. Only the first two fields are used.
			BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					String[] fields = line.split("\\s+");
					if (fields.length > 1 && fields[0].startsWith("/dev/block/vold/")) {
						File mount = new File(fields[1]);
						// Comparing absolute paths keeps a vold mount that is also the external
						// storage directory from being listed twice.
						if (mount.isDirectory() && !paths.contains(mount.getAbsolutePath())) {
							paths.add(mount.getAbsolutePath());
						}
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			// Without a readable mount table, the answer is just the external storage directory.
			Trace.d("no mount table: " + e);
		}
		return paths;
	}

	public String[] getMountedPaths() {
		List<String> paths = getAllStorageLocations();
		return paths.toArray(new String[paths.size()]);
	}
}
