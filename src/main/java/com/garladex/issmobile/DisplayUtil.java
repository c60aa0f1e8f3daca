package com.garladex.issmobile;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.ViewGroup.LayoutParams;

/**
 * Screen-size helpers for the live view.
 */
public class DisplayUtil {

	/**
	 * Writes an exact size for the video layout into lp (VideoLayout only measures in EXACTLY
	 * mode). Landscape takes the whole display. Portrait takes the display width, and the height
	 * is chosen so the grid band (7/9 of it, below a 1/9 header) holds 4:3 cells; with a width of
	 * 1080 that is 810 for the band and 1041 in all. Every split (1, 4, 6, 9, 16, or 0 from the
	 * landscape cycle) divides the same area, so screenCount leaves the size unchanged.
	 */
	public static void resizeVideoLayout(LayoutParams lp, Activity activity, int screenCount) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			lp.width = dm.widthPixels;
			lp.height = dm.heightPixels;
		} else {
			lp.width = dm.widthPixels;
			lp.height = dm.widthPixels * 3 / 4 * 9 / 7;
		}
	}

	/**
	 * dp to pixels: 20 dp is 60 px at density 3.
	 */
	public static float dpToPx(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * The add mark of an empty cell is offered in portrait only; MainActivity refreshes the marks
	 * on every rotation (VideoLayout.updateAddMarks).
	 */
	public static boolean isAddAllowed(Context context) {
		return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}
}
