/*
 * Shows a one-time promotion dialog and wires its three views. The accept button works only when
 * the terms checkbox is ticked: it opens an email compose screen, stores show_promo as false and
 * dismisses. Cancel stores the same flag and dismisses, and the terms text opens Promo_Terms over
 * the still-open dialog. The fields are overwritten on every showDialog call.
 */
package xyz.wellelix.ultimateghostdetector.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import xyz.wellelix.ultimateghostdetector.Promo_Terms;
import xyz.wellelix.ultimateghostdetector.R;

public class Dialog_Promo {
	private Button promo_btn;
	private Button cancel_btn;
	private TextView terms;
	private CheckBox terms_check;
	
	private Context context;
	private Activity mActivity;

	public void showDialog(final Activity mActivity, final Dialog dialog) {
		dialog.setContentView(R.layout.dialog_promo);
		
		// getWindow can return null, so the exception is swallowed and the dialog keeps its
		// default background.
		try { 
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
		}
		catch (NullPointerException e) {}
		
		dialog.show();
		
		promo_btn = (Button) dialog.findViewById(R.id.promo_btn);
		cancel_btn = (Button) dialog.findViewById(R.id.cancel_btn);
		terms = (TextView) dialog.findViewById(R.id.terms);
		terms_check = (CheckBox) dialog.findViewById(R.id.terms_check);
		
        // The application context backs both the toasts and the default preferences, while
        // startActivity calls go through the activity.
        context = mActivity.getApplicationContext();
        this.mActivity = mActivity;
		
        // One editor is shared by both button listeners, and apply writes its change
        // asynchronously.
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        
        promo_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (terms_check.isChecked()){
					try {
						String to = "promotions@developer.example";
						String subject = "Promotion for Ultimate EMF Pro";
						String message = "I want to get the Ultimate EMF Pro for free";
		 
						// ACTION_SENDTO with a mailto URI limits the chooser to email apps, and
						// the subject travels both in the URI and as an extra.
						Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to + "?subject=" + subject));
						email.putExtra(Intent.EXTRA_SUBJECT, subject);
						email.putExtra(Intent.EXTRA_TEXT, message);
		 
						mActivity.startActivity(email);
					}
					catch (Exception e) {
						Toast.makeText(context, context.getString(R.string.emf_promo_5), Toast.LENGTH_LONG).show();
						Toast.makeText(context, context.getString(R.string.emf_promo_5), Toast.LENGTH_LONG).show();
						Toast.makeText(context, context.getString(R.string.emf_promo_5), Toast.LENGTH_LONG).show();
					}
					// The flag is cleared whether or not the email screen opened.
					editor.putBoolean("show_promo", false);
					editor.apply();
					dialog.dismiss();
				}
				else {
					// With the box unticked the dialog stays open.
					Toast.makeText(context, mActivity.getString(R.string.emf_promo_6), Toast.LENGTH_SHORT).show();
				}
			}
		});
        
        cancel_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editor.putBoolean("show_promo", false);
				editor.apply();
				dialog.dismiss();
				
			}
		});
        
        terms.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(mActivity, Promo_Terms.class);
				mActivity.startActivity(i);
			}
		});
        
	} 

}
