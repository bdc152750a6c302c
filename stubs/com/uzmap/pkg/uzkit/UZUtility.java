/*
 * The caller passes the folder that paths resolve against.
 */
package com.uzmap.pkg.uzkit;

import java.io.File;

/**
 * Stand-in for the engine's path helper.
 */
public class UZUtility {
	/** fs://a/b.mp3 becomes the absolute path of a/b.mp3 in the widget's folder; others stay. */
	public static String makeRealPath(String path, File widgetFolder) {
		if (path.startsWith("fs://")) {
			return new File(widgetFolder, path.substring(5)).getAbsolutePath();
		}
		return path;
	}
}
