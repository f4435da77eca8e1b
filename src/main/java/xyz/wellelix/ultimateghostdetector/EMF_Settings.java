/*
 * Shows and edits the settings for the EMF meter screen, storing each one in the default
 * SharedPreferences. onCreate finds the widgets, then getData reads the stored values into fields
 * and opens the shared editor. setData pushes those values onto the widgets, and only after that
 * are the change listeners attached, so that the startup setChecked calls neither write nor show
 * toasts. Each listener then writes its key through the same editor and commits right away. The
 * seek bar and spinner listeners are attached before loading, and setData's setProgress call runs
 * onProgressChanged with the stored range.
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
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class EMF_Settings extends Activity implements SeekBar.OnSeekBarChangeListener,
		AdapterView.OnItemSelectedListener {
	private boolean timer;
	private int time;
	private NumberPicker hour;
	private NumberPicker minute;
	private int background;
	private boolean melody;
	private boolean spike;
	private boolean vibration;
	private int range;
	private boolean gauss;
	private boolean screen;
	private boolean antiJitter;
	private boolean sound;
	private boolean sampling;
	private Spinner spinner_back;
	private Switch recorder_switch;
	private Switch vibration_switch;
	private Switch sampling_switch;
	private Switch aj_switch;
	private Switch screen_switch;
	private Switch spike_switch;
	private SeekBar bar;
	private Button unit_btn;
	private Button cali_button;
	private Button about;
	private Button help;
	private Switch sound_switch;
	private Switch tone_switch;
	private TextView textView;
	/**
	 * Kept so the anonymous listeners can pass the activity to Toast and AlertDialog.Builder.
	 */
	private final Context context = this;
	private SharedPreferences preferences;
	/**
	 * Created once in getData and shared by every listener, so getData must run before any
	 * listener can fire.
	 */
	private SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emf_settings);

		// Identifying objects
		spinner_back = (Spinner) findViewById(R.id.spinner_back);
		sound_switch = (Switch) findViewById(R.id.sound_switch);
		tone_switch = (Switch) findViewById(R.id.tone_switch);
		spike_switch = (Switch) findViewById(R.id.spike_switch);
		recorder_switch = (Switch) findViewById(R.id.recorder_switch);
		sampling_switch = (Switch) findViewById(R.id.sampling_switch);
		cali_button = (Button) findViewById(R.id.cali_btn);
		aj_switch = (Switch) findViewById(R.id.AJ_switch);
		vibration_switch = (Switch) findViewById(R.id.vibration_switch);
		screen_switch = (Switch) findViewById(R.id.screen_switch);
		bar = (SeekBar) findViewById(R.id.seekBar);
		textView = (TextView) findViewById(R.id.range);
		unit_btn = (Button) findViewById(R.id.unit_btn);
		about = (Button) findViewById(R.id.about);
		help = (Button) findViewById(R.id.help);
		hour = (NumberPicker) findViewById(R.id.timer_hours);
		minute = (NumberPicker) findViewById(R.id.timer_minutes);
		bar.setOnSeekBarChangeListener(this);
		// Progress runs from 0 to 1350, which onProgressChanged maps onto a range of 150 to 1500.
		bar.setMax(1350);

		spinner_back.setOnItemSelectedListener(this);

		// setData reads the fields that getData fills, so this order is required.
		getData();
		setData();

		// Switches & Buttons

		sound_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton sound_switch,
					boolean isChecked) {
				if (isChecked) {

					// Sound and tone ("radar") exclude each other. Unchecking tone_switch fires
					// its own listener, whose else branch writes "radar" false a second time.
					editor.putBoolean("sound2", isChecked);
					editor.putBoolean("radar", false);
					editor.commit();
					tone_switch.setChecked(false);
					Toast.makeText(context,
							getString(R.string.settingsound1),
							Toast.LENGTH_LONG).show();
				} else {
					editor.putBoolean("sound2", isChecked);
					editor.commit();
				}

			}
		});

		tone_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton tone_switch,
					boolean isChecked) {
				// Tone excludes both sound and spike. The two setChecked(false) calls run those
				// switches' else branches, which store false again.
				if (isChecked) {
					editor.putBoolean("sound2", false);
					editor.putBoolean("radar", isChecked);
					editor.putBoolean("spike", false);
					editor.commit();
					sound_switch.setChecked(false);
					spike_switch.setChecked(false);
					Toast.makeText(context,
							getString(R.string.settingsound2),
							Toast.LENGTH_LONG).show();
				} else {
					editor.putBoolean("radar", isChecked);
					editor.commit();
				}

			}
		});

		spike_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton spike_switch,
					boolean isChecked) {
				// Spike excludes only tone, so sound and spike can both be on, matching their
				// defaults in getData.
				if (isChecked) {
					editor.putBoolean("radar", false);
					editor.putBoolean("spike", isChecked);
					editor.commit();
					tone_switch.setChecked(false);
					Toast.makeText(context,
							getString(R.string.settingsound3),
							Toast.LENGTH_LONG).show();
				} else {
					editor.putBoolean("spike", isChecked);
					editor.commit();
				}

			}
		});

		sampling_switch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton sampling_switch,
							boolean isChecked) {
						editor.putBoolean("sampling", isChecked);
						editor.commit();

						if (isChecked) {
							Toast.makeText(context,
									getString(R.string.settingsSampling1),
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(context,
									getString(R.string.settingsSampling2),
									Toast.LENGTH_LONG).show();
						}

					}
				});

		vibration_switch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton vibration_switch,
							boolean isChecked) {
						// Stored under "svibration" rather than "vibration".
						editor.putBoolean("svibration", isChecked);
						editor.commit();

						if (isChecked) {
							Toast.makeText(context, getString(R.string.vib),
									Toast.LENGTH_LONG).show();
						}
					}
				});

		aj_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton aj_switch,
					boolean isChecked) {
				editor.putBoolean("antiJitter", isChecked);
				editor.commit();
			}
		});

		screen_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton screen_switch,
					boolean isChecked) {
				editor.putBoolean("screen", isChecked);
				editor.commit();
			}
		});

		cali_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showCali();
			}
		});

		unit_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// After a click the label shows the newly chosen unit. For example, with gauss
				// false the label reads tesla, and a click sets the label to gauss and stores
				// true, matching how setData labels it.
				if (gauss) {
					unit_btn.setText(getString(R.string.tesla));
				} else {
					unit_btn.setText(getString(R.string.gauss));
				}
				gauss = !gauss;
				editor.putBoolean("gauss", gauss);
				editor.commit();
			}
		});

		recorder_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton recorder_switch,
					boolean isChecked) {
				editor.putBoolean("timer", isChecked);
				hour.setEnabled(isChecked);
				minute.setEnabled(isChecked);
				// Timeout is counted in minutes, so 2 h 15 min gives 15 + 120 = 135. It is stored
				// whether the timer is switched on or off.
				editor.putInt("timeout", minute.getValue() + (60* hour.getValue()));
				editor.commit();

			}
		});

		hour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// At zero hours the minute minimum becomes 1 and a 0 minute is raised to 1, so the
				// stored timeout is never 0. At one hour or more, 0 minutes is allowed again.
				if(newVal == 0){
					minute.setMinValue(1);
					if(minute.getValue() == 0){
						minute.setValue(1);
					}

				} else {
					if(minute.getMinValue() == 1){
						minute.setMinValue(0);
					}
				}
				editor.putInt("timeout", minute.getValue() + (60* hour.getValue()));
				editor.commit();
			}
		});

		minute.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Recomputes the total in the same way as the hour listener, so either picker
				// keeps "timeout" current.
				editor.putInt("timeout", minute.getValue() + (60* hour.getValue()));
				editor.commit();
			}
		});

		about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), About.class);
				startActivity(intent);
			}
		});

		help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), Help_EMF.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// Only the background spinner is handled, and its item position is what gets stored.
		switch (parent.getId()) {
		case R.id.spinner_back:
			background = spinner_back.getSelectedItemPosition();
			editor.putInt("background", background);
			editor.commit();
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Rounds down to a multiple of 10 and adds 150. For example, progress 347 gives 34, then
		// 340, then 490. The top value 1350 gives 1500, which is shown as "Autoscale" instead of a
		// number.
		range = progress/10;
		range *= 10;
		range += 150;
		if(range == 1500){
			textView.setText("Autoscale");
		} else {
			textView.setText(Integer.toString(range));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The range is saved only when the user lifts the finger, so neither dragging nor
		// setData's setProgress call writes it.
		editor.putInt("srange",range);
		editor.commit();
	}

	/**
	 * A purely informational dialog whose OK button just dismisses it.
	 */
	private void showCali() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.cali1);
		builder.setMessage(R.string.cali2);
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void getData() {
		// Getting Preferences
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = preferences.edit();
		// Defaults apply before anything is stored: range 150, sound and spike on, tone off,
		// background item 1, and a timeout of 1 minute.
		range = preferences.getInt("srange", 150);
		vibration = preferences.getBoolean("svibration", true);
		sampling = preferences.getBoolean("sampling", true);
		sound = preferences.getBoolean("sound2", true);
		melody = preferences.getBoolean("radar", false);
		spike = preferences.getBoolean("spike", true);
		gauss = preferences.getBoolean("gauss", false);
		background = preferences.getInt("background", 1);
		screen = preferences.getBoolean("screen", false);
		antiJitter = preferences.getBoolean("antiJitter", true);
		timer = preferences.getBoolean("timer",	false);
		time = preferences.getInt("timeout", 1);
	}

	private void setData() {
		sound_switch.setChecked(sound);
		spike_switch.setChecked(spike);
		tone_switch.setChecked(melody);
		vibration_switch.setChecked(vibration);
		aj_switch.setChecked(antiJitter);
		screen_switch.setChecked(screen);
		spinner_back.setSelection(background);
		if (gauss) {
			unit_btn.setText(getString(R.string.gauss));
		} else {
			unit_btn.setText(getString(R.string.tesla));
		}

		// The hour wheel allows 0 to 12, so the timeout can reach 12 × 60 + 59 = 779 minutes.
		hour.setMaxValue(12);
		hour.setMinValue(0);
		hour.setWrapSelectorWheel(true);
		minute.setMaxValue(59);
		// Under one hour the minutes start at 1, as the hour listener sets them.
		minute.setMinValue(time < 60 ? 1 : 0);
		minute.setWrapSelectorWheel(true);

		// The pickers can be changed only while the timer is on; the recorder switch listener
		// flips this later.
		hour.setEnabled(timer);
		minute.setEnabled(timer);
		// Splits the stored minutes back into the pickers, so 135 becomes 2 h and 15 min, and the
		// default 1 becomes 0 h and 1 min.
		hour.setValue(time/60);
		minute.setValue(time%60);

		recorder_switch.setChecked(timer);

		// The inverse of the mapping in onProgressChanged: 490 gives progress 340, which maps back
		// to 490. Because the seek bar listener is already attached, this also sets range and the
		// label before the lines below set the same label.
		bar.setProgress(range-150);
		if(range == 1500){
			textView.setText("Autoscale");
		} else {
			textView.setText(Integer.toString(range));
		}
		sampling_switch.setChecked(sampling);
	}
}
