/*
 * Shows a full-screen WebView overlay on the activity's root view, with a darkened background,
 * loading bar and close button added to the same parent. Javascript submitted before the page
 * starts loading is queued, with the constructor's startup script first, and replayed in order
 * when onPageStarted fires. LoadURL clears cookies, sets new ones, applies display settings,
 * reports success to EOSOverlay, and then loads the page and shows the companion views. EndWebview
 * tears everything down and reports CLOSED or CRASHED; afterwards EvaluateJS and
 * InvokeJavascriptCallback return false and LoadURL reports failure.
 */
package com.evrivel.mobile.eossdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Browser that is rendered full screen using a WebView.
 * Can display the loading bar, close button and background
 * if needed.
 */
public final class EOSOverlayBrowser implements EOSOverlayWebViewClientDelegate {
	/**
	 * Scripts waiting for the page to start loading, kept in submission order. onPageStarted
	 * replays them through EvaluateJS and then empties the list.
	 */
	private final ArrayList<EOSOverlayQueuedEvaluateJavascript> DeferredEvaluateJSSource = new ArrayList<>();

	private EOSOverlayClosedButton CloseButton;
	private EOSOverlayBackground WebViewBackground;
	private EOSOverlayWebView WebView;
	private EOSOverlayLoadingBar LoadingBar;
	/**
	 * False until the first onPageStarted; while false, EvaluateJS queues scripts instead of
	 * running them. Only onPageStarted sets it to true.
	 */
	private boolean bReadyToEvaluateJavascript;
	/**
	 * Held in an AtomicReference so GetDisplaySettings sees the latest value stored by
	 * SetDisplaySettings, whose view updates run later on the UI thread. Starts as a
	 * default-constructed settings object.
	 */
	@NonNull
	private final AtomicReference<EOSOverlayWebviewDisplaySettings> DisplaySettings = new AtomicReference<>(new EOSOverlayWebviewDisplaySettings());

	public final @NonNull EOSOverlayId OverlayId;

	/**
	 * Copied from bIsVisible of the settings passed to LoadURL; an overlay that loads hidden never
	 * shows the loading bar.
	 */
	private boolean ShouldHaveLoadingBar = false;

