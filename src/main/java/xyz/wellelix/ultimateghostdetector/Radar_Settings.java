/*
 * Shows the radar settings screen and stores each choice in the default shared preferences.
 * onCreate reads the stored values, creates the editor and puts the values on the controls, and
 * only then attaches the switch listeners. The performance switch gates three sub-options (back,
 * spinning, compass) by enabling them. Switching it on with none of them set turns back and
 * spinning on, and switching off the last sub-option that is on clicks the performance switch off
 * again. The tutorial switch acts as a button that opens the tutorial and closes this screen.
 */
package xyz.wellelix.ultimateghostdetector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;

/*
	Control of the Settings of the Radar Part 
*/

public class Radar_Settings extends Activity implements AdapterView.OnItemSelectedListener
{
	private final Context context = this;
	private Spinner spinner_back;
	private Switch performance_switch;
	private Switch screen_switch;
	private Button about;
	private Button help;
	private Switch back_switch;
	private Switch spinning_switch;
	private Switch compass_switch;
	private Switch tutorial_switch;

	// Values
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private boolean boost;
	/**
	 * back, spin and compass mirror the three sub-switches: each listener updates its own field,
	 * and the others read these fields to tell whether any sub-option is still on. boost and
	 * screen are only read at start.
	 */
	private boolean back;
	private boolean screen;
	private int background;
	private boolean spin;
	private boolean compass;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.radar_settings);

		// Get objects
		spinner_back = (Spinner) findViewById(R.id.spinner_back);
		screen_switch = (Switch) findViewById(R.id.screen_switch);
		about = (Button) findViewById(R.id.about);
		help = (Button) findViewById(R.id.help);
		performance_switch = (Switch) findViewById(R.id.performance_switch);
		back_switch = (Switch) findViewById(R.id.back_switch);
		spinning_switch = (Switch) findViewById(R.id.spinning_switch);
		compass_switch = (Switch) findViewById(R.id.compass_switch);
		tutorial_switch = (Switch) findViewById(R.id.tutorial_switch);

		// Set on Item Listener
		spinner_back.setOnItemSelectedListener(this);

		// Set Data
		getData();
		// getData only reads. Every listener below writes through this single editor, and so
		// may the spinner's, which setData's selection can already call.
		editor = preferences.edit();
		// Only the spinner has a listener at this point, so restoring the switches writes nothing
		// back.
		setData();

		// Performance Switch
		performance_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean newState)
			{
				editor.putBoolean("radar_performance", newState);
				editor.apply();
				
				// The sub-switches are enabled before the clicks below, and disabled again
				// whenever performance turns off.
				back_switch.setEnabled(newState);
				compass_switch.setEnabled(newState);
				spinning_switch.setEnabled(newState);
				
				// When performance turns on with all three sub-options off, clicking back and
				// spinning toggles both to on, and their listeners store radar_back and
				// radar_spinner as true.
				if (newState == true && !(back == true || compass == true || spin == true))
				{
					back_switch.performClick();
					spinning_switch.performClick();
				}
			}
		});

		// Back Switch
		back_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean newState)
			{
				back = newState;
				editor.putBoolean("radar_back", newState);
				editor.apply();
				
				// When back is turned off while neither compass nor spinning is on, no sub-option
				// is left, so the performance switch is clicked. It was on, since the sub-switches
				// are only enabled while it is, so it turns off, stores false and disables the
				// three.
				if (newState == false && !(compass == true || spin == true))
				{
					performance_switch.performClick();
				}
			}
		});

		// Spinning Switch
		spinning_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean newState)
			{
				spin = newState;
				editor.putBoolean("radar_spinner", newState);
				editor.apply();
				
				// Same rule as the back switch, checking compass and back instead.
				if (newState == false && !(compass == true || back == true))
				{
					performance_switch.performClick();
				}
			}
		});

		// Compass Switch
		compass_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean newState)
			{
				compass = newState;
				editor.putBoolean("radar_compass", newState);
				editor.apply();
				
				// Same rule again, checking spinning and back.
				if (newState == false && !(spin == true || back == true))
				{
					performance_switch.performClick();
				}
			}
		});

		// Screen Switch
		screen_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean newState)
			{
				editor.putBoolean("screen_radar", newState);
				// commit writes synchronously, here and in onItemSelected, while the other keys
				// use apply.
				editor.commit();
			}
		});

		// Tutorial Switch
		tutorial_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean newState)
			{
				// Resetting the switch calls this listener again; start the tutorial only once
				if (!newState)
				{
					return;
				}
				// The settings screen closes right after the tutorial starts. The tutorial itself
				// opens Radar only while radar_tutorial is still true.
				tutorial_switch.setChecked(false);
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), Radar_Tutorial.class);
				startActivity(intent);
				finish();
			}
		});

		// About button
		about.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), About.class);
				startActivity(intent);
			}
		});

		// Help button
		help.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), Help_Radar.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onItemSelected(AdapterView<?> spinner, View v, int position, long id)
	{
		// Which Spinner was selected
		if (spinner.getId() == R.id.spinner_back)
		{
			// Stores the spinner position as background_radar; getData uses 1 when nothing is
			// stored.
			background = spinner_back.getSelectedItemPosition();
			editor.putInt("background_radar", background);
			editor.commit();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
		// Nothing to do when nothing is selected
	}

	/**
	 * Reads each stored value with its first-run default: performance off, back and spinning on,
	 * compass off, screen on and background 1. It does not create the editor; onCreate does that
	 * right after this call.
	 */
	private void getData()
	{
		// Get Preferences
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		boost = preferences.getBoolean("radar_performance", false);
		back = preferences.getBoolean("radar_back", true);
		spin = preferences.getBoolean("radar_spinner", true);
		compass = preferences.getBoolean("radar_compass", false);
		background = preferences.getInt("background_radar", 1);
		screen = preferences.getBoolean("screen_radar", true);
	}

	private void setData()
	{
		// Set Values on Buttons
		performance_switch.setChecked(boost);
		back_switch.setChecked(back);
		spinning_switch.setChecked(spin);
		compass_switch.setChecked(compass);
		screen_switch.setChecked(screen);
		
		spinner_back.setSelection(background);
		
		// The sub-switches show their stored state but can only be changed while performance is
		// on.
		back_switch.setEnabled(boost);
		compass_switch.setEnabled(boost);
		spinning_switch.setEnabled(boost);
	}
}
