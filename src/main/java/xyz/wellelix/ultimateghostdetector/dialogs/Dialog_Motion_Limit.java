/*
 * Shows a dialog with a seekbar for the maximum of the motion sensor scale, stored as
 * "rangeMotion" in m/s², plus a gravity switch. The stored value runs from 20 to 160 in steps of
 * 10, and 160 is labelled "Autoscale". Labels are converted to the unit in "unit" and lowered by
 * 10 m/s² while gravity is on. The gravity switch is honoured only when "linear_check" is true,
 * and the raw limit is committed when a drag ends.
 */
package xyz.wellelix.ultimateghostdetector.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import xyz.wellelix.ultimateghostdetector.R;

// This class handles the custom dialogs in the motion sensors section

public class Dialog_Motion_Limit implements SeekBar.OnSeekBarChangeListener {

    private TextView textView;
    /**
     * Stored limit in m/s², without the gravity reduction or unit conversion.
     */
    private int range;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Display unit code: 0 is m/s², 1 is ft/s² and 2 is g, each with its own factor in operator.
     */
    private int unit = 0;
    private Switch gravity_switch;
    /**
     * Either 0 or -10 m/s²; it is added to range for display only.
     */
    private int reduction = 0;
    private boolean gravity = false;
    /**
     * Multiplies m/s² into the display unit.
     */
    private double operator;

    public void showDialog(final Activity activity, Dialog dialog) {
        dialog.setContentView(R.layout.dialog_limit);

        // try to set the background
        try{
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
        }catch(NullPointerException e){
            // This exception has nothing to do here
        }

        textView = (TextView) dialog.findViewById(R.id.range);
        gravity_switch = (Switch) dialog.findViewById(R.id.gravity_switch);

        // Set layout
        SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);

        // Progress 0..140 plus the offset 20 gives 20..160, and 160 stands for autoscale.
        seekBar.setMax(140); // Autoscale included

        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        editor = preferences.edit();
        range = preferences.getInt("rangeMotion", 20);
        gravity = preferences.getBoolean("gravity", false);

        unit = preferences.getInt("unit", 0);

        if(unit == 0) {
            operator = 1;
        } else if(unit == 1) {
            // There are about 3.2808 feet in a metre.
            operator = 3.2808;
        } else if (unit == 2) {
            // This is 1 divided by the standard gravity of 9.80665 m/s², giving g per m/s².
            operator = 0.10197162129779283;
        }

        if (gravity) {
            reduction = -10;
        }

        gravity_switch.setChecked(gravity);
        textView.setText(String.valueOf(range));

        // Undoes the offset of 20, so a stored 60 gives progress 40.
        seekBar.setProgress(range - 20);
        if (range == 160)
            textView.setText("Autoscale");
        else {
            if (unit == 0) {
                // The cast truncates: 60 with gravity on in g gives (60-10)*0.10197 = 5.09, shown
                // as "5 g"; 60 without gravity in ft/s² gives 196.8, shown as "196 ft/s²".
                textView.setText(String.valueOf((int)((range + reduction)*operator)) + " m/s\u00B2");
            } else if (unit == 1) {
                textView.setText(String.valueOf((int)((range + reduction)*operator)) + " ft/s\u00B2");
            } else if (unit == 2) {
                textView.setText(String.valueOf((int)((range + reduction)*operator)) + " g");
            }
        }

        gravity_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Without "linear_check" the switch is forced back off and "gravity" is not saved.
                if(!preferences.getBoolean("linear_check", false)) {
                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.sensor_not_accel3), Toast.LENGTH_LONG).show();
                    gravity_switch.setChecked(false);
                } else {
                    if (isChecked) {
                        // Subtract 10m/s^2
                        reduction = -10;
                    } else {
                        // Remove the subtraction
                        reduction = 0;
                    }

                    // Update the TextView
                    if (range == 160) {
                        textView.setText("Autoscale");
                    } else if (unit == 0) {
                        textView.setText(String.valueOf((int)((range + reduction)*operator)) + " m/s\u00B2");
                    } else if (unit == 1) {
                        textView.setText(String.valueOf((int)((range + reduction)*operator)) + " ft/s\u00B2");
                    } else if (unit == 2) {
                        textView.setText(String.valueOf((int)((range + reduction)*operator)) + " g");
                    }

                    // Save the state of the switch
                    editor.putBoolean("gravity", isChecked);
                    editor.commit();
                }

            }
        });

        dialog.show();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Snaps to steps of 10: progress 57 gives 50, then 70 m/s².
        range = (progress / 10);
        range = range * 10;
        range = range + 20;
        if (range == 160)
            textView.setText("Autoscale");
        else {
            if (unit == 0) {
                textView.setText(String.valueOf((int)((range + reduction)*operator)) + " m/s\u00B2");
            } else if (unit == 1) {
                textView.setText(String.valueOf((int)((range + reduction)*operator)) + " ft/s\u00B2");
            } else if (unit == 2) {
                textView.setText(String.valueOf((int)((range + reduction)*operator)) + " g");
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The raw m/s² value is saved, so the unit and gravity settings are applied again wherever
        // it is shown.
        editor.putInt("rangeMotion", range);
        editor.commit();
    }
}
