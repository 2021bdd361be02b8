package com.pelvavex.photosuit;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.views.EraserView;
import com.pelvavex.photosuit.aj.c;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EraserActivityTest {
	static final int RED = Color.rgb(200, 0, 0), GREEN = Color.rgb(0, 200, 0);
	EraserActivity a;
	EraserView v;

	@Before
	public void setUp() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
		LocalBaseActivity.imageArray.clear();
	}

	/** Red, with a near-red patch at the top left, a green one at the bottom and a blue wall at x 60 to 63. */
	static String picture() throws Exception {
		int[] px = new int[100 * 100];
		for (int i = 0; i < px.length; i++) {
			int x = i % 100, y = i / 100;
			px[i] = x >= 60 && x < 64 ? Color.BLUE : x < 30 && y < 30 ? Color.rgb(230, 20, 0)
					: x >= 30 && x < 60 && y >= 70 ? GREEN : RED;
		}
		File f = File.createTempFile("pic", ".png");
		Bitmap.createBitmap(px, 100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(f));
		return f.getPath();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void open(Intent in) throws Exception {
		a = Robolectric.buildActivity(EraserActivity.class, in).setup().get();
		v = a.findViewById(R.id.eraserviewLayout);
		for (int k = 0; k < 500 && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(); k++) {
			Thread.sleep(10);
			idle();
		}
	}

	void open() throws Exception {
		open(new Intent().putExtra("eraser_path", picture()));
	}

	static void offline() {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	void click(int id) {
		a.findViewById(id).performClick();
	}

	int pixel(int x, int y) {
		return ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(x, y);
	}

	/** Where the picture's point shows on screen at its fitted size, moved by (dx, dy). */
	float[] at(float x, float y, float dx, float dy) {
		float[] p = {x, y};
		v.getImageMatrix().mapPoints(p);
		return new float[] {p[0] + dx, p[1] + dy};
	}

	void touch(int action, float[] p) {
		v.dispatchTouchEvent(obtain(0, 0, action, p[0], p[1], 0));
	}

	void tap(float[] p) {
		touch(ACTION_DOWN, p);
		touch(ACTION_UP, p);
	}

	void drag(float[] from, float[] to) {
		touch(ACTION_DOWN, from);
		touch(ACTION_MOVE, to);
		touch(ACTION_UP, to);
	}

	@Test
	public void opensThePictureOrCloses() throws Exception {
		open(new Intent().putExtra("eraser_path", "file://" + picture()));
		assertEquals(GREEN, pixel(40, 80));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(a.isFinishing());
		open(new Intent().putExtra("eraser_path", "/no/such.png"));
		assertFalse(a.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		open(new Intent());
		assertTrue(a.isFinishing());
		open(new Intent().putExtra("eraser_path", (String) null));
		assertTrue(a.isFinishing());
	}

	void shows(int indicator, int label) {
		for (int i : new int[] {R.id.indicator_auto, R.id.indicator_manual, R.id.indicator_zoom}) {
			assertEquals(i == indicator ? View.VISIBLE : View.INVISIBLE, a.findViewById(i).getVisibility());
		}
		assertEquals(label == 0 ? View.GONE : View.VISIBLE, a.findViewById(R.id.prop).getVisibility());
		if (label != 0) {
			assertEquals(a.getString(label), ((TextView) a.findViewById(R.id.text_eraser_size)).getText().toString());
		}
	}

	@Test
	public void modesMoveTheIndicatorAndPanel() throws Exception {
		open();
		click(R.id.ll_auto);
		shows(R.id.indicator_auto, R.string.threshold);
		click(R.id.ll_manual);
		shows(R.id.indicator_manual, R.string.eraser_size);
		click(R.id.ll_zoom);
		shows(R.id.indicator_zoom, 0);
	}

	@Test
	public void withoutPermissionsButtonsOnlyAsk() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
		open();
		click(R.id.ll_auto);
		assertEquals(c.j, shadowOf(a).getLastRequestedPermission().requestCode);
		assertEquals(View.GONE, a.findViewById(R.id.prop).getVisibility());
		click(R.id.btn_ok);
		assertFalse(a.isFinishing());
	}

	@Test
	public void savesTheWholeErasedPictureAfterTheAd() throws Exception {
		open();
		assertEquals("Ad", ((TextView) ((ViewGroup) a.findViewById(R.id.adLayout)).getChildAt(0)).getText());
		click(R.id.ll_zoom);
		drag(at(10, 10, 0, 0), at(10, 10, 0, 100));
		click(R.id.ll_auto);
		tap(at(45, 45, 0, 100));
		click(R.id.ll_manual);
		touch(ACTION_DOWN, at(45, 45, 0, 100));
		float[] ring = at(45, 45, 25, 0), picture = at(40, 80, 0, 0);
		click(R.id.btn_ok);
		assertFalse(a.isFinishing());
		ShadowDialog.getLatestDialog().dismiss();
		idle();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		String path = shadowOf(a).getResultIntent().getStringExtra("eraser_path");
		assertTrue(path.endsWith("0.png"));
		assertEquals(path, LocalBaseActivity.imageArray.get(0));
		Bitmap saved = BitmapFactory.decodeStream(new FileInputStream(path));
		assertEquals(0, Color.alpha(saved.getPixel((int) ring[0], (int) ring[1])));
		assertEquals(GREEN, saved.getPixel((int) picture[0], (int) picture[1]));

		open();
		offline();
		click(R.id.btn_ok);
		assertTrue(a.isFinishing());
		assertTrue(shadowOf(a).getResultIntent().getStringExtra("eraser_path").endsWith("1.png"));
	}

	@Test
	public void backWaitsForTheAdOnlyOnline() throws Exception {
		open();
		a.onBackPressed();
		assertFalse(a.isFinishing());
		ShadowDialog.getLatestDialog().dismiss();
		idle();
		assertTrue(a.isFinishing());
		offline();
		open();
		assertEquals(0, ((ViewGroup) a.findViewById(R.id.adLayout)).getChildCount());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void overlayKeepsTheFirstWhereTheSecondHasAlpha() {
		Bitmap top = Bitmap.createBitmap(new int[] {Color.BLUE, Color.TRANSPARENT}, 2, 1, Bitmap.Config.ARGB_8888);
		Bitmap out = new EraserActivity().overlay(Bitmap.createBitmap(new int[] {RED, RED}, 2, 1, Bitmap.Config.ARGB_8888), top);
		assertEquals(RED, out.getPixel(0, 0));
		assertEquals(0, out.getPixel(1, 0));
	}

	@Test
	public void manualEraseFollowsTheOffsetFingerWithTheBrushSize() throws Exception {
		open();
		((SeekBar) a.findViewById(R.id.seekbar_cursor_offset)).setProgress(540);
		click(R.id.ll_manual);
		((SeekBar) a.findViewById(R.id.seekbar_eraser_size)).setProgress(85);
		drag(at(70, 20, 0, 90), at(90, 20, 0, 90));
		assertEquals(0, pixel(80, 20));
		assertEquals(0, pixel(80, 33));
		assertEquals(RED, pixel(80, 45));
		assertEquals(RED, pixel(50, 20));
	}

	@Test
	public void autoEraseClearsConnectedPixelsWithinThreshold() throws Exception {
		open();
		click(R.id.ll_auto);
		tap(at(45, 45, 0, 0));
		assertEquals(0, pixel(45, 45));
		assertEquals(0, pixel(10, 10));
		assertEquals(GREEN, pixel(40, 80));
		assertEquals(Color.BLUE, pixel(62, 50));
		assertEquals(RED, pixel(80, 50));
	}

	@Test
	public void undoRedoAndReset() throws Exception {
		open();
		click(R.id.ll_auto);
		tap(at(45, 45, 0, 0));
		click(R.id.ll_manual);
		tap(at(80, 50, 0, 0));
		click(R.id.img_undo);
		assertEquals(RED, pixel(80, 50));
		assertEquals(0, pixel(45, 45));
		click(R.id.img_redo);
		assertEquals(0, pixel(80, 50));
		click(R.id.img_undo);
		tap(at(80, 20, 0, 0));
		assertTrue(LocalBaseActivity.undonePaths.isEmpty());
		click(R.id.img_reset);
		assertEquals(RED, pixel(45, 45));
		assertTrue(LocalBaseActivity.paths.isEmpty());
	}
}