	/// <summary>
	/// Constructor
	/// </summary>
	/// <param name="Activity">Instance of the Android activity / host application. </param>
	/// <param name="OverlayId">Instance of the OverlayId for this viewport</param>
	/// <param name="JavaScript">Javascript statements to execute on the page startup</param>
	/// <param name="DisplaySettings">Optional display settings</param>
	@SuppressLint("SetJavaScriptEnabled")
	public EOSOverlayBrowser(final @NonNull Activity Activity, final @NonNull EOSOverlayId OverlayId, final @NonNull String JavaScript, final EOSOverlayWebviewDisplaySettings DisplaySettings) {
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser() (Data), JavaScript: " + EOSLog.Redact(JavaScript));

		this.OverlayId = OverlayId;

		// Request id 0 with no result wanted, so the startup script runs before any script queued
		// later.
		this.DeferredEvaluateJSSource.add(new EOSOverlayQueuedEvaluateJavascript(0, false, JavaScript));

		// Every overlay view is added to this root view, so they all sit over the app's own
		// content.
		final ViewGroup Parent = (ViewGroup) Activity.findViewById (android.R.id.content).getRootView();

		this.WebViewBackground = new EOSOverlayBackground(Activity, Parent);

		this.WebView = new EOSOverlayWebView(Activity, OverlayId);
		// Page scripts reach EOSOverlayJavascriptInterface through the global name eosBridgeJs.
		this.WebView.addJavascriptInterface(new EOSOverlayJavascriptInterface(OverlayId), "eosBridgeJs");
		// The platform default user agent, followed by a space and EOSSDK.EOSUserAgent.
		this.WebView.getSettings().setUserAgentString(WebSettings.getDefaultUserAgent(Activity) + String.format(" %s", EOSSDK.EOSUserAgent));
		this.WebView.getSettings().setJavaScriptEnabled(true);
		this.WebView.setWebChromeClient(new EOSOverlayWebChromeClient(Activity, OverlayId));
		// The client is given this browser as its delegate, which is how onPageStarted,
		// onPageFinished and onRenderProcessGone below are reached.
		this.WebView.setWebViewClient(new EOSOverlayWebViewClient(OverlayId, this));
		this.WebView.setBackgroundColor(Color.TRANSPARENT);
		this.WebView.getSettings().setDomStorageEnabled(true);
		this.WebView.getSettings().setSupportMultipleWindows(true);
		// Remove default WebView shadow (effectively drawn above the content)
		this.WebView.setOutlineProvider(null);

		// start hidden
		SetVisibility(this.WebView, false);

		// Add the WebView to the layout
		Parent.addView(this.WebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Runs only when settings were given and bUseSafeArea is set. On each inset dispatch, the
		// WebView's margins are set to the system window insets so content avoids cutouts and
		// system bars.
		if (DisplaySettings != null && DisplaySettings.bUseSafeArea) {
			ViewCompat.setOnApplyWindowInsetsListener(this.WebView, (v, windowInsets) -> {
				Insets insets = windowInsets.getSystemWindowInsets();

				// Update Webview margins to handle Device cutouts
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
				mlp.topMargin = insets.top;
				mlp.bottomMargin = insets.bottom;
				mlp.leftMargin = insets.left;
				mlp.rightMargin = insets.right;

				int orientation = Activity.getResources().getConfiguration().orientation;
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					// In portrait the bottom margin becomes at least the navigation bar height;
					// for example, an inset of 0 with a 126 px bar gives 126.
					int bottomSafePadding = GetNavigationBarHeight(Activity, orientation);
					mlp.bottomMargin = Math.max(mlp.bottomMargin, bottomSafePadding);
				}

				v.setLayoutParams(mlp);

				// Return the WindowInsets object, unchanged
				return windowInsets;
			});
		}

		this.WebView.invalidate();

		// Created after the WebView joins the parent, and brought to the front so it draws above
		// the WebView.
		this.LoadingBar = new EOSOverlayLoadingBar(Activity, Parent);
		this.LoadingBar.bringToFront();

		// A failure here is only logged and leaves CloseButton null; every later use checks for
		// null first.
		try {
			this.CloseButton = new EOSOverlayClosedButton(Activity, Parent, this);
		} catch (final Exception e) {
			EOSLog.Overlay.Error(OverlayId + " EOSOverlayBrowser close button error " + e);
		}
	}

	/**
	 * Reads the platform dimen "navigation_bar_height", or "navigation_bar_height_landscape"
	 * outside portrait, in pixels. Returns 0 when the resource id cannot be found.
	 */
	private int GetNavigationBarHeight(Context context, int orientation) {
		Resources resources = context.getResources();
		int result = 0;
		String resourceName = "navigation_bar_height";
		if (orientation != Configuration.ORIENTATION_PORTRAIT) {
			resourceName += "_landscape";
		}
		int resId = resources.getIdentifier(resourceName, "dimen", "android");
		if (resId > 0) {
			result = resources.getDimensionPixelSize(resId);
		}
		return result;
	}

	/**
	 * Destroys the loading bar, close button, background and then the WebView, and reports CRASHED
	 * or CLOSED. A second call finds WebView null, returns false and reports nothing, so the
	 * status goes out once.
	 */
	public boolean EndWebview(boolean bCrashed) {
		if (this.WebView == null) {
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayBrowser.EndWebview, WebView already removed");
			return false;
		}

		if (this.LoadingBar != null) {
			this.LoadingBar.destroy();
			this.LoadingBar = null;
		}

		if (this.CloseButton != null) {
			this.CloseButton.destroy();
			this.CloseButton = null;
		}

		if (this.WebViewBackground != null) {
			this.WebViewBackground.destroy();
			this.WebViewBackground = null;
		}

		this.WebView.destroy();
		this.WebView = null;

		EOSLog.Overlay.Log(OverlayId + " EOSOverlayBrowser.EndWebview, bCrashed:" + bCrashed);

		EOSOverlay.OnBrowserStatusChange(
				OverlayId.InstanceId, OverlayId.BrowserId,
				bCrashed ? EOSOverlay.BrowserStatus.CRASHED : EOSOverlay.BrowserStatus.CLOSED);

		return true;
	}

