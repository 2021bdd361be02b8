/*
 * Loads the image named by the "eraser_path" extra into an EraserView, lets the user erase it in
 * auto (threshold), manual (brush) or zoom mode, and returns the saved result path. onCreate binds
 * the views and calls getIntentData, which loads the bitmap asynchronously; one click listener
 * then switches modes, runs undo/redo/reset and handles OK. eraserSizeValue is shared state: the
 * size seek bar writes it, and the auto and manual clicks push it into the view. On save or back,
 * when online, finishing waits for the ad's dismissal callback; otherwise the activity finishes at
 * once.
 */
package com.pelvavex.photosuit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.views.EraserView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pelvavex.photosuit.aj.Constants;
import com.pelvavex.photosuit.aj.LogUtil;
import com.pelvavex.photosuit.aj.Utils;

import java.io.File;

public class EraserActivity extends LocalBaseActivity {

	String image_path;
	Bitmap bitmap;
	Context context;
	LinearLayout prop;
	EraserView eraserView;
	SeekBar seekbar_cursor_offset, seekbar_eraser_size;
	private AlertDialog materialDialog;
	private String TAG = getClass().getSimpleName();
	int px;
	TextView text_eraser_size;
	Intent intent;
	private String file_path;
	private File fileUri;
	private LinearLayout ll_auto, ll_manual, ll_zoom;
	/**
	 * Starts at 50 and is kept at least 15 by the size seek bar, which stores its progress plus 15
	 * here.
	 */
	private int eraserSizeValue = 50;
	/**
	 * Starts at 450; the cursor seek bar listener replaces it with a signed offset from the bar's
	 * midpoint.
	 */
	private int cursorValue = 450;
	ImageView img_auto, img_manual, img_zoom, btn_ok, img_undo, img_reset,
			img_redo;
	View indicator_auto, indicator_manual, indicator_zoom;

