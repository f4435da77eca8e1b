/*
 * Shows a three-button rating prompt backed by the default shared preferences. Rate opens the
 * app's store listing, or its web page when no app handles the market link, shows a toast and sets
 * show_rate_new to false. Never sets that same flag to false without opening anything, and Later
 * only closes the dialog. Each button dismisses the dialog after its work. The buttons are looked
 * up after dialog.show has run.
 */
package xyz.wellelix.ultimateghostdetector.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import xyz.wellelix.ultimateghostdetector.R;

/**
 * Presents a dialog asking the user to rate, rate later or never
 */

public class Dialog_Rate_Never {

	private Context context;
	private Button rate_btn;
	private Button later_btn;
	private Button never_btn;

	public void showDialog(Activity activity, final Dialog dialog) {
		dialog.setContentView(R.layout.dialog_rate_never);

		try {
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
		} catch (NullPointerException e) {
		}
		dialog.show();
		rate_btn = (Button) dialog.findViewById(R.id.rate_btn);
		never_btn = (Button) dialog.findViewById(R.id.never_btn);
		later_btn = (Button) dialog.findViewById(R.id.later_btn);


		// Used both for preferences and for starting activities; because it is not an activity
		// context, the store intents need FLAG_ACTIVITY_NEW_TASK.
		context = activity.getApplicationContext();

		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = sharedPrefs.edit();

		rate_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String appPackageName = "xyz.wellelix.ultimateghostdetector";
				Uri uri = Uri.parse("market://details?id=" + appPackageName);
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					context.startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}

				Toast.makeText(context, context.getString(R.string.rateus6), Toast.LENGTH_LONG).show();
				editor.putBoolean("show_rate_new", false);
				editor.apply();
				dialog.dismiss();
			}

		});

		later_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Later writes nothing, so the stored flags stay as they were and the prompt's
				// flag is not turned off.
				dialog.dismiss();
			}

		});

		never_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Takes its own editor instead of the shared one; both write to the same default
				// preferences.
				SharedPreferences.Editor sharedPrefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
				sharedPrefEdit.putBoolean("show_rate_new", false);
				sharedPrefEdit.apply();
				dialog.dismiss();
			}
		});
	}

}
