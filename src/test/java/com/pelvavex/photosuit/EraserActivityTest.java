/*
 * Robolectric tests that drive EraserActivity through its buttons, seek bars and touch events on a
 * generated 100×100 picture. They check modes, permission handling, erasing, undo and redo, the ad
 * flow and saving. Helpers translate bitmap coordinates to view coordinates through the image
 * matrix. Storage permissions are granted before each test and the saved-path list is cleared.
 */
package com.pelvavex.photosuit;

import static android.Manifest.permission.*;
import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.android.views.EraserView;
import com.pelvavex.photosuit.aj.Constants;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import java.io.*;

@RunWith(RobolectricTestRunner.class)
public class EraserActivityTest {
	// The picture: red, a near-red patch at the top left, one that differs in blue at the bottom, and a wall that differs in green
	static final int RED = Color.rgb(200, 0, 0), PATCH = Color.rgb(200, 0, 200), WALL = Color.rgb(200, 200, 0);
	EraserActivity a;
	EraserView v;

	@Before
	public void setUp() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
		LocalBaseActivity.imageArray.clear();
	}

	/**
	 * Columns 60–63 form the wall. Pixels with x<30, y<30 are near-red (230,20,0). Pixels with x
	 * 30–59, y≥70 are the patch; everything else is red. The picture is written to a temporary
	 * PNG.
	 */
	static String picture() throws Exception {
		int[] px = new int[100 * 100];
		for (int i = 0; i < px.length; i++) {
			int x = i % 100, y = i / 100;
			px[i] = x >= 60 && x < 64 ? WALL : x < 30 && y < 30 ? Color.rgb(230, 20, 0) : x >= 30 && x < 60 && y >= 70 ? PATCH : RED;
		}
		File f = File.createTempFile("pic", ".png");
		Bitmap.createBitmap(px, 100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(f));
		return f.getPath();
	}

	/**
	 * After setup, waits up to about 5 seconds, running the main looper, until the loading dialog
	 * is gone, so the picture is shown before the test goes on.
	 */
	void open(Intent in) throws Exception {
		a = Robolectric.buildActivity(EraserActivity.class, in).setup().get();
		v = a.findViewById(R.id.eraserviewLayout);
		for (int k = 0; k < 500 && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(); k++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	void open() throws Exception {
		open(new Intent().putExtra("eraser_path", picture()));
	}

	static void offline() {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	static void closeAd() {
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void click(int id) {
		a.findViewById(id).performClick();
	}

	int pixel(int x, int y) {
		return ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(x, y);
	}

	/**
	 * Maps a bitmap point to view coordinates through the image matrix, then shifts it by dx, dy
	 * view pixels. The shift stands in for the cursor offset or an earlier pan.
	 */
	float[] at(float x, float y, float dx, float dy) {
		float[] p = {x, y};
		v.getImageMatrix().mapPoints(p);
		return new float[] {p[0] + dx, p[1] + dy};
	}

	void touch(int action, float[] p) {
		v.dispatchTouchEvent(obtain(0, 0, action, p[0], p[1], 0));
	}

	void drag(float[] from, float[] to) {
		touch(ACTION_DOWN, from);
		touch(ACTION_MOVE, to);
		touch(ACTION_UP, to);
	}

	@Test
	public void opensThePictureOrCloses() throws Exception {
		open(new Intent().putExtra("eraser_path", "file://" + picture()));
		assertEquals(PATCH, pixel(40, 80));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		open(new Intent().putExtra("eraser_path", "/no/such.png"));
		assertFalse(a.isFinishing() || ShadowDialog.getLatestDialog().isShowing());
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
		assertEquals(label == 0 ? "" : a.getString(label), ((TextView) a.findViewById(R.id.text_eraser_size)).getText().toString());
	}

	@Test
	public void modesMoveTheIndicatorAndPanel() throws Exception {
		open();
		click(R.id.ll_zoom);
		shows(R.id.indicator_zoom, 0);
		click(R.id.ll_manual);
		shows(R.id.indicator_manual, R.string.eraser_size);
		click(R.id.ll_auto);
		shows(R.id.indicator_auto, R.string.threshold);
	}

	@Test
	public void withoutPermissionsButtonsOnlyAsk() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
		open();
		click(R.id.ll_auto);
		assertEquals(Constants.READ_WRITE_REQUEST, shadowOf(a).getLastRequestedPermission().requestCode);
		assertEquals(View.GONE, a.findViewById(R.id.prop).getVisibility());
		click(R.id.btn_ok);
		assertFalse(a.isFinishing());
	}

	@Test
	public void savesTheWholeErasedPictureAfterTheAd() throws Exception {
		open();
		assertEquals("Ad", ((TextView) ((ViewGroup) a.findViewById(R.id.adLayout)).getChildAt(0)).getText());
		click(R.id.ll_zoom);
		// In zoom mode a one-finger drag pans by 100 view pixels down. Every later point therefore
		// adds 100 to y to hit the same picture pixel.
		drag(at(10, 10, 0, 0), at(10, 10, 0, 100));
		click(R.id.ll_auto);
		drag(at(45, 45, 0, 100), at(45, 45, 0, 100));
		click(R.id.ll_manual);
		touch(ACTION_DOWN, at(45, 45, 0, 100));
		// The ring point is 25 view pixels right of the held touch, on the red cursor circle of
		// the default 50 brush. The saved file must show the patch there, so the circle is not
		// saved with the picture.
		float[] erased = at(45, 45, 0, 0), ring = at(45, 45, 25, 100);
		click(R.id.btn_ok);
		assertFalse(a.isFinishing());
		closeAd();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		String path = shadowOf(a).getResultIntent().getStringExtra("eraser_path");
		assertTrue(path.endsWith("/0.png") && path.equals(LocalBaseActivity.imageArray.get(0)));
		Bitmap saved = BitmapFactory.decodeStream(new FileInputStream(path));
		assertEquals(0, saved.getPixel((int) erased[0], (int) erased[1]));
		assertEquals(PATCH, saved.getPixel((int) ring[0], (int) ring[1]));

		open();
		offline();
		click(R.id.btn_ok);
		// Offline, saving skips the ad, and the next save is named 1.png.
		assertTrue(shadowOf(a).getResultIntent().getStringExtra("eraser_path").endsWith("/1.png"));
		open();
		// A folder named 2.png makes the next write fail, and the activity must then stay open
		// with no dialog left showing.
		new File(a.getExternalFilesDir("eraser"), "2.png").mkdir();
		click(R.id.btn_ok);
		assertFalse(a.isFinishing() || ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void backWaitsForTheAdOnlyOnline() throws Exception {
		open();
		a.onBackPressed();
		assertFalse(a.isFinishing());
		closeAd();
		assertTrue(a.isFinishing());
		offline();
		open();
		// Offline, no banner is added, and back finishes at once instead of waiting for an ad.
		assertEquals(0, ((ViewGroup) a.findViewById(R.id.adLayout)).getChildCount());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void overlayKeepsTheFirstWhereTheSecondHasAlpha() {
		// The result keeps the first picture's colour where the second is opaque, and becomes
		// fully transparent where the second has alpha 0.
		Bitmap out = new EraserActivity().overlay(Bitmap.createBitmap(new int[] {RED, RED}, 2, 1, Bitmap.Config.ARGB_8888),
				Bitmap.createBitmap(new int[] {Color.BLUE, 0}, 2, 1, Bitmap.Config.ARGB_8888));
		assertEquals(RED, out.getPixel(0, 0));
		assertEquals(0, out.getPixel(1, 0));
	}

	@Test
	public void manualEraseFollowsTheOffsetFingerWithTheBrushSize() throws Exception {
		open();
		((SeekBar) a.findViewById(R.id.seekbar_cursor_offset)).setProgress(540);
		click(R.id.ll_manual);
		((SeekBar) a.findViewById(R.id.seekbar_eraser_size)).setProgress(85);
		// The drag runs 90 view pixels below row 20. The expected pixels show the offset lifts the
		// erase back to that row, with a stroke reaching row 33 but not row 45.
		drag(at(70, 20, 0, 90), at(90, 20, 0, 90));
		// OR-ing the two pixels gives 0 only if both are fully transparent.
		assertEquals(0, pixel(80, 20) | pixel(80, 33));
		assertEquals(RED, pixel(80, 45));
	}

	@Test
	public void autoEraseClearsConnectedPixelsWithinThreshold() throws Exception {
		open();
		click(R.id.ll_auto);
		drag(at(45, 45, 0, 0), at(45, 45, 0, 0));
		// The fill spreads from the red centre into the near-red corner. It stops at the patch,
		// whose blue differs by 200, and at the wall, whose green differs by 200. The red right of
		// the wall is unreachable, so it stays.
		assertEquals(0, pixel(45, 45) | pixel(10, 10));
		assertEquals(PATCH, pixel(40, 80));
		assertEquals(WALL, pixel(62, 50));
		assertEquals(RED, pixel(80, 50));
	}

	@Test
	public void undoRedoAndReset() throws Exception {
		open();
		click(R.id.ll_auto);
		drag(at(45, 45, 0, 0), at(45, 45, 0, 0));
		click(R.id.ll_manual);
		drag(at(80, 50, 0, 0), at(80, 50, 0, 0));
		click(R.id.img_undo);
		assertEquals(RED, pixel(80, 50));
		assertEquals(0, pixel(45, 45));
		click(R.id.img_redo);
		assertEquals(0, pixel(80, 50));
		click(R.id.img_undo);
		// A new stroke after an undo must empty the redo list.
		drag(at(80, 20, 0, 0), at(80, 20, 0, 0));
		assertTrue(LocalBaseActivity.undonePaths.isEmpty());
		click(R.id.img_reset);
		assertEquals(RED, pixel(45, 45));
		assertTrue(LocalBaseActivity.paths.isEmpty());
	}
}
