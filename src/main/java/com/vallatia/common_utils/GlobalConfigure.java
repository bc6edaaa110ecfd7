/*
 * Process-wide holder, built by init with a context, that owns a ConfigureService and reads the
 * phpwind URL and first-page number from resources; getInstance returns null until init runs.
 */
package com.vallatia.common_utils;

import android.content.Context;

import com.vallatia.R;

public class GlobalConfigure {

	private static GlobalConfigure minstance;

	private Context mcontext;
	private ConfigureService mcs;

	private GlobalConfigure(Context context) {
		mcontext = context;
		mcs = new ConfigureService(context);
	}

	public static void init(Context context) {
		minstance = new GlobalConfigure(context);
	}

	public static GlobalConfigure getInstance() {
		return minstance;
	}

	public ConfigureService getConfigureService() {
		return mcs;
	}

	public String getPhpwindUrl() {
		return mcontext.getString(R.string.phpwind_url);
	}

	public int getFirstPage() {
		return mcontext.getResources().getInteger(R.integer.first_page);
	}
}
