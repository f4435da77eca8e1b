/*
 * Shows the settings screen for the motion sensor and stores every change at once in the default
 * shared preferences. getData loads the stored values and creates the shared editor, and setData
 * puts them on the switches, pickers, spinner and seek bar and works out the unit factor and the
 * gravity offset. Most listeners are attached only after that, so restoring the widgets neither
 * writes nor shows toasts. The range label is computed the same way in four places, from range,
 * reduction and operator. The recording timer is kept as a single number of minutes made from the
 * hour and minute pickers.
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

public class Motion_Settings extends Activity implements SeekBar.OnSeekBarChangeListener,
        AdapterView.OnItemSelectedListener {
    /**
     * range runs from 20 to 160 in steps of 10, with 160 meaning autoscale. background is the
     * spinner index, and time is the timeout in total minutes.
     */
    private int range, background, time;
    private SeekBar bar;
    private boolean vibration, antiJitter, sampling, screen, gravity, timer, sound, spike;
    private Switch vibration_switch, aj_switch, screen_switch, gravity_switch, spike_switch;
    /**
     * reduction is -10 while the gravity switch is on and 0 otherwise. In this class it changes
     * only the displayed range, not the stored one.
     */
    private int reduction;

    private Button unit_btn, help, about;
    /**
     * unit 0, 1 and 2 stand for m/s², ft/s² and g. operator is the factor that turns m/s² into the
     * selected unit.
     */
    private int unit = 0;
    private final Context context = this;
    private double operator = 1;
    private TextView textView;
    private Spinner spinner_back;
    private Switch sampling_switch, recorder_switch, sound_switch;
    private NumberPicker hour, minute;

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.motion_settings);

        reduction = 0;
        spinner_back = (Spinner) findViewById(R.id.spinner_back);
        sound_switch = (Switch) findViewById(R.id.sound_switch);
        spike_switch = (Switch) findViewById(R.id.spike_switch);
        recorder_switch = (Switch) findViewById(R.id.recorder_switch);
        sampling_switch = (Switch) findViewById(R.id.sampling_switch);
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
        gravity_switch = (Switch) findViewById(R.id.gravity_switch);

        bar.setOnSeekBarChangeListener(this);
        // A maximum progress of 140 maps through onProgressChanged onto ranges 20 to 160.
        bar.setMax(140);
        spinner_back.setOnItemSelectedListener(this);

        // getData must come first, because setData reads its fields and every listener uses the
        // editor it creates.
        getData();
        setData();

        sound_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor.putBoolean("motionSound2", isChecked);
                    // Turning the sound off writes only motionSound2 and leaves motionRadar as it
                    // was.
                    editor.putBoolean("motionRadar", false); // both not possible
                    editor.commit();

                    Toast.makeText(context, getString(R.string.settingsound1), Toast.LENGTH_LONG)
                            .show();
                } else {
                    editor.putBoolean("motionSound2", isChecked);
                    editor.commit();
                }
            }
        });

        spike_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Like the sound switch, enabling spike detection also clears motionRadar.
                    editor.putBoolean("motionRadar", false);
                    editor.putBoolean("motionSpike", isChecked);
                    editor.commit();
                    Toast.makeText(context, getString(R.string.settingsound3), Toast.LENGTH_LONG)
                            .show();
                } else {
                    editor.putBoolean("motionSpike", isChecked);
                    editor.commit();
                }
            }
        });

        sampling_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                editor.putBoolean("sampling", arg1);
                editor.commit();
                if (arg1) {
                    Toast.makeText(context, getString(R.string.settingsSampling1),
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, getString(R.string.settingsSampling2),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        vibration_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean arg1) {
                editor.putBoolean("svibration", arg1);
                editor.commit();

                // The vibration hint is shown only when the switch is turned on.
                if (arg1) {
                    Toast.makeText(context, getString(R.string.vib), Toast.LENGTH_LONG)
                            .show();
                }
            }

        });

        aj_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                editor.putBoolean("antiJitter", arg1);
                editor.commit();
            }
        });

        screen_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("screen", isChecked);
                editor.commit();
            }
        });

        unit_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Each press cycles 0, 1, 2 and back to 0.
                unit++;
                if (unit > 2) {
                    unit = 0;
                }

                if (unit == 0) {
                    operator = 1;
                    unit_btn.setText("m/s²");
                    if (range == 160) {
                        textView.setText("Autoscale");
                    } else {
                        // Casting to int cuts off the fraction. For example, range 50 with gravity
                        // on in ft/s² gives (50 - 10) * 3.2808 = 131.23, shown as 131 ft/s².
                        textView.setText(String.valueOf((int) ((range + reduction) *
                                operator)) + " m/s²");
                    }
                } else if (unit == 1) {
                    operator = 3.2808;
                    unit_btn.setText("ft/s²");
                    if (range == 160) {
                        textView.setText("Autoscale");
                    } else {
                        textView.setText(String.valueOf((int) ((range + reduction) *
                                operator)) + " ft/s²");
                    }
                } else if (unit == 2) {
                    // This factor is 1 divided by standard gravity (9.80665 m/s²), so a range of
                    // 100 shows (int) 10.197 = 10 g.
                    operator = 0.10197162129779283;
                    unit_btn.setText("g");
                    if (range == 160) {
                        textView.setText("Autoscale");
                    } else {
                        textView.setText(String.valueOf((int) ((range + reduction) *
                                operator)) + " g");
                    }
                }

                // Only the unit is stored; the stored range always stays in m/s².
                editor.putInt("unit", unit);
                editor.commit();
            }
        });

        recorder_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                editor.putBoolean("timer", arg1);
                // The pickers can be used only while the timer is on, but the timeout is written
                // either way.
                hour.setEnabled(arg1);
                minute.setEnabled(arg1);
                // The timeout is saved as total minutes: 2 hours and 15 minutes store 135.
                editor.putInt("timeout", minute.getValue() + hour.getValue() * 60);
                editor.commit();
            }
        });

        hour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker arg0, int arg1, int arg2) {
                // a timeout of zero hours needs at least one minute
                if (arg2 == 0) {
                    minute.setMinValue(1);
                    if (minute.getValue() == 0) {
                        minute.setValue(1);
                    }
                } else {
                    // With at least one hour chosen, 0 minutes becomes allowed again, so 1:00 can
                    // be picked.
                    if (minute.getMinValue() == 1) {
                        minute.setMinValue(0);
                    }

                }

                // The minute value is read after the minimum has been raised, so a forced 1 is
                // what gets stored.
                editor.putInt("timeout", minute.getValue() + hour.getValue() * 60);
                editor.commit();
            }
        });

        minute.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker arg0, int arg1, int arg2) {
                editor.putInt("timeout", minute.getValue() + hour.getValue() * 60);
                editor.commit();
            }
        });

        gravity_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                if (arg1) {
                    // With gravity on, range 20 in m/s² shows (20 - 10) * 1 = 10.
                    reduction = -10;
                } else {
                    reduction = 0;
                }

                if (range == 160) {
                    textView.setText("Autoscale");
                } else if (unit == 0) {
                    textView.setText(String.valueOf((int) ((range + reduction) *
                            operator)) + " m/s²");
                } else if (unit == 1) {
                    textView.setText(String.valueOf((int) ((range + reduction) *
                            operator)) + " ft/s²");
                } else if (unit == 2) {
                    textView.setText(String.valueOf((int) ((range + reduction) *
                            operator)) + " g");
                }

                // Only the flag is stored; rangeMotion keeps the value without the offset.
                editor.putBoolean("gravity", arg1);
                editor.commit();
            }
        });

        about.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), About.class);
                startActivity(intent);
            }
        });

        help.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), Help_Motion.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only spinner_back is registered with this listener.
        switch (parent.getId()) {
            case R.id.spinner_back:
                background = spinner_back.getSelectedItemPosition();
                editor.putInt("background_motion", background);
                editor.commit();
                break;
        }
    }

    public void onNothingSelected(AdapterView<?> arg0) {

    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // snap to steps of 10, starting at 20; 160 means autoscale
        range = progress / 10;
        range *= 10;
        range += 20;

        if (range == 160) {
            textView.setText("Autoscale");
        } else if (unit == 0) {
            textView.setText(String.valueOf((int) ((range + reduction) * operator)) +
                    " m/s²");
        } else if (unit == 1) {
            textView.setText(String.valueOf((int) ((range + reduction) * operator)) +
                    " ft/s²");
        } else if (unit == 2) {
            textView.setText(String.valueOf((int) ((range + reduction) * operator)) +
                    " g");
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        // The range is stored only when a drag ends. Moves during the drag, and setProgress in
        // setData, only update the label.
        editor.putInt("rangeMotion", range);
        editor.commit();
    }

    private void showCali() {
        // Builds a dialog from the cali1 and cali2 string resources, with one OK button that
        // dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.cali1);
        builder.setMessage(R.string.cali2);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.create().show();
    }

    private void getData() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The single editor created here is shared by every listener, which is why getData must
        // run before any of them is attached.
        editor = preferences.edit();

        // A default of 20 is the lowest step, which matches seek bar progress 0.
        range = preferences.getInt("rangeMotion", 20);
        vibration = preferences.getBoolean("svibration", true);
        sampling = preferences.getBoolean("sampling", true);
        gravity = preferences.getBoolean("gravity", false);

        sound = preferences.getBoolean("motionSound2", true);
        spike = preferences.getBoolean("motionSpike", true);

        background = preferences.getInt("background_motion", 1);
        screen = preferences.getBoolean("screen", false);
        antiJitter = preferences.getBoolean("antiJitter", true);

        timer = preferences.getBoolean("timer", false);
        // A default timeout of 1 minute matches the smallest choice the pickers allow: 0 hours and
        // 1 minute.
        time = preferences.getInt("timeout", 1);
    }

    private void setData() {
        sound_switch.setChecked(sound);
        spike_switch.setChecked(spike);

        vibration_switch.setChecked(vibration);
        aj_switch.setChecked(antiJitter);
        screen_switch.setChecked(screen);
        spinner_back.setSelection(background);
        gravity_switch.setChecked(gravity);

        // An hour range of 0 to 12 caps the timeout at 12 * 60 + 59 = 779 minutes.
        hour.setMaxValue(12);
        hour.setMinValue(0);
        hour.setWrapSelectorWheel(true);
        minute.setMaxValue(59);
        // Under one hour the minutes start at 1, as the hour listener sets them.
        minute.setMinValue(time < 60 ? 1 : 0);
        minute.setWrapSelectorWheel(true);
        hour.setEnabled(timer);
        minute.setEnabled(timer);
        // The ranges are set before the values because NumberPicker clamps a value to its bounds.
        // For example, 135 minutes splits into hour 2 and minute 15.
        hour.setValue(time / 60);
        minute.setValue(time % 60);
        // No listener is attached yet, so restoring the switch does not write the timeout back.
        recorder_switch.setChecked(timer);

        // The unit is read here rather than in getData, and the stored gravity flag is read a
        // second time.
        unit = preferences.getInt("unit", 0);
        gravity = preferences.getBoolean("gravity", false);

        if (unit == 0) {
            unit_btn.setText("m/s²");
            operator = 1;
        } else if (unit == 1) {
            unit_btn.setText("ft/s²");
            operator = 3.2808;
        } else if (unit == 2) {
            unit_btn.setText("g");
            operator = 0.10197162129779283;
        }

        // reduction was set to 0 in onCreate, so it only needs changing when gravity is on.
        if (gravity) {
            reduction = -10;
        }

        // This reverses the snapping in onProgressChanged: range 70 gives progress 50. The label
        // is also set directly below, so it does not depend on onProgressChanged being called.
        bar.setProgress(range - 20);
        if (range == 160) {
            textView.setText("Autoscale");
        } else if (unit == 0) {
            textView.setText(String.valueOf((int) ((range + reduction) * operator)) +
                    " m/s²");
        } else if (unit == 1) {
            textView.setText(String.valueOf((int) ((range + reduction) * operator)) +
                    " ft/s²");
        } else if (unit == 2) {
            textView.setText(String.valueOf((int) ((range + reduction) * operator)) +
                    " g");
        }

        // The sampling switch is restored last, while its listener is still unset, so no toast
        // appears on opening.
        sampling_switch.setChecked(sampling);
    }
}
