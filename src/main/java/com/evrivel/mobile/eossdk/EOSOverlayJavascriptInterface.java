package com.evrivel.mobile.eossdk;

import android.webkit.JavascriptInterface;

/**
 * The "eosBridgeJs" object of an overlay page. The page takes a callback id, then passes a function
 * call (which carries that id) on to native. The answer comes back through
 * EOSOverlayWidgetManager.InvokeJavascriptCallback as window.__eos_detail__.resolveBridgePromise.
 */
final class EOSOverlayJavascriptInterface
{
	private final EOSOverlayId OverlayId;

	EOSOverlayJavascriptInterface(EOSOverlayId InOverlayId)
	{
		OverlayId = InOverlayId;
	}

	@JavascriptInterface
	public long GetNextJavascriptCallbackId()
	{
		return EOSOverlay.WidgetManager.GetNextJavascriptCallbackId();
	}

	@JavascriptInterface
	public void ExecuteJavascriptFunction(long CallbackId, String Javascript)
	{
		EOSOverlay.WidgetManager.OnExecuteJavascriptFunction(OverlayId, CallbackId, Javascript);
	}
}
