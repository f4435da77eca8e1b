/*
 * Works like the EMF tutorial screen but with the simple layout: the close button stores
 * tutorial_emf_simple as false and finishes. Only that button writes the flag, so leaving by any
 * other means keeps the stored value.
 */
package xyz.wellelix.ultimateghostdetector;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

/*
	Shows the simple EMF tutorial; closing it marks the tutorial as seen
*/

public class Tutorial_EMF_Simple extends Activity
{
	private Button close;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_simple);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The editor is created when the screen opens but is used only in the close handler.
		editor = preferences.edit();
		
		close = (Button) findViewById(R.id.close_btn);
		
		close.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				editor.putBoolean("tutorial_emf_simple", false);
				editor.apply();
				
				finish();
			}
		});
	}
}
