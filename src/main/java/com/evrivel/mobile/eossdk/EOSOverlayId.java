/*
 * Pairs an instance id with a browser id as an immutable value with field-wise equality and
 * hashing, so it works as a map or set key. Both ids print as unsigned numbers in the form [I:x
 * B:y].
 */
package com.evrivel.mobile.eossdk;

import androidx.annotation.NonNull;

import java.util.Objects;

public final class EOSOverlayId {
	private static final String UNKNOWN_BROWSER_ID = "B:?";

	public final long InstanceId;

	public final long BrowserId;

	public EOSOverlayId(long InInstanceId, long  InBrowserId) {
		InstanceId = InInstanceId;
		BrowserId = InBrowserId;
	}

	@NonNull
	public static String UnknownBrowserIdString(long InInstanceId) {
		// Used when no browser id is available; for example, instance 5 gives [I:5 B:?].
		return "[I:" + Long.toUnsignedString(InInstanceId) + " " + EOSOverlayId.UNKNOWN_BROWSER_ID + "]";
	}

	@Override
	public boolean equals(Object InOther) {
		if (this == InOther) { return true; }
		if (InOther == null || EOSOverlayId.class != InOther.getClass()) { return false; }
		EOSOverlayId otherId = (EOSOverlayId) InOther;
		return (InstanceId == otherId.InstanceId) && (BrowserId == otherId.BrowserId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(InstanceId, BrowserId);
	}

	@Override
	@NonNull
	public String toString() {
		return "[I:" + Long.toUnsignedString(InstanceId) + " B:" + Long.toUnsignedString(BrowserId) + "]";
	}
}
