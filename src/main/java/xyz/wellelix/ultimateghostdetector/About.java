/*
 * Shows the about screen and wires its four buttons: two open a mail composer with different
 * subject lines, one opens this app's store listing and falls back to the store's web page, and
 * one only shows a message. Each launch failure is caught, so a missing handler app yields a toast
 * or the fallback instead of a crash.
 */
package xyz.wellelix.ultimateghostdetector;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class About extends Activity  {
	/**
	 * Holds the activity itself; the click listeners use it as the context for their toasts.
	 */
	final Context context = this;
	private Button Bug;
	private Button Contact;
	private Button Rate;
	private Button Problem;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        Bug = findViewById(R.id.contact_idea_btn);
        Contact = findViewById(R.id.contact_dev_btn);
        Rate = findViewById(R.id.rate_btn);
        Problem = findViewById(R.id.problem_btn);
        Bug.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		Uri uri = Uri.parse("mailto:contact@mail.example");
        		// ACTION_SENDTO with a mailto URI is matched only by apps that handle that scheme,
        		// so the mail app opens with the subject set from the extra below.
        		Intent intent = new Intent(Intent.ACTION_SENDTO,uri);
        		String subject ="App :Ultimate Ghost Detector Pro-Bug/Idea";
        		intent.putExtra(Intent.EXTRA_SUBJECT,subject);
        		// With no matching app, startActivity throws ActivityNotFoundException, and the
        		// catch turns that into a toast.
        		try {
        			startActivity(intent);
        		} catch (ActivityNotFoundException ex) {
        			Toast.makeText(About.this.context, "No mail app found", Toast.LENGTH_LONG).show();
        		}
        	}
        });
        Contact.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// Same flow as the bug button; only the subject line differs.
        		Uri uri = Uri.parse("mailto:contact@mail.example");
        		Intent intent = new Intent(Intent.ACTION_SENDTO,uri);
        		String subject ="App :Ultimate Ghost Detector Pro";
        		intent.putExtra(Intent.EXTRA_SUBJECT,subject);
        		try {
        			startActivity(intent);
        		} catch (ActivityNotFoundException ex) {
        			Toast.makeText(About.this.context, "No mail app found", Toast.LENGTH_LONG).show();
        		}
        	}
        });
        Rate.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		try {
        			// The market scheme is handled by an installed store app; when none is present
        			// the catch opens the same listing over https instead.
        			Uri uri = Uri.parse("market://details?id=xyz.wellelix.ultimateghostdetector");
        			Intent intent1 = new Intent (Intent.ACTION_VIEW, uri);
        			About.this.context.startActivity(intent1);
        		} catch (ActivityNotFoundException ex) {
        			Intent intent2 = new Intent(Intent.ACTION_VIEW,
        			Uri.parse("https://play.google.com/store/apps/details?id=xyz.wellelix.ultimateghostdetector"));
        			About.this.startActivity(intent2);
        		} 	
        		// Shown after either path has started, since it sits outside the try.
        		Toast.makeText(About.this.context, getString(R.string.rateus6), Toast.LENGTH_LONG).show();
        	}
        });
        Problem.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// Launches nothing; this button only displays a string resource.
        		Toast.makeText(About.this.context, getString(R.string.rateus5), Toast.LENGTH_LONG).show();
        	}
        });
    }
}
