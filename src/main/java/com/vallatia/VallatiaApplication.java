/*
 * Creates the GlobalConfigure and FaceMapLoader singletons at application start, so later
 * getInstance calls return them.
 */
package com.vallatia;

import android.app.Application;

import com.vallatia.common_utils.FaceMapLoader;
import com.vallatia.common_utils.GlobalConfigure;

public class VallatiaApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		GlobalConfigure.init(this);
		FaceMapLoader.init(this);
	}
}
