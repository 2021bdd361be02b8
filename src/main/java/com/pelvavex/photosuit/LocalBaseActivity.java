/*
 * Base activity holding state shared by the editing screens. It keeps the static undo and redo
 * snapshot lists used by EraserView and a list of saved image paths, and sets up the universal
 * image loader once per process. It also shows a single loading dialog and asks for external
 * storage permissions. For ads, it keeps a banner added into a given layout and a full-screen ad
 * that is loaded only while online.
 */
package com.pelvavex.photosuit;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.pelvavex.photosuit.aj.Utils;

import java.util.ArrayList;

import ads.Ads;

public class LocalBaseActivity extends Activity {
	private static final String[] READ_WRITE = {Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE};
	/**
	 * These lists are static, so they outlive the activity and are shared by every instance and
	 * view until cleared.
	 */
	public static ArrayList<Bitmap> paths = new ArrayList<>();
	public static ArrayList<Bitmap> undonePaths = new ArrayList<>();
	public static ArrayList<String> imageArray = new ArrayList<>();
	public ImageLoader imageLoader;
	private ProgressDialog progress;
	private Ads.Banner adView;
	private final Ads.FullScreen fullScreenAd = new Ads.FullScreen();

	public void initImageLoader() {
		imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		}
	}

	public static void addImageArray(String path) {
		imageArray.add(path);
	}

	/**
	 * Repeated calls with the same value do nothing, so there is never more than one dialog.
	 */
	public void setProgress(boolean show) {
		if (show && progress == null) {
			progress = ProgressDialog.show(this, null, "Loading");
		} else if (!show && progress != null) {
			progress.dismiss();
			progress = null;
		}
	}

	public Activity getActivity() {
		return this;
	}

	/**
	 * True only when both read and write storage permissions are granted.
	 */
	public boolean canReadWritePermission() {
		return checkSelfPermission(READ_WRITE[0]) == PackageManager.PERMISSION_GRANTED
				&& checkSelfPermission(READ_WRITE[1]) == PackageManager.PERMISSION_GRANTED;
	}

	public void openReadWritePermissionDialog(int requestCode) {
		requestPermissions(READ_WRITE, requestCode);
	}

	public void startLoadAdd(int id) {
		adView = new Ads.Banner(this);
		((ViewGroup) findViewById(id)).addView(adView);
		adView.load();
	}

	public void processAd() {
		if (Utils.isOnline(this) && !fullScreenAd.isLoaded()) {
			fullScreenAd.load();
		}
	}

	public void rotateAd() {
		if (adView != null && Utils.isOnline(this)) {
			adView.load();
		}
	}

	/**
	 * When offline or no ad is loaded, the listener runs at once. Otherwise it is passed to show
	 * as the close callback. Callers can therefore put their follow-up work in the listener either
	 * way.
	 */
	public void processDirectAd(Activity activity, OnAdsListner listener) {
		if (Utils.isOnline(this) && fullScreenAd.isLoaded()) {
			fullScreenAd.show(activity, listener::onAdsDismissed);
		} else {
			listener.onAdsDismissed();
		}
	}

	/**
	 * Detaches the banner from its parent. The banner is dropped only when destroy is true, so it
	 * can be reloaded or re-added otherwise.
	 */
	public void clearAdView(boolean destroy) {
		if (adView != null && adView.getParent() != null) {
			((ViewGroup) adView.getParent()).removeView(adView);
		}
		if (destroy) {
			adView = null;
		}
	}
}