	/**
	 * Returns false only when the WebView is gone. Before the page starts, the script is queued
	 * and true is returned at once. The result string reaches
	 * EOSOverlay.OnEvaluateJavascriptResult only when bWantsResult is set.
	 */
	public boolean EvaluateJS(final long RequestId, final boolean bWantsResult, final String Javascript) {
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.EvaluateJS, RequestId: " + RequestId + ", bWantsResult: " + bWantsResult + ", bReadyToEvaluateJavascript: " + bReadyToEvaluateJavascript + ", Javascript: " + EOSLog.Redact(Javascript));

		if (this.WebView == null) {
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayBrowser.EvaluateJS, No Browser, RequestId: " + RequestId + ", bWantsResult: " + bWantsResult);
			return false;
		} else if (!bReadyToEvaluateJavascript) {
			DeferredEvaluateJSSource.add(new EOSOverlayQueuedEvaluateJavascript(RequestId, bWantsResult, Javascript));
			return true;
		} else {
			WebView.evaluateJavascript(
				Javascript,
				//Callback
				EvalOutput -> {
					EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.EvaluateJS (Completed), RequestId: " + RequestId + ", bWantsResult: " + bWantsResult + ", EvalOutput: " + EOSLog.Redact(EvalOutput));
					if (bWantsResult) {
						EOSOverlay.OnEvaluateJavascriptResult(
								OverlayId.InstanceId, OverlayId.BrowserId,
								RequestId,
								EvalOutput);
					}
				});
			return true;
		}
	}

	@NonNull
	public EOSOverlayWebviewDisplaySettings GetDisplaySettings() {
		return DisplaySettings.get();
	}

