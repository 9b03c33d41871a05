package com.evrivel.mobile.eossdk;

/**
 * A script waiting for the overlay page to start loading before it is evaluated.
 */
final class EOSOverlayQueuedEvaluateJavascript
{
	final long RequestId;
	final boolean bWantsResult;
	final String Source;

	EOSOverlayQueuedEvaluateJavascript(long InRequestId, boolean InbWantsResult, String InSource)
	{
		RequestId = InRequestId;
		bWantsResult = InbWantsResult;
		Source = InSource;
	}
}
