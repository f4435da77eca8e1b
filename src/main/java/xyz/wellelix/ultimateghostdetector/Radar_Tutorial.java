/*
 * Steps through an eleven-page radar tutorial kept in state (0 to 10), shown to the user as page
 * state+1. The next and previous buttons change state by one and call tutorialState. tutorialState
 * sets the page text and the main image, and on pages 3 to 6 it starts a frame animation. Pressing
 * next on the last page ends the tutorial: while radar_tutorial is still true it clears the flag
 * and opens Radar, and in every case it closes this screen.
 */
package xyz.wellelix.ultimateghostdetector;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/*
	Shows a tutorial in the first start of the EMF Radar Part
	may be called by Settings
*/

public class Radar_Tutorial extends Activity
{
	private Button radar_tutorial_previous;
	private Button radar_tutorial_next;
	private TextView radar_tutorial_text;
	private TextView radar_tutorial_progress;

	/**
	 * Current page index, 0 to 10; the buttons move it one step at a time.
	 */
	private int state = 0;
	private ImageView radar_tutorial_main;
	private ImageView radar_tutorial_sensor;

	/**
	 * Holds the animation set on pages 3 to 6. Since state starts at 0 and moves one step at a
	 * time, one of those pages has always run before pages 7 to 11 call start on it.
	 */
	private AnimationDrawable animation;
	
	//Preferences
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.radar_tutorial);

		radar_tutorial_main = (ImageView) findViewById(R.id.radar_tutorial_main);
		radar_tutorial_sensor = (ImageView) findViewById(R.id.radar_tutorial_sensor);
		radar_tutorial_next = (Button) findViewById(R.id.radar_tutorial_next);
		radar_tutorial_previous = (Button) findViewById(R.id.radar_tutorial_previous);
		radar_tutorial_text = (TextView) findViewById(R.id.radar_tutorial_text);
		radar_tutorial_progress = (TextView) findViewById(R.id.radar_tutorial_progress);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = preferences.edit();
		
		radar_tutorial_next.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				state++;

				// Past the last page (state 11) the tutorial ends. Only while radar_tutorial is
				// still true is the flag cleared and Radar opened; otherwise the screen just
				// closes.
				if (state > 10)
				{
						if (preferences.getBoolean("radar_tutorial", true))
						{
							editor.putBoolean("radar_tutorial", false);
							editor.apply();
							Intent intent = new Intent();
							intent.setClass(getApplicationContext(), Radar.class);
							startActivity(intent);
						}
					
						finish();
				}
				else
				{
					// On the last page (state 10) the next button shows the start label; previous
					// restores the next label on reaching state 9.
					if (state == 10)
					{
						radar_tutorial_next.setText(R.string.radar_tutorial_start);
					}
					tutorialState();
				}
			}
		});

		radar_tutorial_previous.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				state--;

				// Clamped at the first page, so pressing previous there just redraws page 1.
				if (state < 0)
				{
					state = 0;
				}

				if (state == 9)
				{
					radar_tutorial_next.setText(R.string.radar_tutorial_next);
				}

				tutorialState();
			}
		});

		tutorialState();
	}

	private void tutorialState()
	{
		// The progress number is state+1, so it reads 1 to 11.
		radar_tutorial_progress.setText(String.valueOf(state + 1) + " " + getString(R.string.radar_tutorial_text));

		switch (state)
		{
			case 0:
				radar_tutorial_text.setText(getString(R.string.radar_tutorial_text_0));
				break;

			case 1:
				// Hiding the sensor image here covers stepping back from page 3, where it was
				// shown.
				radar_tutorial_sensor.setVisibility(View.INVISIBLE);
				radar_tutorial_text.setText(getString(R.string.radar_tutorial_text_1));
				radar_tutorial_main.setBackgroundResource(R.drawable.slide_0);
				break;
	
			case 2:
				// The sensor image is shown for pages 2 to 5 and hidden on pages 1 and 6; page 5 shows
				// it again when stepping back from page 6.
				radar_tutorial_sensor.setVisibility(View.VISIBLE);
				radar_tutorial_text.setText(getString(R.string.radar_tutorial_text_2));
				radar_tutorial_main.setBackgroundResource(R.drawable.radar_tutorial_magnet_animation);
				// The background is read back and cast to AnimationDrawable so its frames can be
				// started, so this resource must be an animation list or the cast fails.
				animation = (AnimationDrawable) radar_tutorial_main.getBackground();
				animation.start();
				break;

			case 3:
				radar_tutorial_text.setText(getString(R.string.radar_tutorial_text_3));
				radar_tutorial_main.setBackgroundResource(R.drawable.radar_tutorial_polarity_animation);
				animation = (AnimationDrawable) radar_tutorial_main.getBackground();
				animation.start();
				break;
				
			case 4:
				radar_tutorial_text.setText(getString(R.string.radar_tutorial_text_4));
				radar_tutorial_main.setBackgroundResource(R.drawable.radar_tutorial_dot_animation);
				animation = (AnimationDrawable) radar_tutorial_main.getBackground();
				animation.start();
				break;

			case 5:
				radar_tutorial_sensor.setVisibility(View.VISIBLE);
				radar_tutorial_text.setText(getString(R.string.radar_tutorial_text_5));
				radar_tutorial_main.setBackgroundResource(R.drawable.radar_tutorial_double_animation);
				animation = (AnimationDrawable) radar_tutorial_main.getBackground();
				animation.start();
				break;

			case 6:
				// The sensor image hidden here stays hidden through page 11, since the later pages
				// do not touch it.
				radar_tutorial_sensor.setVisibility(View.INVISIBLE);
				radar_tutorial_text.setText(getString(R.string.radar_tutorial_text_8));
				radar_tutorial_main.setBackgroundResource(0);
				animation.start();
				break;
				
			case 7:
				radar_tutorial_text.setText(getString(R.string.radar_tutorial_text_9));
				radar_tutorial_main.setBackgroundResource(R.drawable.slide_11);
				animation.start();
				break;

			case 8:
				radar_tutorial_text.setText(getString(R.string.radar_tutorial_text_10));
				radar_tutorial_main.setBackgroundResource(R.drawable.slide_12);
				animation.start();
				break;

			case 9:
				radar_tutorial_text.setText(getString(R.string.radar_tutorial_text_11));
				// Pages 9 and 10 share the same image and differ only in text.
				radar_tutorial_main.setBackgroundResource(R.drawable.slide_12);
				animation.start();
				break;
				
			case 10:
				radar_tutorial_text.setText(getString(R.string.radar_tutorial_text_12));
				// The last page has no main image, like page 7.
				radar_tutorial_main.setBackgroundResource(0);
				animation.start();
				break;
		}
	}
}
