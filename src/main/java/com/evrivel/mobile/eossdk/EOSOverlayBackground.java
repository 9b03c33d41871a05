package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Darkens the game behind an overlay browser. It is added to the parent hidden.
 */
final class EOSOverlayBackground extends View
{
	EOSOverlayBackground(Activity Activity, ViewGroup Parent)
	{
		super(Activity);
		setBackgroundColor(Color.argb(160, 0, 0, 0));
		setVisibility(GONE);
		Parent.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	void showBackground()
	{
		setVisibility(VISIBLE);
	}

	void destroy()
	{
		if (getParent() != null)
			((ViewGroup) getParent()).removeView(this);
	}
}
