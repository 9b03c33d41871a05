package com.evrivel.mobile.eossdk;

/**
 * Result of EOSSDK.LaunchURL and EOSSDK.PrewarmURL, returned to native as a number.
 */
enum LaunchUrlResult
{
	SUCCESS(0),
	INVALID_URL(1),
	RESOLVE_ACTIVITY_EXCEPTION(2),
	ACTIVITY_NOT_FOUND_EXCEPTION(3),
	CUSTOM_TAB_EXCEPTION(4),
	GENERIC_EXCEPTION(5);

	private final long Value;

	LaunchUrlResult(long InValue)
	{
		Value = InValue;
	}

	public long Value()
	{
		return Value;
	}
}
