package com.pelvavex.photosuit.ci;

import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pelvavex.photosuit.cc.b;

public abstract class a implements ImageLoadingListener {
	public abstract void onLoadingFailed(String imageUri, View view, b failReason);

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		onLoadingFailed(imageUri, view, new b(failReason));
	}
}
