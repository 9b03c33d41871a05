package com.evrivel.mobile.eossdk;

/**
 * Native side of the overlay: the EOS SDK receives the results of the overlay browsers here, and
 * holds here the one EOSOverlayWidgetManager through which it drives them.
 */
public final class EOSOverlay
{
	public enum BrowserStatus
	{
		CLOSED,
		CRASHED
	}

	/**
	 * The manager of every overlay browser. The pages' JavaScript bridge reaches it here.
	 */
	public static final EOSOverlayWidgetManager WidgetManager = new EOSOverlayWidgetManager();

	private EOSOverlay()
	{
	}

	public static native void OnBrowserStatusChange(long InstanceId, long BrowserId, BrowserStatus Status);

	public static native void OnEvaluateJavascriptResult(long InstanceId, long BrowserId, long RequestId, String Result);

	public static native void OnLoadURL(long InstanceId, long BrowserId, boolean bSuccess);

	public static native void OnExecuteJavascriptFunction(long InstanceId, long BrowserId, String Javascript);
}
