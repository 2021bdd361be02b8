package com.pelvavex.photosuit.aj;

import android.content.Context;
import android.util.Log;

public class f {
	public static void a(String tag, String message) {
		Log.d(tag, message);
	}

	public static void a(Exception e) {
		Log.e("photosuit", "", e);
	}

	public static void a(Context context, String tag, Exception e) {
		Log.e(tag, String.valueOf(context), e);
	}
}
