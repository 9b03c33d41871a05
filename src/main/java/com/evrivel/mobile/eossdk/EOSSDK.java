package com.evrivel.mobile.eossdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

/**
 * Interface into the EOS Platform SDK. Mainly containing information
 * needed by EOS for webauth logins
 */
public class EOSSDK
{
	/**
	 * Watches navigations in loginWebView for the auth redirect carrying the login code.
	 */
	private static class LocalWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			String url = request.getUrl().toString();

			// The webview is hidden before the URL goes to native auth and destroyed afterwards.
			if (url.contains("epic/auth?code="))
			{
				EOSSDK.loginWebView.setVisibility(View.INVISIBLE);
				EOSSDK.auth(url);

				EOSSDK.loginWebView.removeAllViews();
				EOSSDK.loginWebView.destroy();
			}

			// Returning false lets the WebView load every URL itself, including the redirect.
			return false;
		}
	}

	/**
	 * A Custom Tabs Session allows a client app to inform the browser of
	 * upcoming page navigations for speeding up their loads
	 */
	static CustomTabsSession mCustomTabsSession;

	/**
	 * Binding to a Custom Tabs service is the first thing that connects
	 * your app to Custom Tabs.
	 */
	static CustomTabsClient mCustomTabsClient;

	/**
	 * Whenever you launch a Custom Tab your app need to setup an
	 * Intent.
	 */
	static CustomTabsIntent mCustomTabsIntent;

	/**
	 * Sets up a connection to the Custom Tabs service by binding a client to a service.
	 * When the connection is ready onCustomTabsServiceConnected is called and the provider
	 * passes a CustomTabsClient to the app
	 */
	static final CustomTabsServiceConnection mConnection = new CustomTabsServiceConnection()
	{
		@Override
		public void onCustomTabsServiceConnected(@NonNull ComponentName name, @NonNull CustomTabsClient client)
		{
			mCustomTabsClient = client;
			boolean warmupResult = client.warmup(0L);

			if (!warmupResult)
			{
				EOSLog.Eos.Warning("Custom Tab Client warmup failed");
			}

			EOSLog.EosInternal.Log("Custom Tab Client warmup successful");

			// A null callback means no navigation events are received. If the session is null,
			// PrewarmURL returns CUSTOM_TAB_EXCEPTION.
			mCustomTabsSession = mCustomTabsClient.newSession(null);

			if (mCustomTabsSession == null)
			{
				EOSLog.Eos.Error("Custom Tab Session failed");
			}
			else
			{
				EOSLog.EosInternal.Log("Custom Tab Session successful");
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			EOSLog.EosInternal.Log("Custom Tab service disconnected");

			// Clearing all three makes LaunchURL fall back to a plain ACTION_VIEW intent, and
			// PrewarmURL fails until the service reconnects.
			mCustomTabsClient = null;
			mCustomTabsSession = null;
			mCustomTabsIntent = null;
		}
	};

	static final Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks()
	{
		@Override
		public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState)
		{
		}

		@Override
		public void onActivityDestroyed(@NonNull Activity activity)
		{
		}

		@Override
		public void onActivityPaused(@NonNull Activity activity)
		{
		}

		@Override
		public void onActivityResumed(@NonNull Activity activity)
		{
			// Login data delivered to EOSAuthHandlerActivity is first persisted to the keychain,
			// so the cache check below can see it.
			if (!EOSAuthHandlerActivity.LoginData.isEmpty())
			{
				EOSSDK.CacheLoginData();
			}

			if (HasCachedLoginData())
			{
				switch (mLoginState)
				{
					// Cached data is consumed only for a login in progress, and it is cleared
					// after use so it cannot complete a second login.
					case IN_PROGRESS:
					{
						EOSSDK.CompleteLogin(GetCachedLoginData());
						ResetCachedLoginData();
						break;
					}
					// With no login in progress the cached data stays in place until
					// HasCachedLoginData expires it after 60 seconds.
					case NONE:
					{
						break;
					}
					default:
					{
						EOSLog.EosInternal.Error("Unhandled case: unknown login state");
						break;
					}
				}
			}
			else
			{
				// Resuming with no fresh login data cancels an in-progress login. In any other
				// state CancelLogin does nothing.
				EOSSDK.CancelLogin();
			}
		}

		@Override
		public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState)
		{
		}

		@Override
		public void onActivityStarted(@NonNull Activity activity)
		{
		}

		@Override
		public void onActivityStopped(@NonNull Activity activity)
		{
		}
	};

	/**
	 * The same file name is opened as plain SharedPreferences by resetKeychain when the keychain
	 * is wiped.
	 */
	static final String KEYCHAIN_PREFS_FILENAME = "EOS_KeychainPreferences";
	public static final String AuthKey = "AuthKey";
	public static final String AuthKeyTime = "AuthKeyTime";

	static LoginState mLoginState = LoginState.NONE;

	public static String EOSUserAgent = "Unknown";

	@SuppressLint("StaticFieldLeak")
	static Activity mActivity;

	@SuppressLint("StaticFieldLeak")
	static Context mContext;

	@SuppressLint("StaticFieldLeak")
	static WebView loginWebView;

	private static SharedPreferences mSharedPreferences = null;
	private static boolean mResettingKeychain = false;

	private static String sPackageNameToUse;

	/**
	 * The timestamp is the one recorded by EOSAuthHandlerActivity, so the one-minute window counts
	 * from then. Its data is reset afterwards so the next resume does not cache it again.
	 */
	static void CacheLoginData()
	{
		Keychain_WriteValue(AuthKey, EOSAuthHandlerActivity.LoginData);
		Keychain_WriteValue(AuthKeyTime, String.valueOf(EOSAuthHandlerActivity.LoginDataTimestamp));
		EOSAuthHandlerActivity.ResetData();
	}

	/**
	 * The state changes before native auth is called, so only the first of CancelLogin and
	 * CompleteLogin after a LaunchURL reaches native.
	 */
	static void CancelLogin()
	{
		if (mLoginState == LoginState.IN_PROGRESS)
		{
			mLoginState = LoginState.CANCELED;
			auth("auth?error=cancelled");
		}
	}

	static void CompleteLogin(String callbackUrl)
	{
		if (mLoginState == LoginState.IN_PROGRESS)
		{
			mLoginState = LoginState.COMPLETED;
			auth(callbackUrl);
		}
	}

	public static Activity GetActivity()
	{
		return mActivity;
	}

	public static Context GetApplicationContext()
	{
		return mContext;
	}

	static String GetCachedLoginData()
	{
		return Keychain_ReadValue(AuthKey);
	}

	/**
	 * getInstallSourceInfo exists from API 30 (R). Older versions use getInstallerPackageName.
	 */
	private static String GetInstallerInternalName()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			return GetInstallerPackageNameApi30();
		}
		else
		{
			return GetInstallerPackageNameApiBefore30();
		}
	}

	/**
	 * API 30+ implementation: Return the package name of the app that installed
	 * this product, or null if it cannot be determined
	 */
	private static String GetInstallerPackageNameApi30()
	{
		try
		{
			PackageManager packageManager = mContext.getPackageManager();
			return packageManager.getInstallSourceInfo(mActivity.getPackageName()).getInstallingPackageName();
		}
		catch (PackageManager.NameNotFoundException e)
		{
			EOSLog.EosInternal.Error("GetInstallerPackageNameApi30 NameNotFoundException " + e.getMessage());
		}
		catch (Exception e)
		{
			EOSLog.EosInternal.Error("GetInstallerPackageNameApi30 exception " + e.getMessage());
		}

		return null;
	}

	/**
	 * Pre-API 30 implementation: Return the package name of the app that installed
	 * this product, or null if it cannot be determined
	 */
	private static String GetInstallerPackageNameApiBefore30()
	{
		return mContext.getPackageManager().getInstallerPackageName(mActivity.getPackageName());
	}

	private static String GetInstallerSourceName()
	{
		String installerInternalName = GetInstallerInternalName();

		if (installerInternalName == null)
		{
			return "Unknown";
		}

		return installerInternalName;
	}

	public static String GetOSVersion()
	{
		return Build.VERSION.RELEASE;
	}

	/**
	 * Return the package name of the app that installed this product,
	 * or "Unknown" if it cannot be determined
	 */
	public static String GetSalesMarketIdentifier()
	{
		return GetInstallerSourceName();
	}

	static boolean HasCachedLoginData()
	{
		// Times are Date.getTime milliseconds. Example: cached at 1,000,000 and now 1,060,001
		// gives a diff of 60,001, which is above 60,000, so the data is cleared and treated as
		// absent. A diff of exactly 60,000 is still valid. An empty string, as written by
		// ResetCachedLoginData, means nothing is cached.
		String cachedAuthTimeString = Keychain_ReadValue(AuthKeyTime);
		if (cachedAuthTimeString == null || cachedAuthTimeString.isEmpty())
		{
			return false;
		}
		else
		{
			long currentTime = new Date().getTime();
			long cachedAuthTime = Long.parseLong(cachedAuthTimeString);
			long diff = currentTime - cachedAuthTime;
			if (diff > 60000) // valid for a minute
			{
				ResetCachedLoginData();
				return false;
			}
			return true;
		}
	}

	public static String Keychain_ReadValue(String key)
	{
		if (mSharedPreferences != null)
		{
			// A missing key reads as "", never null, while the keychain exists.
			return mSharedPreferences.getString(key, "");
		}
		else
		{
			EOSLog.Eos.Error("Resetting EOS SDK keychain: No keychain present");
			resetKeychain();
			// When there is no keychain, it is recreated, but this call still returns "".
			return "";
		}
	}

	public static boolean Keychain_WriteValue(String key, String value)
	{
		if (mSharedPreferences != null)
		{
			// commit is used instead of apply so the result of the write can be returned.
			boolean success = mSharedPreferences.edit().putString(key, value).commit();

			if (!success)
			{
				EOSLog.EosInternal.Error("Failed to write new keychain value: [" + key + "]");
			}

			return success;
		}
		else
		{
			EOSLog.Eos.Error("Resetting EOS SDK keychain: No keychain present");
			resetKeychain();
			return false;
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	public static long LaunchURL(String url)
	{
		// Only https URLs are launched. Anything else returns INVALID_URL without touching the
		// login state.
		if (url.startsWith("https://"))
		{
			EOSAuthHandlerActivity.LaunchActivity = mActivity.getComponentName().getClassName();
			// The state is set before launching so that the resume callback can complete or cancel
			// this login. A launch that fails sets it back to NONE, as its result reports the failure.
			mLoginState = LoginState.IN_PROGRESS;
			try
			{
				isOculus();
				// Login data cached less than a minute ago completes the login without opening a
				// browser.
				if (HasCachedLoginData())
				{
					CompleteLogin(GetCachedLoginData());
					ResetCachedLoginData();
				}
				else
				{
					// The custom tab intent exists only after a successful PrewarmURL.
					if (mCustomTabsIntent != null)
					{
						mCustomTabsIntent.launchUrl(mActivity, Uri.parse(url));
					}
					else
					{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

						intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

						ComponentName browserChooser = intent.resolveActivity(mActivity.getPackageManager());
						if (browserChooser == null)
						{
							EOSLog.Eos.Error("No browser found for intent");
							mLoginState = LoginState.NONE;
							return LaunchUrlResult.RESOLVE_ACTIVITY_EXCEPTION.Value();
						}
						// The intent would only be forwarded to the parent profile, so this profile has no browser
						else if (browserChooser.getClassName().endsWith("ForwardIntentToParent"))
						{
							// The Android user id is the uid divided by 100000. Example: uid
							// 1010123 gives profile 10.
							int profileId = android.os.Process.myUid() / 100000;
							EOSLog.Eos.Error("No browser found in current profile " + profileId);
							mLoginState = LoginState.NONE;
							return LaunchUrlResult.ACTIVITY_NOT_FOUND_EXCEPTION.Value();
						}
						else
						{
							mActivity.startActivity(intent);
						}
					}
				}
			}
			catch (ActivityNotFoundException e)
			{
				EOSLog.Eos.Error("Activity not found. " + e.getMessage());
				mLoginState = LoginState.NONE;
				return LaunchUrlResult.ACTIVITY_NOT_FOUND_EXCEPTION.Value();
			}
			catch (Exception e)
			{
				EOSLog.Eos.Error("Error launching URL. " + e.getMessage());
				mLoginState = LoginState.NONE;
				return LaunchUrlResult.GENERIC_EXCEPTION.Value();
			}

			return LaunchUrlResult.SUCCESS.Value();
		}
		else
		{
			EOSLog.Eos.Error("Invalid URL format");
			return LaunchUrlResult.INVALID_URL.Value();
		}
	}

	/**
	 * Builds the custom tab intent that LaunchURL prefers. Without a session, LaunchURL uses a
	 * plain ACTION_VIEW intent instead.
	 */
	public static long PrewarmURL(String url)
	{
		long toReturn;
		if (mCustomTabsSession == null)
		{
			EOSLog.Eos.Error("No Custom Tab Session available");
			toReturn = LaunchUrlResult.CUSTOM_TAB_EXCEPTION.Value();
		}
		else
		{
			Uri prewarmUrl = Uri.parse(url);
			// The mayLaunchUrl result is only logged, and the intent is built either way.
			boolean isMayLaunchUrlSuccessful = mCustomTabsSession.mayLaunchUrl(prewarmUrl, null, null);
			EOSLog.Eos.Log(isMayLaunchUrlSuccessful ? "Prewarming URL successful" : "Failed to prewarm URL");

			mActivity.getResources();
			CustomTabColorSchemeParams defaultParams = new CustomTabColorSchemeParams.Builder()
												  .setToolbarColor(Color.parseColor("#272727"))
												  .build();

			EOSSDK.mCustomTabsIntent = new CustomTabsIntent.Builder(EOSSDK.mCustomTabsSession)
										   .setDefaultColorSchemeParams(defaultParams)
										   .setShowTitle(true)
										   .build();

			EOSSDK.mCustomTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			EOSSDK.mCustomTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + mActivity.getPackageName()));

			toReturn = LaunchUrlResult.SUCCESS.Value();
		}
		return toReturn;
	}

	static void ResetCachedLoginData()
	{
		// Empty strings are written instead of removing the keys, and HasCachedLoginData treats an
		// empty timestamp as no data.
		Keychain_WriteValue(AuthKey, "");
		Keychain_WriteValue(AuthKeyTime, "");
	}

	/**
	 * Create the encrypted SharedPreferences used as keychain, resetting it if creation fails
	 */
	public static void createKeychain()
	{
		try
		{
			// Keys are encrypted with AES256-SIV and values with AES256-GCM. If creation fails,
			// the stored file is cleared through resetKeychain, which tries once more.
			mSharedPreferences = EncryptedSharedPreferences.create(KEYCHAIN_PREFS_FILENAME, MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), mActivity, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
		}
		catch (Exception e)
		{
			EOSLog.Eos.Error("Resetting EOS SDK keychain: Failed to create: " + e.getMessage());

			if (!mResettingKeychain) resetKeychain();
		}
	}

	// Helper function to obtain the current orientation of the device
	public static int getDeviceOrientation()
	{
		return mActivity.getResources().getConfiguration().orientation;
	}

	// Returns what package to be used for Custom Tabs
	static String getPackageNameToUse()
	{
		// Only a non-null result is cached, so when no package is found the lookup runs again on
		// the next call.
		if (EOSSDK.sPackageNameToUse != null)
		{
			return EOSSDK.sPackageNameToUse;
		}

		Intent intent = new Intent().setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.fromParts("http", "", null));

		// Get all apps that can handle VIEW intents.
		List<ResolveInfo> resolvedActivityList = getResolveInfoList(intent, PackageManager.MATCH_DEFAULT_ONLY);
		// If no activity matches with MATCH_DEFAULT_ONLY, the lookup is retried with no flags.
		if (resolvedActivityList.isEmpty())
		{
			resolvedActivityList = getResolveInfoList(intent, 0);
		}

		List<String> packagesSupportingCustomTabs = new ArrayList<>();
		for (ResolveInfo info : resolvedActivityList)
		{
			Intent serviceIntent = new Intent();
			serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
			serviceIntent.setPackage(info.activityInfo.packageName);

			if (resolveService(serviceIntent))
			{
				packagesSupportingCustomTabs.add(info.activityInfo.packageName);
			}
		}

		if (packagesSupportingCustomTabs.isEmpty())
		{
			EOSSDK.sPackageNameToUse = null;
		}
		else
		{
			// The first package in PackageManager's order that also resolves the Custom Tabs
			// service is chosen.
			EOSSDK.sPackageNameToUse = packagesSupportingCustomTabs.get(0); // grab first entry in the list as package name to use
		}
		return EOSSDK.sPackageNameToUse;
	}

	static List<ResolveInfo> getResolveInfoList(Intent intent, int flags)
	{
		PackageManager pm = mActivity.getPackageManager();
		return pm.queryIntentActivities(intent, flags);
	}

	public static void init(Activity activity)
	{
		mActivity = activity;
		// mContext must be set before createKeychain, because resetKeychain reads it through
		// GetApplicationContext.
		mContext = mActivity.getApplicationContext();
		EOSSDK.createKeychain();

		EOSSDK.initCustomTabClient();

		android.app.Application app = EOSSDK.mActivity.getApplication();
		if ( app != null )
		{
			// Unregistering first keeps a repeated init from registering the same callbacks twice.
			app.unregisterActivityLifecycleCallbacks(EOSSDK.mActivityLifecycleCallbacks);
			app.registerActivityLifecycleCallbacks(EOSSDK.mActivityLifecycleCallbacks);
		}

		// Login data delivered before init is persisted now that the keychain exists.
		if (!EOSAuthHandlerActivity.LoginData.isEmpty())
		{
			EOSSDK.CacheLoginData();
		}
	}

	/**
	 * The first thing you need to do to connect your app to Custom Tabs is to
	 * bind a client to a service, using the package that provides the service.
	 */
	static void initCustomTabClient()
	{
		String packageNameToUse = getPackageNameToUse();
		if (packageNameToUse == null)
		{
			EOSLog.EosInternal.Log("No package found for binding custom tab service");
			return;
		}

		// A true result only means the bind started. The client arrives later through mConnection.
		if (CustomTabsClient.bindCustomTabsService(mActivity, packageNameToUse, mConnection))
		{
			EOSLog.EosInternal.Log("Custom tab bind successful");
		}
		else
		{
			EOSLog.EosInternal.Log("Custom tab bind fail");
		}
	}

	private static boolean isOculus()
	{
		try
		{
			Class<?> sysProps = Class.forName("android.os.SystemProperties");
			String manufacturer = (String) sysProps.getMethod("get", new Class[] {String.class}).invoke(sysProps, "ro.product.manufacturer");

			if (manufacturer == null)
				return false;
			else
				return manufacturer.equals("Oculus");
		}
		catch (final ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public static void resetKeychain()
	{
		android.content.Context context = EOSSDK.GetApplicationContext();
		android.content.SharedPreferences preferences = context.getSharedPreferences(KEYCHAIN_PREFS_FILENAME, Context.MODE_PRIVATE);
		android.content.SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		editor.apply();

		mResettingKeychain = true;
		EOSSDK.createKeychain();
		mResettingKeychain = false;
	}

	//Verifies if a particular intent can be resolved to a service
	static boolean resolveService(Intent intent)
	{
		PackageManager pm = mActivity.getPackageManager();
		ResolveInfo info = pm.resolveService(intent, 0);
		return info != null;
	}

	public static void setUserAgent(String userAgent)
	{
		EOSUserAgent = userAgent;
	}

	/**
	 * Stores the client id for EOSAuthHandlerActivity and always returns true.
	 */
	public static boolean verifyPlatformsOptions(String clientId)
	{
		EOSAuthHandlerActivity.ClientId = clientId;
		return true;
	}

	/**
	 * Receives the redirect URL, or the fixed error URL when the login is cancelled.
	 */
	public static native void auth(String redirectURI);
}
