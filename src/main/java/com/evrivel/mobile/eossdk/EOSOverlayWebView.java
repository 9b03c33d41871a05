package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;

/**
 * The WebView of one overlay browser.
 */
public final class EOSOverlayWebView extends WebView
{
	private final EOSOverlayId OverlayId;

	public EOSOverlayWebView(@NonNull Activity Activity, @NonNull EOSOverlayId InOverlayId)
	{
		super(Activity);
		OverlayId = InOverlayId;
	}

	/**
	 * Visibility, elevation and the views around the WebView are applied by the browser; the WebView
	 * itself only has to redraw.
	 */
	public boolean SetDisplaySettings(@NonNull EOSOverlayWebviewDisplaySettings Settings)
	{
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayWebView.SetDisplaySettings: " + Settings);
		invalidate();
		return true;
	}

	/**
	 * Leaves the view hierarchy before the WebView's state is destroyed.
	 */
	@Override
	public void destroy()
	{
		if (getParent() != null)
			((ViewGroup) getParent()).removeView(this);
		super.destroy();
	}
}
