package com.evrivel.mobile.eossdk;

/**
 * State of the web login started by EOSSDK.LaunchURL.
 */
enum LoginState
{
	NONE,
	IN_PROGRESS,
	CANCELED,
	COMPLETED
}
