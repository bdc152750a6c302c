/*
 * Keeps the web view only to hand back its folder.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;

/**
 * Stand-in for the engine's module base class: the engine makes one module per web view.
 */
public abstract class UZModule {
	private final UZWebView webView;

	public UZModule(UZWebView webView) {
		this.webView = webView;
	}

	/** The widget's folder, which UZUtility.makeRealPath resolves fs:// paths against. */
	public File getWidgetInfo() {
		return webView.widgetFolder;
	}
}
