/*
 * Shows the MultiSensor settings screen and keeps each control in step with the default shared
 * preferences. onCreate finds the views, then getData reads the stored values and creates the one
 * editor, then setData puts them on the controls. The switches and pickers get their listeners
 * only after that, so filling them in writes nothing back. Each listener then stores its own key
 * at once. The two recorder switches exclude each other, and the hour and minute pickers together
 * store one timeout in minutes, while the About, Help and calibration buttons only open other
 * screens or a dialog.
 */
package xyz.wellelix.ultimateghostdetector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

/*
	Settings of the MultiSensor Part
*/

public class Multi_Settings extends Activity implements AdapterView.OnItemSelectedListener
{
	private final Context context = this;
	private Spinner spinner_back;
	private Switch sampling_switch;
	private Switch vibration_switch;
	private Switch aj_switch;
	private Switch screen_switch;
	private Button cali_button;
	private Button about;
	private Button help;
	private Switch recorder_switch;
	private Switch recorder_emf_switch;
	private NumberPicker hour;
	private NumberPicker minute;
	private Switch recorder_motion_switch;

	// Values
	private SharedPreferences preferences;
	/**
	 * Created once in getData and shared by every listener and by onItemSelected; each writes its
	 * key and applies it right away, so getData must run before any of them can fire.
	 */
	private SharedPreferences.Editor editor;
	private boolean vibration;
	private boolean antiJitter;
	private boolean sampling;
	private int background;
	private boolean screen;
	private boolean timer;
	/**
	 * Recorder timeout in whole minutes, stored as minutes plus 60 times hours; 135 means 2 h 15
	 * min. It defaults to 1 when nothing is stored.
	 */
	private int time;
	private boolean rec_motion;
	/**
	 * With no stored values the EMF recorder starts on and the motion recorder off, which fits the
	 * rule that at most one recorder source is on.
	 */
	private boolean rec_emf;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multi_settings);

		// Get objects
		spinner_back = (Spinner) findViewById(R.id.spinner_back);
		sampling_switch = (Switch) findViewById(R.id.sampling_switch);
		aj_switch = (Switch) findViewById(R.id.AJ_switch);
		vibration_switch = (Switch) findViewById(R.id.vibration_switch);
		screen_switch = (Switch) findViewById(R.id.screen_switch);
		about = (Button) findViewById(R.id.about);
		help = (Button) findViewById(R.id.help);
		hour = (NumberPicker) findViewById(R.id.timer_hours);
		minute = (NumberPicker) findViewById(R.id.timer_minutes);
		cali_button = (Button) findViewById(R.id.cali_btn);
		recorder_switch = (Switch) findViewById(R.id.recorder_switch);
		recorder_emf_switch = (Switch) findViewById(R.id.rec_emf_switch);
		recorder_motion_switch = (Switch) findViewById(R.id.rec_motion_switch);

		// Set on Item Listener
		spinner_back.setOnItemSelectedListener(this);

		// Set Data
		getData();
		// No switch or picker has a listener yet, so restoring them from stored values triggers no
		// writes and no toasts.
		setData();

		// Sampling Switch
		sampling_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean newState)
			{
				editor.putBoolean("sampling_multi", newState);
				editor.apply();
				
				if (newState == true)
				{
					Toast.makeText(context, getString(R.string.settingsSampling1), Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(context, getString(R.string.settingsSampling2), Toast.LENGTH_LONG).show();
				}
			}
		});

		// Vibration Switch
		vibration_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean newState)
			{
				editor.putBoolean("svibration_multi", newState);
				editor.apply();
				
				if (newState == true)
				{
					Toast.makeText(context, getString(R.string.vib), Toast.LENGTH_LONG).show();
				}
			}
		});

		// Anti-Jitter Switch
		aj_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean newState)
			{
				editor.putBoolean("antiJitter_multi", newState);
				editor.apply();
			}
		});

		// Screen Switch
		screen_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean newState)
			{
				editor.putBoolean("screen_multi", newState);
				editor.apply();
			}
		});

		// Recorder EMF Switch
		recorder_emf_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean newState)
			{
				// The key is put before the other switch is reset, so the apply inside the motion
				// listener already writes this value too.
				editor.putBoolean("rec_emf", newState);
				
				if (newState == true)
				{
					// If the motion recorder was on, setChecked(false) runs its listener with
					// false, which only stores rec_motion false and applies; nothing cascades back
					// because the false branch changes no switch.
					recorder_motion_switch.setChecked(false);
					editor.putBoolean("rec_motion", false);
				}
				
				editor.apply();
			}
		});

		// Recorder Motion Sensor Switch
		recorder_motion_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean newState)
			{
				// Mirror of the EMF listener: turning one source on turns the other off, so at
				// most one ends up on, though both may be off.
				editor.putBoolean("rec_motion", newState);
				
				if (newState == true)
				{
					recorder_emf_switch.setChecked(false);
					editor.putBoolean("rec_emf", false);
				}
				
				editor.apply();
			}
		});

		// Calibration Button
		cali_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showCali();
			}
		});

		// Timer Recorder Switch
		recorder_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton v, boolean newState)
			{
				editor.putBoolean("timer", newState);
				// The pickers can only be changed while the timer is on.
				hour.setEnabled(newState);
				minute.setEnabled(newState);
				// Toggling the timer also stores the current picker total, so timeout is written
				// even if the pickers were never moved; 1 h and 30 min give 90.
				editor.putInt("timeout", minute.getValue() + (60 * hour.getValue()));
				editor.apply();
			}
		});

		// Hour Change
		hour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue)
			{
				// With zero hours the minute floor rises to 1, so the timeout stored below is at
				// least 1 minute; going from 1 h 0 min to 0 h moves the minutes to 1 and stores 1.
				if (newValue == 0)
				{
					minute.setMinValue(1);

					if (minute.getValue() == 0)
					{
						minute.setValue(1);
					}
				}
				else
				{
					// With any hour above zero the floor drops back to 0, so whole hours such as 2
					// h 0 min (120) can be picked.
					if (minute.getMinValue() == 1)
					{
						minute.setMinValue(0);
					}
				}
				
				editor.putInt("timeout", minute.getValue() + (60 * hour.getValue()));
				editor.apply();
			}
		});

		// Minute Change
		minute.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue)
			{
				// Reads both pickers instead of newValue, so the total always uses the current
				// hour; 3 h with minutes moved to 5 stores 185.
				editor.putInt("timeout", minute.getValue() + (60 * hour.getValue()));
				editor.apply();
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
				intent.setClass(getApplicationContext(), Help_Multi.class);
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
			// The position itself is stored, so it only stays meaningful while the spinner's
			// entries keep their order; getData uses 1 when nothing is stored.
			background = spinner_back.getSelectedItemPosition();
			editor.putInt("background_multi", background);
			editor.apply();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
		// Nothing to do when nothing is selected
	}
	
	// Popup
	private void showCali()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.cali1);
		builder.setMessage(R.string.cali2);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				// Closing the dialog is all OK does; nothing is stored.
				dialog.cancel();
			}
		});
		builder.create().show();
	}

	/**
	 * Reads each stored setting into its field with its first-run default and creates the shared
	 * editor; it must run before setData and before any listener can fire.
	 */
	private void getData()
	{
		// Get Preferences
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = preferences.edit();
		vibration = preferences.getBoolean("svibration_multi", true);
		sampling = preferences.getBoolean("sampling_multi", true);
		background = preferences.getInt("background_multi", 1);
		screen = preferences.getBoolean("screen_multi", false);
		antiJitter = preferences.getBoolean("antiJitter_multi", true);
		timer = preferences.getBoolean("timer", false);
		time = preferences.getInt("timeout", 1);
		rec_motion = preferences.getBoolean("rec_motion", false);
		rec_emf = preferences.getBoolean("rec_emf", true);
	}

	private void setData()
	{
		// Show on objects
		vibration_switch.setChecked(vibration);
		aj_switch.setChecked(antiJitter);
		screen_switch.setChecked(screen);
		spinner_back.setSelection(background);

		// Timer
		hour.setMaxValue(12);
		hour.setMinValue(0);
		hour.setWrapSelectorWheel(true);

		minute.setMaxValue(59);
		// Under one hour the minutes start at 1, as the hour listener sets them.
		minute.setMinValue(time < 60 ? 1 : 0);
		minute.setWrapSelectorWheel(true);

		hour.setEnabled(timer);
		minute.setEnabled(timer);

		// The ranges are set before the values because NumberPicker clamps a value to its current
		// range. Time 135 gives hour 2 and minute 15, and the default 1 gives 0 and 1.
		hour.setValue(time / 60);
		minute.setValue(time % 60);

		recorder_switch.setChecked(timer);
		
		// Recorder
		recorder_emf_switch.setChecked(rec_emf);
		recorder_motion_switch.setChecked(rec_motion);
		
		// Sampling
		sampling_switch.setChecked(sampling);
	}
}
