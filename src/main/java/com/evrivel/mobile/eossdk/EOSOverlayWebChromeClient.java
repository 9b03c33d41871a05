package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * Passes the console messages of an overlay page to the overlay log.
 */
final class EOSOverlayWebChromeClient extends WebChromeClient
{
	private final EOSOverlayId OverlayId;

	EOSOverlayWebChromeClient(Activity Activity, EOSOverlayId InOverlayId)
	{
		OverlayId = InOverlayId;
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage Message)
	{
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " console: " + EOSLog.Redact(Message.message()));
		return true;
	}
}
