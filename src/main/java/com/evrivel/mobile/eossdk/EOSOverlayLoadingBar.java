package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Indeterminate progress bar along the top of an overlay browser while its page loads. It is added
 * to the parent hidden.
 */
final class EOSOverlayLoadingBar extends ProgressBar
{
	EOSOverlayLoadingBar(Activity Activity, ViewGroup Parent)
	{
		super(Activity, null, android.R.attr.progressBarStyleHorizontal);
		setIndeterminate(true);
		hideLoadingBar();
		Parent.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
	}

	void showLoadingBar()
	{
		setVisibility(VISIBLE);
	}

	void hideLoadingBar()
	{
		setVisibility(GONE);
	}

	void destroy()
	{
		if (getParent() != null)
			((ViewGroup) getParent()).removeView(this);
	}
}
