/*
 * Loads a map from face names to file names out of the face/face_map.properties asset and turns
 * names into asset URLs; init must run before getInstance.
 */
package com.vallatia.common_utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class FaceMapLoader {

	private static final String FACE_FOLDER = "face/";
	private static FaceMapLoader minstance;

	private Properties mfaceMap = new Properties();

	private FaceMapLoader(Context context) {
		// An IOException is swallowed, so a missing asset leaves the map empty and every lookup
		// returns null.
		try {
			InputStream in = context.getAssets().open(FACE_FOLDER + "face_map.properties");
			mfaceMap.load(in);
			in.close();
		} catch (IOException e) {
		}
	}

	public static void init(Context context) {
		minstance = new FaceMapLoader(context);
	}

	public static FaceMapLoader getInstance() {
		return minstance;
	}

	// The asset URL of a face's image, null for a face the map lacks
	public String getFaceFile(String faceName) {
		String file = mfaceMap.getProperty(faceName);
		if (null == file) {
			return null;
		}
		return "file:///android_asset/" + FACE_FOLDER + file;
	}
}
