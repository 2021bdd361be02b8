/*
 * An image view for erasing a picture. setImageBitmap keeps the given bitmap as the original and
 * draws on a mutable copy. Touches either clear pixels or pan and pinch-zoom the view, depending
 * on the flags set by the caller. Each finished stroke or fill pushes a snapshot onto
 * LocalBaseActivity.paths; undo, redo and reset move snapshots between that list and undonePaths.
 * Both lists are static, so every EraserView shares them with the activity.
 */
package com.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.pelvavex.photosuit.LocalBaseActivity;

import java.util.ArrayList;

public class EraserView extends ImageView {
	/**
	 * zoom is applied on top of the image matrix when drawing and mapping touches. saved holds
	 * zoom as it was when the current gesture began, so each move rebuilds zoom from it rather
	 * than stacking changes.
	 */
	private final Matrix zoom = new Matrix(), saved = new Matrix();
	private final Paint clear = new Paint(), cursor = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap original, bmp;
	private Canvas canvas;
	private boolean manual, auto, flagZoom, down;
	private int brushSize = 50, offset, threshold;
	private float startX, startY, startDist, cursorX, cursorY;
	private float[] last;

	public EraserView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// CLEAR mode makes anything drawn with this paint set the pixels to transparent, so
		// strokes erase instead of painting.
		clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		clear.setStyle(Paint.Style.STROKE);
		clear.setStrokeCap(Paint.Cap.ROUND);
		clear.setStrokeJoin(Paint.Join.ROUND);
		cursor.setStyle(Paint.Style.STROKE);
		cursor.setStrokeWidth(3);
		cursor.setColor(Color.RED);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		original = bm;
		show(bm);
	}

	private void show(Bitmap picture) {
		if (picture != null) {
			// show always draws on a fresh ARGB_8888 copy, so neither the original nor a stored
			// snapshot is ever painted on.
			bmp = picture.copy(Bitmap.Config.ARGB_8888, true);
			canvas = new Canvas(bmp);
			super.setImageBitmap(bmp);
		}
	}

	public void setManual_Erase(boolean manual) {
		this.manual = manual;
	}

	public void setAuto_Erase(boolean auto) {
		this.auto = auto;
	}

	public void setFlag_zoom(boolean flagZoom) {
		this.flagZoom = flagZoom;
	}

	public boolean isManual_Erase() {
		return manual;
	}

	public boolean isAuto_Erase() {
		return auto;
	}

	public void setBrushSize(int brushSize) {
		this.brushSize = brushSize;
	}

	public void setOffsetDistanceSize(int offset) {
		this.offset = offset;
	}

	public void sethresoldSize(int threshold) {
		this.threshold = threshold;
	}

	/**
	 * Maps a view point to bitmap coordinates by inverting image matrix × zoom. As a side effect
	 * it sets the eraser's stroke width to brushSize divided by the current scale, so the brush is
	 * always brushSize view pixels wide. For example, at 2× display a 50 brush becomes 25 bitmap
	 * pixels. Strokes must be drawn after this call.
	 */
	private float[] toBitmap(float x, float y) {
		Matrix m = new Matrix(getImageMatrix()), inverse = new Matrix();
		m.postConcat(zoom);
		m.invert(inverse);
		float[] p = {x, y};
		inverse.mapPoints(p);
		clear.setStrokeWidth(brushSize / m.mapRadius(1));
		return p;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int action = e.getActionMasked();
		if (!flagZoom) {
			if (bmp == null || !(manual || auto)) {
				return true;
			}
			cursorX = e.getX();
			// The erase point sits offset view pixels above the finger, so the finger does not
			// hide it.
			cursorY = e.getY() - offset;
			float[] p = toBitmap(cursorX, cursorY);
			if (action == MotionEvent.ACTION_DOWN) {
				down = true;
				// If both modes are set, auto wins on touch-down; moves still draw only when
				// manual is set.
				if (auto) {
					fill((int) p[0], (int) p[1]);
				} else {
					canvas.drawPoint(p[0], p[1], clear);
				}
			} else if (action == MotionEvent.ACTION_MOVE && manual && down) {
				canvas.drawLine(last[0], last[1], p[0], p[1], clear);
			} else if (action == MotionEvent.ACTION_UP && down) {
				down = false;
				// Each lift stores an immutable snapshot, even when a fill hit nothing. A new edit
				// clears the redo history.
				LocalBaseActivity.paths.add(bmp.copy(Bitmap.Config.ARGB_8888, false));
				LocalBaseActivity.undonePaths.clear();
			}
			// last must be updated after every event, because each ACTION_MOVE draws a segment
			// from the previous point.
			last = p;
		} else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
			saved.set(zoom);
			// The midpoint and distance use the first and last pointers. With one finger the
			// distance is 0, which makes later moves pan instead of scale.
			int n = e.getPointerCount() - 1;
			startX = (e.getX(0) + e.getX(n)) / 2;
			startY = (e.getY(0) + e.getY(n)) / 2;
			startDist = distance(e);
		} else if (action == MotionEvent.ACTION_POINTER_UP) {
			// After a finger lifts, moves are ignored until the next down, so the scale does not
			// jump to a one-finger distance.
			startDist = -1;
		} else if (action == MotionEvent.ACTION_MOVE && startDist >= 0) {
			zoom.set(saved);
			if (startDist > 0) {
				float scale = distance(e) / startDist;
				zoom.postScale(scale, scale, startX, startY);
			} else {
				zoom.postTranslate(e.getX() - startX, e.getY() - startY);
			}
		}
		invalidate();
		return true;
	}

	private static float distance(MotionEvent e) {
		int n = e.getPointerCount() - 1;
		return (float) Math.hypot(e.getX(0) - e.getX(n), e.getY(0) - e.getY(n));
	}

	/**
	 * Clears, in place, the region of pixels connected to (x, y) through up/down/left/right steps
	 * whose red, green and blue each differ from the seed by at most threshold; alpha is ignored.
	 * A point outside the bitmap changes nothing. An explicit stack is used, and seen lets each
	 * index be pushed at most once, so w*h slots never overflow.
	 */
	private void fill(int x, int y) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		if (x < 0 || y < 0 || x >= w || y >= h) {
			return;
		}
		int[] px = new int[w * h], stack = new int[w * h];
		boolean[] seen = new boolean[w * h];
		bmp.getPixels(px, 0, w, 0, 0, w, h);
		int seed = px[y * w + x], n = 0;
		stack[n++] = y * w + x;
		seen[y * w + x] = true;
		while (n > 0) {
			int i = stack[--n], c = px[i];
			// With threshold 30 and seed (200,0,0), a pixel (230,20,0) is cleared and (200,0,200)
			// is kept. A kept pixel is not expanded, so it acts as a wall.
			if (Math.abs(Color.red(c) - Color.red(seed)) > threshold
					|| Math.abs(Color.green(c) - Color.green(seed)) > threshold
					|| Math.abs(Color.blue(c) - Color.blue(seed)) > threshold) {
				continue;
			}
			px[i] = Color.TRANSPARENT;
			// Left and right neighbours are dropped at the row edges so a fill cannot wrap to the
			// next row. Above and below are dropped by the range check.
			for (int j : new int[] {i % w > 0 ? i - 1 : -1, i % w < w - 1 ? i + 1 : -1, i - w, i + w}) {
				if (j >= 0 && j < px.length && !seen[j]) {
					seen[j] = true;
					stack[n++] = j;
				}
			}
		}
		bmp.setPixels(px, 0, w, 0, 0, w, h);
	}

	@Override
	protected void onDraw(Canvas c) {
		c.save();
		c.concat(zoom);
		// Only the image is zoomed. The cursor circle below is drawn in view coordinates after
		// restore, at the offset point, with diameter brushSize, matching the stroke width set by
		// toBitmap.
		super.onDraw(c);
		c.restore();
		if (down && manual) {
			c.drawCircle(cursorX, cursorY, brushSize / 2f, cursor);
		}
	}

	public void undo() {
		ArrayList<Bitmap> paths = LocalBaseActivity.paths;
		if (!paths.isEmpty()) {
			// The newest snapshot moves to the redo list, and the one before it is shown, or the
			// original when none remain.
			LocalBaseActivity.undonePaths.add(paths.remove(paths.size() - 1));
			show(paths.isEmpty() ? original : paths.get(paths.size() - 1));
		}
	}

	public void redo() {
		ArrayList<Bitmap> undone = LocalBaseActivity.undonePaths;
		if (!undone.isEmpty()) {
			// The redone snapshot goes back onto paths and is shown as a copy.
			LocalBaseActivity.paths.add(undone.get(undone.size() - 1));
			show(undone.remove(undone.size() - 1));
		}
	}

	public void reset() {
		LocalBaseActivity.paths.clear();
		LocalBaseActivity.undonePaths.clear();
		show(original);
	}

	public void prepareSave() {
		// Clears the zoom and hides the cursor, so the next draw shows the plain, unzoomed
		// picture.
		zoom.reset();
		down = false;
	}
}
