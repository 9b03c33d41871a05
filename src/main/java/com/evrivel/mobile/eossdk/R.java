package com.evrivel.mobile.eossdk;

public final class R
{
	private R()
	{
	}

	public static final class drawable
	{
		private drawable()
		{
		}

		public static int close_24px = 2131230808;
	}

	public static final class string
	{
		private string()
		{
		}

		public static int eos_login_protocol_scheme = 2131689553;
	}

	public static final class xml
	{
		private xml()
		{
		}

		public static int eossdk_backup_rules = 2131886084;
	}
}
