/*
 * Wrappers over android.util.Log. Messages are logged at debug level; exceptions are logged at
 * error level under a fixed or a given tag, with the context's string form as the message.
 */
package com.pelvavex.photosuit.aj;

import android.content.Context;
import android.util.Log;

public class LogUtil {
	public static void log(String tag, String message) {
		Log.d(tag, message);
	}

	public static void log(Exception e) {
		Log.e("photosuit", "", e);
	}

	public static void log(Context context, String tag, Exception e) {
		Log.e(tag, String.valueOf(context), e);
	}
}
