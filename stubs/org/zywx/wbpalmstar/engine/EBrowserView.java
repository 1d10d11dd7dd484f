/*
 * Stand-in for the hybrid web-app engine's page view, which hosts the plug-in and can't be had here:
 * a plain WebView, which runs a "javascript:" URL given to loadUrl in the page.
 */
package org.zywx.wbpalmstar.engine;

import android.content.Context;
import android.webkit.WebView;

public class EBrowserView extends WebView {

	public EBrowserView(Context context) {
		super(context);
	}
}
