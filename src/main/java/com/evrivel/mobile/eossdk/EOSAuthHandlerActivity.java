package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Date;

/**
 * Receives the login redirect (scheme eos_login_protocol_scheme) from the browser. It keeps the
 * redirect URI for EOSSDK, which completes the login when the game Activity resumes, and brings
 * that Activity back to the front.
 */
public class EOSAuthHandlerActivity extends Activity
{
	/** Full redirect URI of the last login, "" when there is none. */
	public static String LoginData = "";

	/** Date.getTime() of the moment LoginData was received. */
	public static long LoginDataTimestamp = 0;

	/** Class name of the game Activity that started the login. */
	public static String LaunchActivity;

	public static String ClientId;

	public static void ResetData()
	{
		LoginData = "";
		LoginDataTimestamp = 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		HandleRedirect(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		HandleRedirect(intent);
	}

	private void HandleRedirect(Intent intent)
	{
		Uri data = intent.getData();
		if (data != null)
		{
			LoginData = data.toString();
			LoginDataTimestamp = new Date().getTime();
		}

		if (LaunchActivity != null)
		{
			Intent launchIntent = new Intent().setClassName(this, LaunchActivity);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(launchIntent);
		}

		finish();
	}
}
