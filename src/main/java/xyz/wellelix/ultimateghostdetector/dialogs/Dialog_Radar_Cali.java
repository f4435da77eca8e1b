/*
 * Shows the radar calibration dialog: it sets the layout, applies the custom background when a
 * window exists and displays it, with no listeners wired here.
 */
package xyz.wellelix.ultimateghostdetector.dialogs;

import android.app.Activity;
import android.app.Dialog;

import xyz.wellelix.ultimateghostdetector.R;

/**
 * Presents the radar calibration dialog
 */
public class Dialog_Radar_Cali {

	public void showDialog(Activity activity, Dialog dialog) {
		dialog.setContentView(R.layout.dialog_radar_calibration);
		try {
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
		} catch (NullPointerException e) {
		}

		dialog.show();
	}

}
