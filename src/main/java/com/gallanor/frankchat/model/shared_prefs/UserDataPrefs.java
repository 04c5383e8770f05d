/*
 * Stores the device and advertising ids as strings in one private SharedPreferences file named
 * after the app package, opened once and cached statically.
 */
package com.gallanor.frankchat.model.shared_prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class UserDataPrefs
{
	private static SharedPreferences prefs;

	// Keys
	private static final String PREF_DEVICE_ID = "DEVICE_ID";
	private static final String PREF_ADVERTISING_ID = "ADVERTISING_ID";

	/**
	 * Synchronized so concurrent first calls open the file once; the context is used only on that
	 * first call.
	 */
	private static synchronized SharedPreferences getPrefs(Context context)
	{
		if(prefs == null)
		{
			prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		}
		return prefs;
	}

	public static void setDeviceId(Context context, String value)
	{
		// commit writes synchronously; its result is ignored.
		getPrefs(context).edit().putString(PREF_DEVICE_ID, value).commit();
	}

	public static String getDeviceId(Context context)
	{
		// Returns null until setDeviceId has stored a value.
		return getPrefs(context).getString(PREF_DEVICE_ID, null);
	}

	public static void setAdvertisingId(Context context, String value)
	{
		getPrefs(context).edit().putString(PREF_ADVERTISING_ID, value).commit();
	}

	public static String getAdvertisingId(Context context)
	{
		return getPrefs(context).getString(PREF_ADVERTISING_ID, null);
	}


}
