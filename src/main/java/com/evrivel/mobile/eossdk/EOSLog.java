package com.evrivel.mobile.eossdk;

import android.util.Log;

/**
 * Log categories of the EOS SDK Java side. Each category writes to logcat under its own tag.
 */
public final class EOSLog
{
	public static final EOSLog Eos = new EOSLog("EOSSDK");
	public static final EOSLog EosInternal = new EOSLog("EOSSDK.Internal");
	public static final EOSLog Overlay = new EOSLog("EOSOverlay");
	public static final EOSLog OverlayInternal = new EOSLog("EOSOverlay.Internal");

	private final String Tag;

	private EOSLog(String InTag)
	{
		Tag = InTag;
	}

	/**
	 * Hides text that may carry tokens, cookies or personal data (URLs, scripts, results), keeping
	 * only its length.
	 */
	public static String Redact(String Text)
	{
		return Text == null ? "null" : "[redacted, " + Text.length() + " chars]";
	}

	public void VeryVerbose(String Message)
	{
		Log.v(Tag, Message);
	}

	public void Log(String Message)
	{
		Log.i(Tag, Message);
	}

	public void Warning(String Message)
	{
		Log.w(Tag, Message);
	}

	public void Error(String Message)
	{
		Log.e(Tag, Message);
	}
}
