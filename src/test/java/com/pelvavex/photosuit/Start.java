/*
 * Runs EraserActivity on the picture path given by the image system property, using the test's
 * open helper. It then saves what the window shows as target/start.png and prints that file's
 * path.
 */
package com.pelvavex.photosuit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;

import java.io.*;

// The start (see README): opens EraserActivity on -Dimage and writes what its window shows to target/start.png
public class Start extends EraserActivityTest {
	@Test
	public void start() throws Exception {
		open(new Intent().putExtra("eraser_path", System.getProperty("image")));
		View w = a.getWindow().getDecorView();
		// getDrawingCache returns the rendered window only after the drawing cache is enabled.
		w.setDrawingCacheEnabled(true);
		File f = new File("target/start.png");
		w.getDrawingCache().compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(f));
		System.out.println(f.getAbsolutePath());
	}
}
