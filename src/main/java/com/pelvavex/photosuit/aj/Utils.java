/*
 * File and network helpers. saveImage writes a PNG into the app's external "eraser" folder, and
 * isOnline reports whether a network connection is active.
 */
package com.pelvavex.photosuit.aj;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileOutputStream;

public class Utils {
	public static String saveImage(Activity activity, Bitmap bitmap, String name) {
		// The file is named name.png and overwrites any file of that name. Any failure, such as
		// that path being a folder, is logged and returns null instead of throwing.
		File file = new File(activity.getExternalFilesDir("eraser"), name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			return file.getAbsolutePath();
		} catch (Exception e) {
			LogUtil.log(e);
			return null;
		}
	}

	public static boolean isOnline(Context context) {
		NetworkInfo info = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network gives null info, which counts as offline.
		return info != null && info.isConnected();
	}
}
