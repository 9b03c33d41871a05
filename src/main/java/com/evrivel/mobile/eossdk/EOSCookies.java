package com.evrivel.mobile.eossdk;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Cookies of the overlay browsers, kept in the WebView CookieManager. Each call reports through its
 * callback whether it succeeded.
 */
final class EOSCookies
{
	private EOSCookies()
	{
	}

	/**
	 * Succeeds whether or not there were cookies to remove; fails only when the WebView cookie store
	 * is unavailable.
	 */
	static void RemoveAllCookies(final ValueCallback<Boolean> Callback)
	{
		try
		{
			CookieManager.getInstance().removeAllCookies(AnyRemoved -> Callback.onReceiveValue(true));
		}
		catch (final Exception e)
		{
			EOSLog.Overlay.Error("EOSCookies.RemoveAllCookies, " + e);
			Callback.onReceiveValue(false);
		}
	}

	/**
	 * Sets each cookie for Url, then writes them to storage. Succeeds only if every cookie was set.
	 */
	static void SetCookies(final String Url, final List<String> Cookies, final ValueCallback<Boolean> Callback)
	{
		try
		{
			final CookieManager Manager = CookieManager.getInstance();
			if (Cookies.isEmpty())
			{
				Manager.flush();
				Callback.onReceiveValue(true);
				return;
			}

			final AtomicInteger Remaining = new AtomicInteger(Cookies.size());
			final AtomicBoolean bAllSet = new AtomicBoolean(true);
			for (final String Cookie : Cookies)
			{
				Manager.setCookie(Url, Cookie, bSet -> {
					if (!bSet)
					{
						bAllSet.set(false);
					}
					if (Remaining.decrementAndGet() == 0)
					{
						Manager.flush();
						Callback.onReceiveValue(bAllSet.get());
					}
				});
			}
		}
		catch (final Exception e)
		{
			EOSLog.Overlay.Error("EOSCookies.SetCookies, " + e);
			Callback.onReceiveValue(false);
		}
	}
}
