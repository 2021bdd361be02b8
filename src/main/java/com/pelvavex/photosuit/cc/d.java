package com.pelvavex.photosuit.cc;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.pelvavex.photosuit.ci.a;

public class d {
	private final ImageLoader loader = ImageLoader.getInstance();

	public d(Context context) {
		if (!loader.isInited()) {
			loader.init(ImageLoaderConfiguration.createDefault(context));
		}
	}

	public void c() {
		loader.clearMemoryCache();
	}

	public void f() {
		loader.clearDiskCache();
	}

	public void a(String uri, a listener) {
		loader.loadImage(uri, listener);
	}
}
