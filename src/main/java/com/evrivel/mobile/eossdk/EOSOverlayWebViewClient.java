package com.evrivel.mobile.eossdk;

import android.graphics.Bitmap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hands the page events of an overlay WebView to its browser.
 */
final class EOSOverlayWebViewClient extends WebViewClient
{
	private final EOSOverlayId OverlayId;
	private final EOSOverlayWebViewClientDelegate Delegate;

	EOSOverlayWebViewClient(EOSOverlayId InOverlayId, EOSOverlayWebViewClientDelegate InDelegate)
	{
		OverlayId = InOverlayId;
		Delegate = InDelegate;
	}

	@Override
	public void onPageStarted(WebView View, String Url, Bitmap Favicon)
	{
		Delegate.onPageStarted();
	}

	@Override
	public void onPageFinished(WebView View, String Url)
	{
		Delegate.onPageFinished();
	}

	/**
	 * Returning true keeps the app alive; the browser ends itself and reports CRASHED.
	 */
	@Override
	public boolean onRenderProcessGone(WebView View, RenderProcessGoneDetail Detail)
	{
		EOSLog.Overlay.Error(OverlayId + " EOSOverlayWebViewClient.onRenderProcessGone, didCrash: " + Detail.didCrash());
		Delegate.onRenderProcessGone();
		return true;
	}
}
