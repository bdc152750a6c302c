/*
 * The tests build it straight from a folder.
 */
package com.uzmap.pkg.uzcore;

import java.io.File;

/**
 * Stand-in for the engine's web view, which the engine (a host program) makes for each page. It
 * carries only the widget's folder, which fs:// paths point into.
 */
public class UZWebView {
	public final File widgetFolder;

	public UZWebView(File widgetFolder) {
		this.widgetFolder = widgetFolder;
	}
}
