package xyz.wellelix.ultimateghostdetector;

import android.app.Activity;
import android.os.Bundle;

/**
 * Plain screen that only shows the promotion terms, opened from the terms link in Dialog_Promo.
 */
public class Promo_Terms extends Activity {
	/** Called when the activity is first created. */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.promo_terms);
		
	}

}