	public boolean InvokeJavascriptCallback(final String ArgumentsString, final long CallbackId, final boolean bIsSuccess) {
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.InvokeJavascriptCallback, CallbackId: " + CallbackId + ", IsSuccess: " + bIsSuccess + ", ArgumentsString: " + EOSLog.Redact(ArgumentsString));

		if (WebView == null) {
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayBrowser.InvokeJavascriptCallback (No WebView), CallbackId: " + CallbackId);
			return false;
		}

		// Serialises the id and success flag to JSON; ArgumentsString is spliced in as raw text,
		// so it must already be a valid JSON or Javascript value.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("callbackId", CallbackId);
			jsonObject.put("isSuccess", bIsSuccess);
			final StringBuilder ParameterStringBuilder = new StringBuilder();
			ParameterStringBuilder.append("window.__eos_detail__.resolveBridgePromise( ");
			ParameterStringBuilder.append(jsonObject);
			// Drops the closing brace so an "arguments" key can be appended. For example,
			// {"callbackId":7,"isSuccess":true} with arguments [1] becomes
			// {"callbackId":7,"isSuccess":true,"arguments":[1]}.
			ParameterStringBuilder.deleteCharAt(ParameterStringBuilder.length() - 1);
			ParameterStringBuilder.append(",\"arguments\":");
			ParameterStringBuilder.append(ArgumentsString);
			ParameterStringBuilder.append("}");
			ParameterStringBuilder.append(")");
			// Request id -1 with no result wanted; if the page has not started yet, the call is
			// queued like any other script.
			return EvaluateJS(-1, false, ParameterStringBuilder.toString());
		} catch (JSONException e) {
			EOSLog.Overlay.Error(OverlayId + " EOSOverlayBrowser.InvokeJavascriptCallback, JSONObject error: " + EOSLog.Redact(e.toString()));
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Chains two asynchronous cookie steps before loading. Any failed step reports OnLoadURL false
	 * and stops. On success, OnLoadURL true is reported before loadUrl is called.
	 */
	public void LoadURL(@NonNull final String URL, @NonNull final String[] Cookies, @NonNull final EOSOverlayWebviewDisplaySettings InDisplaySettings) {
		EOSLog.Overlay.Log(OverlayId + " EOSOverlayBrowser.LoadURL");
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.LoadURL (Data), URL: " + EOSLog.Redact(URL) + ", Cookies: " + EOSLog.Redact(Arrays.toString(Cookies)));

		EOSCookies.RemoveAllCookies( bRemovedAll -> {
			if (!bRemovedAll) {
				EOSLog.Overlay.Error(OverlayId + " EOSOverlayBrowser.LoadURL, RemoveAllCookies failed");
				EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, false);
				return;
			}

			EOSCookies.SetCookies(URL, Arrays.asList(Cookies), bCookiesSet -> {
				if (!bCookiesSet) {
					EOSLog.Overlay.Error(OverlayId + " EOSOverlayBrowser.LoadURL, SetCookies failed");
					EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, false);
					return;
				}

				// Checked inside the cookie callback because EndWebview may have run while the
				// cookie work was pending.
				if (WebView == null) {
					EOSLog.Overlay.Error(OverlayId + " EOSOverlayBrowser.LoadURL, WebView no longer exists");
					EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, false);
					return;
				}

				// Apply initial display settings
				SetDisplaySettings(InDisplaySettings);

				// if invisible we shouldn't add a loading bar
				ShouldHaveLoadingBar = InDisplaySettings.bIsVisible;

				EOSLog.OverlayInternal.Log(OverlayId + " EOSOverlayBrowser.LoadURL, OnLoadURL");

				// Only call this once LoadURL is completed (cookie manager is async)
				EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, true);

				// Now visible, it's safe to load the url
				WebView.loadUrl(URL);

				// Loading bar shows when browser is visible
				if (LoadingBar != null && ShouldHaveLoadingBar)
					LoadingBar.showLoadingBar();

				// GetDisplaySettings returns InDisplaySettings, stored just above by
				// SetDisplaySettings.
				if (CloseButton != null && GetDisplaySettings().bHasCloseButton) {
					CloseButton.showCloseButton();
				}

				if (WebViewBackground != null && GetDisplaySettings().bHasDarkenedBackground)
					WebViewBackground.showBackground();
			});
		});
	}

	/**
	 * Stores the settings at once; the view changes run on the UI thread of EOSSDK.GetActivity().
	 * The boolean from the FutureTask is not read here.
	 */
	public void SetDisplaySettings(@NonNull final EOSOverlayWebviewDisplaySettings Settings) {
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.SetDisplaySettings: " + Settings);

		DisplaySettings.set(Settings);

		final FutureTask<Boolean> MainThreadTask = new FutureTask<>(() -> {
			// Read into a local so the null check and the visibility call use the same reference.
			EOSOverlayWebView View = WebView;
			if (View == null) {
				EOSLog.Overlay.Warning(OverlayId + " EOSOverlayBrowser.SetDisplaySettings (No WebView)");
				return false;
			}

			SetVisibility(View, Settings.bIsVisible);

			if (Settings.bIsVisible) {
				// Make sure the component is visible
				WebView.bringToFront();

				// Keep the Close button on top of the WebView
				if (CloseButton != null) {
					CloseButton.bringToFront();
				}
			}

			// The close button is raised 0.1 above the WebView; for example, ZIndex 5 puts the
			// button at 5.1.
			ViewCompat.setElevation(WebView, Settings.ZIndex);
			if (CloseButton != null)
				ViewCompat.setElevation(CloseButton, Settings.ZIndex + 0.1f);

			return this.WebView.SetDisplaySettings(Settings);
		});

		EOSSDK.GetActivity().runOnUiThread(MainThreadTask);
	}

	/**
	 * INVISIBLE keeps the view's layout space. Clickable, focusable and enabled change together
	 * with visibility, so a hidden view takes no touch or focus.
	 */
	public void SetVisibility(View view, boolean IsVisible) {
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.SetVisibility:" + IsVisible);

		if (IsVisible) {
			view.setVisibility(View.VISIBLE);
			view.setClickable(true);
			view.setFocusable(true);
			view.setEnabled(true);
			view.setFocusableInTouchMode(true);
		} else {
			view.setVisibility(View.INVISIBLE);
			view.setClickable(false);
			view.setFocusable(false);
			view.setEnabled(false);
			view.setFocusableInTouchMode(false);
		}
	}

	@Override
	public void onPageFinished() {
		// Loading bar isn't needed anymore
		if (LoadingBar != null) {
			LoadingBar.hideLoadingBar();
		}
	}

	@Override
	public void onPageStarted() {
		// Webpage has started to load, it is safe to call evaluateJavascript() on it.
		if (!bReadyToEvaluateJavascript) {
			bReadyToEvaluateJavascript = true;
			for (final EOSOverlayQueuedEvaluateJavascript DeferredJS : DeferredEvaluateJSSource) {
				EvaluateJS(DeferredJS.RequestId, DeferredJS.bWantsResult, DeferredJS.Source);
			}
			DeferredEvaluateJSSource.clear();
		}
	}

	/**
	 * Losing the render process is handled as a crash, so the status is reported as CRASHED.
	 */
	@Override
	public void onRenderProcessGone() {
		EndWebview(true);
	}
}
