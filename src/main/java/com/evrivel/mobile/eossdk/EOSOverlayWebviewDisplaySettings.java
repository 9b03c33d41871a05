package com.evrivel.mobile.eossdk;

import androidx.annotation.NonNull;

/**
 * How an overlay browser is shown. The defaults show a visible browser with a close button over a
 * darkened background, inside the safe area.
 */
public final class EOSOverlayWebviewDisplaySettings
{
	public boolean bIsVisible = true;
	public boolean bHasCloseButton = true;
	public boolean bHasDarkenedBackground = true;
	public boolean bUseSafeArea = true;
	public float ZIndex = 0;

	@Override
	@NonNull
	public String toString()
	{
		return "{bIsVisible: " + bIsVisible + ", bHasCloseButton: " + bHasCloseButton + ", bHasDarkenedBackground: " + bHasDarkenedBackground
			+ ", bUseSafeArea: " + bUseSafeArea + ", ZIndex: " + ZIndex + "}";
	}
}
