// Stand-in for an ad service's client library, which cannot be had here. It keeps the two calls
// that WoodBridgesActivity makes and shows no ads.
package com.crformeout.gl;

import android.app.Activity;
import android.util.Log;

public class glmob {
	public static Activity sActivity;
	public static boolean sFloatView;

	public static void interfaceGlMob(Activity activity) {
		sActivity = activity;
		Log.i("glmob", "ad service stand-in: no ads");
	}

	public static void setFloatView(Activity activity) {
		sFloatView = activity == sActivity;
	}
}
