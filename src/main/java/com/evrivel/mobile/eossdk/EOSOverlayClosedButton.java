/*
 * Draws a draggable X inside a full-screen transparent view; a tap that moves less than the
 * tolerance closes the owning browser through EndWebview. The X's position comes from the view
 * width, safe-space offsets in dp chosen by orientation in onSizeChanged, and the current drag
 * displacement. The inner SafeArea listens for device orientation and sets the view's margins from
 * status and navigation bar heights; these margins also bound the drag. destroy detaches both
 * listeners and removes the view, but the object itself remains.
 */
package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class EOSOverlayClosedButton
	extends View
	implements View.OnTouchListener {

	/**
	 * Maximum amount of movement allowed between the start and the end of a click
	 */
	private static final float CLICK_DRAG_TOLERANCE = 10f;
	/**
	 * Pixel size of all the clickable area
	 */
	final float HalfSize = 15f;
	/**
	 * How far the black outline strokes reach past each end of the white cross.
	 */
	final float OutlineSize = 2f;
	/**
	 * In dp. Landscape uses LargeMargin for the width offset and ShortMargin for the height
	 * offset; portrait swaps them.
	 */
	final float ShortMargin = 27f;
	final float LargeMargin = 48f;
	final private RectF ViewRect = new RectF();
	private final Paint CrossPaint;
	private final Paint CrossOutlinePaint;
	/**
	 * View width, set in onSizeChanged; GetOriginX measures from this right edge.
	 */
	float RectWidth = 0f;
	float SafeSpaceWidth = 0f;
	float SafeSpaceHeight = 0f;
	private EOSOverlayBrowser OverlayBrowser;
	private float downRawX;
	private float downRawY;
	/**
	 * Last known position offset from the bottom right corner
	 */
	private float xDisplacement;
	private float yDisplacement;
	/**
	 * stores the last value of `MotionEvent.getRawX() - xDisplacement`
	 */
	private float downDisplacementX;
	/**
	 * stores the last value of `MotionEvent.getRawY() - yDisplacement`
	 */
	private float downDisplacementY;
	private boolean StartedTouchInside = false;
	private final SafeArea Area;

	/**
	 * SafeArea must be created after addView, because its constructor casts this view's layout
	 * params to MarginLayoutParams. The button starts GONE until showCloseButton is called.
	 */
	public EOSOverlayClosedButton(Context context, ViewGroup parent, EOSOverlayBrowser inOwner) {
		super(context);
		OverlayBrowser = inOwner;

		CrossPaint = new Paint();
		CrossPaint.setColor(0xffffffff);
		CrossPaint.setStrokeWidth(5.0f);
		CrossOutlinePaint = new Paint();
		CrossOutlinePaint.setColor(0xff000000);
		CrossOutlinePaint.setStrokeWidth(10.0f);

		final FrameLayout.LayoutParams MatchParent = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		parent.addView(this, MatchParent);
		Area = new SafeArea(this);
		setOnTouchListener(this);
		hideCloseButton();

		// Remove default View shadow
		this.setOutlineProvider(null);
		this.invalidate();
	}

	private void setLandscapeMode() {
		SafeSpaceWidth = pixelsFromDp(LargeMargin);
		SafeSpaceHeight = pixelsFromDp(ShortMargin);
	}

	private void setPortraitMode() {
		SafeSpaceWidth = pixelsFromDp(ShortMargin);
		SafeSpaceHeight = pixelsFromDp(LargeMargin);
	}

	/**
	 * @return Top right corner position X + xDisplacement
	 */
	public float GetOriginX() { return RectWidth - SafeSpaceWidth + 30 + xDisplacement; }

	/**
	 * @return Top right corner position Y + yDisplacement
	 */
	public float GetOriginY() { return SafeSpaceHeight - 30 + yDisplacement; }

	/**
	 * The hit box starts HalfSize above and left of the origin and ends HalfSize past the 30 px
	 * cross. For example, width 1080 at density 3 in portrait gives an origin of (1029, 114) and a
	 * box from 1014 to 1074 by 99 to 159.
	 */
	public boolean IsTouchInside(float touchPositionX, float touchPositionY) {
		float originX = GetOriginX();
		float originY = GetOriginY();
		RectF boundsRect = new RectF(
				originX - HalfSize,
				originY - HalfSize,
				originX + HalfSize + 30,
				originY + HalfSize + 30
		);
		return boundsRect.contains(touchPositionX, touchPositionY);
	}

	/**
	 * Only the button and internal values are destroyed, not the object itself
	 */
	public void destroy() {
		// Stops touch handling and the orientation listener before detaching the view.
		setOnTouchListener(null);
		Area.disable();
		if (getParent() != null)
			((ViewGroup)getParent()).removeView(this);
	}

	@Override
	public void draw(final Canvas canvas) {
		super.draw(canvas);

		final float x = GetOriginX();
		final float y = GetOriginY();
		// The thicker black lines are drawn first, and the white 30 by 30 cross is drawn over
		// them.
		canvas.drawLine(x - OutlineSize, y - OutlineSize, x + OutlineSize + 30, y + OutlineSize + 30, CrossOutlinePaint);
		canvas.drawLine(x - OutlineSize, y + OutlineSize + 30, x + OutlineSize + 30, y - OutlineSize, CrossOutlinePaint);
		canvas.drawLine(x, y, x + 30, y + 30, CrossPaint);
		canvas.drawLine(x, y + 30, x + 30, y, CrossPaint);

		// Requests a new frame after every draw, so the view keeps redrawing while shown; drag
		// changes appear without a separate invalidate.
		invalidate();
	}

	public void hideCloseButton() {
		setVisibility(GONE);
	}

	/**
	 * On the first layout (old size 0 by 0) the mode follows the aspect ratio. Later, a view that
	 * gets narrower and taller switches to portrait, and an exact swap of width and height
	 * otherwise switches to landscape; any other change keeps the mode.
	 */
	@Override
	public void onSizeChanged(int w, int h, int old_w, int old_h) {
		this.xDisplacement = 0f;
		this.yDisplacement = 0f;
		this.ViewRect.set(0f, 0f, w, h);
		this.RectWidth = this.ViewRect.width();
		if ((old_w == 0) && (old_h == 0)) {
			if (w > h) { setLandscapeMode(); }
			else { setPortraitMode(); }
		}
		else {
			if ((w < old_w) && (h > old_h)) { setPortraitMode(); }
			else {
				if ((w == old_h) && (h == old_w)) { setLandscapeMode(); }
			}
		}
	}

	@Override
	public boolean onTouch(View V, MotionEvent event) {
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downRawX = event.getRawX();
				downRawY = event.getRawY();
				downDisplacementX = downRawX - xDisplacement;
				downDisplacementY = downRawY - yDisplacement;
				// Returning false for a touch outside the hit box declines the gesture, so the
				// view receives no move or up events for it.
				if (IsTouchInside(event.getX(), event.getY())) { // If first touch is not in the click bound, don't use it.
					StartedTouchInside = true;
					return true;
				}
				return false;
			case MotionEvent.ACTION_UP:
				float upDeltaX = event.getRawX() - downRawX;
				float upDeltaY = event.getRawY() - downRawY;
				StartedTouchInside = false;
				// For example, a lift 4 px right and 12 px down is a drag, not a click, because 12
				// is not below 10.
				if (Math.abs(upDeltaX) < CLICK_DRAG_TOLERANCE && Math.abs(upDeltaY) < CLICK_DRAG_TOLERANCE) {
					return performClick();
				}
				return true;
			case MotionEvent.ACTION_MOVE:
				final ViewGroup.MarginLayoutParams LayoutParams = (ViewGroup.MarginLayoutParams) V.getLayoutParams();
				float viewX = GetOriginX() - xDisplacement;
				float viewY = GetOriginY() - yDisplacement;
				// The X's new origin: its default position plus the candidate displacement moveX
				// or moveY.
				float displacedViewX = viewX + event.getRawX() - downDisplacementX;
				float displacedViewY = viewY + event.getRawY() - downDisplacementY;
				int ViewWidth = V.getWidth();
				int ViewHeight = V.getHeight();
				float moveX = event.getRawX() - downDisplacementX;
				float moveY = event.getRawY() - downDisplacementY;
				// the new positions
				boolean mayMoveX = displacedViewX > LayoutParams.leftMargin && displacedViewX < ViewWidth - LayoutParams.rightMargin;
				boolean mayMoveY = displacedViewY > LayoutParams.topMargin && displacedViewY < ViewHeight - LayoutParams.bottomMargin;
				// The displacement is applied only when the new origin lies strictly inside the
				// view shrunk by its margins; otherwise the X stays where it was.
				if (mayMoveX && mayMoveY) {
					xDisplacement = moveX;
					yDisplacement = moveY;
				}
				return true;
		}
		return false;
	}

	@Override
	public boolean performClick() {
		// Call EndWebview explicitly. performClick will be called even if one moves the mouse on the button.
		OverlayBrowser.EndWebview(false);

		return super.performClick();
	}

	/**
	 * For example, 48 dp at density 2.0 gives 96 px.
	 */
	public float pixelsFromDp(float dp) {
		float scale = getContext().getResources().getDisplayMetrics().density;
		return dp * scale;
	}

	public void showCloseButton() {
		setVisibility(View.VISIBLE);
	}

	/**
	 * Calls onOrientationChanged(0) once in its constructor so the margins are set before any
	 * sensor event. The angle argument is ignored; the margins follow the display rotation.
	 */
	class SafeArea extends OrientationEventListener {

		final EOSOverlayClosedButton mButton;

		public SafeArea(EOSOverlayClosedButton button) {
			super(button.getContext());
			mButton = button;
			onOrientationChanged(0);
			this.enable();
		}

		private int GetNavigationBarHeight(int orientation) {
			String resourceName = "navigation_bar_height";
			if (orientation != Configuration.ORIENTATION_PORTRAIT) {
				resourceName += "_landscape";
			}
			// Half of the platform navigation bar height, or 0 when the dimen cannot be found.
			return GetResource(resourceName)/2;
		}

		private int GetResource(String resourceName) {
			final Resources resources = mButton.getResources();
			int result = 0;
			int resId = resources.getIdentifier(resourceName, "dimen", "android");
			if (resId > 0) {
				result = resources.getDimensionPixelSize(resId);
			}
			return result;
		}

		private int GetStatusBarHeight() {
			return GetResource("status_bar_height")/2;
		}

		@Override
		public void onOrientationChanged(int orientation) {
			final WindowManager windowManager = (WindowManager) getContext()
				.getSystemService(Context.WINDOW_SERVICE);
			int rotation = windowManager.getDefaultDisplay().getRotation();
			final ViewGroup.MarginLayoutParams LayoutParams = (ViewGroup.MarginLayoutParams)	mButton.getLayoutParams();
			// Margins are 30 px at the sides, half the status bar height at the top, and half the
			// navigation bar height on the side where the bar sits: bottom for 0 and 180, right
			// for 90, left for 270.
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
				LayoutParams.leftMargin = 30;
				LayoutParams.rightMargin = 30;
				LayoutParams.topMargin = GetStatusBarHeight();
				LayoutParams.bottomMargin = GetNavigationBarHeight(Configuration.ORIENTATION_PORTRAIT);
			} else if (rotation == Surface.ROTATION_90) {
				LayoutParams.leftMargin = 30;
				LayoutParams.rightMargin = GetNavigationBarHeight(Configuration.ORIENTATION_LANDSCAPE);
				LayoutParams.topMargin = GetStatusBarHeight();
				LayoutParams.bottomMargin = 30;
			} else if (rotation == Surface.ROTATION_270) {
				LayoutParams.leftMargin = GetNavigationBarHeight(Configuration.ORIENTATION_LANDSCAPE);
				LayoutParams.rightMargin = 30;
				LayoutParams.topMargin = GetStatusBarHeight();
				LayoutParams.bottomMargin = 30;
			}
			mButton.setLayoutParams(LayoutParams);
		}
	}
}