	/**
	 * Finishes the activity when there are no extras, no "eraser_path" key or a null path, so
	 * nothing below runs without an image.
	 */
	public void getIntentData() {
		Intent intent = getIntent();
		if (intent.getExtras() != null && intent.getExtras().containsKey("eraser_path")) {
			image_path = intent.getExtras().getString("eraser_path");
			if (image_path != null) {
				// The image loader picks its source by URI scheme, so a bare file path gets the
				// file scheme added first.
				if (!image_path.startsWith("file://")) {
					image_path = "file://" + image_path;
				}

				LogUtil.log(TAG, "sdcardPath:- " + image_path);
				// Both caches are cleared before loading, so a file edited earlier at the same
				// path is read again rather than taken from cache.
				imageLoader.clearMemoryCache();
				imageLoader.clearDiskCache();
				imageLoader.loadImage(image_path, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						setProgress(true);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						setProgress(false);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// The view's max width and height are set to its own measured size before
						// the bitmap is assigned, which keeps the image within the view's laid-out
						// area.
						bitmap = loadedImage;
						LogUtil.log(TAG, "eraser width: "
								+ eraserView.getMeasuredWidth() + " Height: "
								+ eraserView.getMeasuredHeight());
						eraserView.setMaxHeight(eraserView.getMeasuredHeight());
						eraserView.setMaxWidth(eraserView.getMeasuredWidth());
						eraserView.setImageBitmap(loadedImage);
						setProgress(false);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						setProgress(false);
					}
				});
			} else {
				finish();
			}
		} else {
			finish();
		}
	}

	@SuppressLint("WrongViewCast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_eraser);
		paths.clear();
		undonePaths.clear();
		initImageLoader();
		eraserView = (EraserView) findViewById(R.id.eraserviewLayout);

		/**
		 * Getting selected Image Path
		 */
		getIntentData();
		btn_ok = (ImageView) findViewById(R.id.btn_ok);
		// Converts 320 dp to pixels: at densityDpi 480 this is 320 * (480 / 160) = 960.
		px = (int) (320 * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));

		img_auto = (ImageView) findViewById(R.id.btn_auto);
		img_manual = (ImageView) findViewById(R.id.btn_manual);
		img_zoom = (ImageView) findViewById(R.id.btn_zoom);
		indicator_auto = findViewById(R.id.indicator_auto);
		indicator_manual = findViewById(R.id.indicator_manual);
		indicator_zoom = findViewById(R.id.indicator_zoom);

		prop = (LinearLayout) findViewById(R.id.prop);
		ll_auto = (LinearLayout) findViewById(R.id.ll_auto);
		ll_manual = (LinearLayout) findViewById(R.id.ll_manual);
		ll_zoom = (LinearLayout) findViewById(R.id.ll_zoom);

		img_undo = (ImageView) findViewById(R.id.img_undo);
		img_redo = (ImageView) findViewById(R.id.img_redo);
		img_reset = (ImageView) findViewById(R.id.img_reset);
		text_eraser_size = (TextView) findViewById(R.id.text_eraser_size);
		ll_auto.setOnClickListener(mOnClickListener);
		ll_manual.setOnClickListener(mOnClickListener);
		ll_zoom.setOnClickListener(mOnClickListener);
		btn_ok.setOnClickListener(mOnClickListener);
		img_undo.setOnClickListener(mOnClickListener);
		img_redo.setOnClickListener(mOnClickListener);
		img_reset.setOnClickListener(mOnClickListener);

		// MULTIPLY tints the four icons dark grey while keeping their transparent pixels
		// transparent.
		int color = Color.parseColor("#424242");
		btn_ok.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		img_undo.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		img_redo.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		img_reset.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

		seekbar_cursor_offset = (SeekBar) findViewById(R.id.seekbar_cursor_offset);
		// Set before the listener is attached, so this initial value does not reach the view
		// through onProgressChanged.
		seekbar_cursor_offset.setProgress(450);
		seekbar_cursor_offset
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {

						// the middle of the bar means no cursor offset
						int value = seekBar.getProgress();
						// Worked example, if the bar's max were 900: progress 450 gives 0, 600
						// gives 150 and 300 gives -150.
						if (value == seekBar.getMax() / 2) {
							cursorValue = 0;
						} else {
							cursorValue = value
									- (seekBar.getMax() / 2);
						}
						eraserView.setOffsetDistanceSize(cursorValue);
						eraserView.invalidate();

					}
				});

		seekbar_eraser_size = (SeekBar) findViewById(R.id.seekbar_eraser_size);
		seekbar_eraser_size
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Adding 15 keeps the size from reaching zero: progress 0 gives 15 and
						// progress 50 gives 65.
						eraserSizeValue = progress + 15;

						// The value goes to the brush or to the threshold depending on which of
						// isManual_Erase() and isAuto_Erase() is true. If neither is, it is
						// only stored, and the next auto or manual click applies it.
						if (eraserView.isManual_Erase()) {
							eraserView.setBrushSize(eraserSizeValue);
						} else if (eraserView.isAuto_Erase()) {
							eraserView
									.sethresoldSize(eraserSizeValue);
						}
						eraserView.invalidate();
					}
				});
		// The ad layout is only loaded when a connection is available.
		if (Utils.isOnline(getActivity())) {
        	startLoadAdd(R.id.adLayout);
		}
	}

	View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The ad hooks run on every click, even one that the permission check then stops.
			processAd();
			rotateAd();
			boolean stopFurther = false;
			// Without read/write permission the dialog is opened and the click is dropped, so the
			// user has to click again after granting.
			if (!canReadWritePermission()) {
				openReadWritePermissionDialog(Constants.READ_WRITE_REQUEST);
				stopFurther = true;
			}
			if (stopFurther) {
				return;
			}

			// Saves synchronously on the UI thread: prepareSave runs first, then the drawing cache
			// is captured and written under a name built from the current imageArray size.
			if (v == btn_ok) {
				setProgress(true);
				String stiker_path = null;
				eraserView.prepareSave();
				eraserView.setDrawingCacheEnabled(true);
				bitmap = eraserView.getDrawingCache();
				if (bitmap != null) {
					stiker_path = Utils.saveImage(
							getActivity(), bitmap,String.valueOf(imageArray.size()));
				}
				// The drawing cache is turned off again after saving, whether or not a bitmap was
				// captured.
				eraserView.setDrawingCacheEnabled(false);
				LogUtil.log(TAG, "stiker_path: " + stiker_path);
				// When saving fails, only the progress indicator is hidden and the activity stays
				// open.
				if (stiker_path != null) {
					addImageArray(stiker_path);
					Intent intent = new Intent();
					intent.putExtra("eraser_path", stiker_path);
					
					 // When online, setting the result and finishing are deferred to
					 // onAdsDismissed, so the caller only gets the path after the ad closes.
					 if(Utils.isOnline(getActivity())){
	        				processDirectAd(getActivity(),new OnAdsListner() {

	  						@Override
	  						public void onAdsDismissed() {
	  							setResult(RESULT_OK, intent);
	  							setProgress(false);
	  							getActivity().finish();
	  						}
	  					});
	        			}else{
	        				setResult(RESULT_OK, intent);
	        				setProgress(false);
							getActivity().finish();
	        			}
				} else {
					setProgress(false);
				}
			} else if (v == ll_auto) {
				// Applies the stored size as the threshold, so a value chosen in another mode
				// carries over to auto mode.
				resetIndicator();
				eraserView.sethresoldSize(eraserSizeValue);
				indicator_auto.setVisibility(View.VISIBLE);
				text_eraser_size.setText(R.string.threshold);
				prop.setVisibility(View.VISIBLE);
				eraserView.setAuto_Erase(true);
				eraserView.setFlag_zoom(false);
				eraserView.setManual_Erase(false);
			} else if (v == ll_manual) {
				resetIndicator();
				// Applies the stored size as the brush size, the same way the auto branch applies
				// it as the threshold.
				eraserView.setBrushSize(eraserSizeValue);
				indicator_manual.setVisibility(View.VISIBLE);
				text_eraser_size.setText(R.string.eraser_size);

				prop.setVisibility(View.VISIBLE);
				eraserView.setAuto_Erase(false);
				eraserView.setFlag_zoom(false);
				eraserView.setManual_Erase(true);
			} else if (v == ll_zoom) {
				resetIndicator();
				indicator_zoom.setVisibility(View.VISIBLE);

				// Zoom mode hides the size panel, clears both erase flags and sets the zoom flag.
				prop.setVisibility(View.GONE);
				eraserView.setAuto_Erase(false);
				eraserView.setFlag_zoom(true);
				eraserView.setManual_Erase(false);
			} else if (v == img_undo) {
				// Undo, reset and redo are handled entirely by the view.
				eraserView.undo();
			} else if (v == img_reset) {
				eraserView.reset();
			} else if (v == img_redo) {
				eraserView.redo();
			}
		}
	};

	/**
	 * Drops the bitmap reference, hides progress and clears the ad; any exception is logged so
	 * that super.onDestroy still runs.
	 */
	@Override
	public void onDestroy() {
		try {
			if (bitmap != null) {
				bitmap = null;
			}
			Log.e(TAG, "On Destroy");
			setProgress(false);
			clearAdView(true);
		} catch (Exception e) {
			LogUtil.log(e);
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Log.e(TAG, "On Pause");
		super.onPause();
	}

	/**
	 * Dismisses the dialog only when it is showing, then cancels it and clears the field so a
	 * second call does nothing.
	 */
	private void dismissAlertDialog() {
		try {
			if (materialDialog != null) {
				if (materialDialog.isShowing()) {
					materialDialog.dismiss();
				}
				materialDialog.cancel();
				materialDialog = null;
			}
		} catch (Exception e) {
			LogUtil.log(e);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void resetIndicator() {
		indicator_auto.setVisibility(View.INVISIBLE);
		indicator_manual.setVisibility(View.INVISIBLE);
		indicator_zoom.setVisibility(View.INVISIBLE);
	}

	/**
	 * Returns null for a null source. Otherwise it draws the source's alpha mask in the bg_glow
	 * colour with a normal blur of radius 5 onto a new ARGB_8888 bitmap of the same size, then
	 * combines it with the source through overlay.
	 */
	private Bitmap createDropShadow(Bitmap src1) {

		if (src1 == null) {
			return null;
		}

		// Prepare shadow color
		int Shadowcolor = getActivity().getResources().getColor(
				R.color.bg_glow);

		// Prepare the paint
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		// Create a bitmap for drawing the shadow
		Bitmap dest = Bitmap.createBitmap(src1.getWidth(), src1.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dest);

		Bitmap bitmap = src1.extractAlpha();
		paint.setColor(Shadowcolor);
		paint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));
		canvas.drawBitmap(bitmap, 0, 0, paint);

		return overlay(src1, dest);
	}

	/**
	 * Draws bmp2 first, then draws bmp1 with SRC_IN, which keeps bmp1's colours only where bmp2
	 * left alpha and scales them by that alpha. The result has bmp1's size and config, and bmp2's
	 * own colours do not show in it.
	 */
	public Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {

		Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(),
				bmp1.getHeight(), bmp1.getConfig());

		Canvas canvas = new Canvas(bmOverlay);
		Paint paint = new Paint();
		canvas.drawBitmap(bmp2, 0, 0, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bmp1, 0, 0, paint);
		return bmOverlay;
	}

	@Override
	public void onBackPressed() {
		// Back follows the same ad routing as the save path: when online, finishing waits for the
		// ad to be dismissed.
		processAd();
        rotateAd();
        if(Utils.isOnline(getActivity())){
			processDirectAd(getActivity(),new OnAdsListner() {

				@Override
				public void onAdsDismissed() {
					getActivity().finish();
				}
			});
		}else{
			getActivity().finish();
		}
	}

	/**
	 * Saves the given view's drawing cache in the background. onPreExecute shows progress,
	 * doInBackground writes the file and returns its path (null on failure or exception), and
	 * onPostExecute hides progress and returns the path as the activity result.
	 */
	private class SaveImageFromImageViewTask extends
			AsyncTask<EraserView, Void, String> {
		String result = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setProgress(true);
		}

		@Override
		protected String doInBackground(EraserView... surfaceView) {
			try {
				eraserView.setDrawingCacheEnabled(true);
				bitmap = surfaceView[0].getDrawingCache();
				if (bitmap != null) {
					result = Utils.saveImage(getActivity(),
							bitmap, String.valueOf(imageArray.size()));
				}
				eraserView.setDrawingCacheEnabled(false);
			} catch (Exception e) {
				LogUtil.log(getActivity(), "SaveFilesTask", e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String stiker_path) {
			super.onPostExecute(stiker_path);
			setProgress(false);
			LogUtil.log(TAG, "stiker_path: " + stiker_path);
			// A null path leaves the activity open with no result set.
			if (stiker_path == null) {
				return;
			}
			addImageArray(stiker_path);
			Intent intent = new Intent();
			intent.putExtra("eraser_path", stiker_path);
			
			// Like the OK path, the result and finish wait for the ad's dismissal when online.
			if(Utils.isOnline(getActivity())){
				processDirectAd(getActivity(),new OnAdsListner() {
					
					@Override
					public void onAdsDismissed() {
						setResult(RESULT_OK, intent);
						getActivity().finish();
					}
				});
			}else{
				setResult(RESULT_OK, intent);
				getActivity().finish();
			}
		}
	}

}
