/*
 * Stand-in for the ad network, which is not rebuilt here: a banner that shows the word "Ad", and a
 * full-screen ad shown as a plain dialog that reports when it is closed.
 */
package ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

public class Ads {
	public static class Banner extends TextView {
		public Banner(Context context) {
			super(context);
		}

		public void load() {
			setText("Ad");
		}
	}

	public static class FullScreen {
		private boolean loaded;

		public void load() {
			loaded = true;
		}

		public boolean isLoaded() {
			return loaded;
		}

		public void show(Activity activity, Runnable onClosed) {
			loaded = false;
			new AlertDialog.Builder(activity).setMessage("Ad").setPositiveButton("Close", null)
					.setOnDismissListener(dialog -> onClosed.run()).show();
		}
	}
}
