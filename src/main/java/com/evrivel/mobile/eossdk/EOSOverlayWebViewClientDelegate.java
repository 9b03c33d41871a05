package com.evrivel.mobile.eossdk;

/**
 * Receives the page events of an overlay WebView.
 */
interface EOSOverlayWebViewClientDelegate
{
	void onPageStarted();

	void onPageFinished();

	void onRenderProcessGone();
}
