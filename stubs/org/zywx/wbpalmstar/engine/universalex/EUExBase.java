/*
 * Stand-in for the hybrid web-app engine's plug-in base class, which can't be had here:
 * it holds the context and the page, and hands a plug-in's script to the page to run.
 */
package org.zywx.wbpalmstar.engine.universalex;

import android.content.Context;

import org.zywx.wbpalmstar.engine.EBrowserView;

public abstract class EUExBase {

	protected Context mContext;
	protected EBrowserView mView;

	public EUExBase(Context context, EBrowserView view) {
		mContext = context;
		mView = view;
	}

	protected abstract boolean clean();

	public void evaluateScript(String windowName, int type, String script) {
		mView.loadUrl(script);
	}
}
