/*
 * Reads an xpk manifest and returns the directory its files should go to, built from its
 * destination, directory and package elements.
 */
package com.solrebex.gamecenter.utilities;

import com.solrebex.lib.utilities.TextUtil;
import com.solrebex.lib.utilities.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XpkParser {

	public static String readConfig(String decodePath) {
		Trace.d("parse xpk path:" + decodePath);
		String destination = null;
		boolean directory = false;
		String pakName = null;
		InputStream inputStream = null;
		try {
			XmlPullParserFactory xppf = XmlPullParserFactory.newInstance();
			XmlPullParser xmlpull = xppf.newPullParser();
			inputStream = new FileInputStream(new File(decodePath));
			xmlpull.setInput(inputStream, "UTF-8");
			int eventCode = xmlpull.getEventType();
			// Tags match by name in any letter case and a repeated tag keeps its last text;
			// directory is true only for the text "true".
			while (eventCode != XmlPullParser.END_DOCUMENT) {
				switch (eventCode) {
				case XmlPullParser.START_TAG:
					if ("destination".equalsIgnoreCase(xmlpull.getName())) {
						destination = xmlpull.nextText();
					}
					if ("directory".equalsIgnoreCase(xmlpull.getName())) {
						directory = Boolean.valueOf(xmlpull.nextText());
					}
					if ("package".equalsIgnoreCase(xmlpull.getName())) {
						pakName = xmlpull.nextText();
					}
				}
				eventCode = xmlpull.next();
			}
		} catch (Exception e1) {
			// A failure to open or parse the manifest falls back to the base Android/obb folder.
			e1.printStackTrace();
			return FileUtilities.getBaseDir() + File.separator + "Android"
					+ File.separator + "obb";
		} finally {
			FileUtilities.close(inputStream);
		}
		// An explicit destination counts only when directory is true. A path holding /sdcard is
		// rebased by dropping everything through those seven characters, so /sdcard/Android/obb/x
		// becomes the base dir plus /Android/obb/x.
		if (TextUtil.isValidate(destination) && directory) {
			if (destination.contains("sdcard")) {
				return FileUtilities.getBaseDir()
						+ destination.substring(destination.indexOf("/sdcard")
								+ 7);
			} else {
				return destination;
			}
		} else {
			// Otherwise the package name selects its own folder under Android/obb, or the obb
			// folder itself is used when no name is given.
			if (TextUtil.isValidate(pakName)) {
				return FileUtilities.getBaseDir() + File.separator + "Android"
						+ File.separator + "obb" + File.separator + pakName;
			} else {
				return FileUtilities.getBaseDir() + File.separator + "Android"
						+ File.separator + "obb";
			}
		}
	}
}
