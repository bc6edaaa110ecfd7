/*
 * Reads app settings from string resources and the logged-in user from private shared preferences,
 * which are fetched afresh on every call.
 */
package com.vallatia.common_utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;

import com.vallatia.R;

public class ConfigureService {

	// The logged-in user: uid and security_key in these preferences
	public static final String USER_PREFERENCES = "user";

	private Context mcontext;

	/**
	 * This constructor is package-private, so outside code reaches an instance through
	 * GlobalConfigure.
	 */
	ConfigureService(Context context) {
		mcontext = context;
	}

	private SharedPreferences getUser() {
		return mcontext.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
	}

	public String getWebsiteURL() {
		return mcontext.getString(R.string.website_url);
	}

	/**
	 * Gives 0 when no uid is stored.
	 */
	public int getLoginUserID() {
		return getUser().getInt("uid", 0);
	}

	public String getSecurityKey() {
		// Gives null when no key is stored.
		return getUser().getString("security_key", null);
	}

	public Typeface getFont() {
		return Typeface.create(mcontext.getString(R.string.font), Typeface.NORMAL);
	}
}
