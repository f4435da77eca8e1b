/*
 * Shows a dialog with two range limits, each on its own seek bar, plus a gravity switch that
 * changes how the motion limit is displayed. showDialog reads the motion limit, the gravity flag
 * and the unit from default shared preferences. From these it derives a unit factor and a gravity
 * offset, which label the motion limit in m/s², ft/s² or g. This class listens to both seek bars:
 * it snaps progress to steps of 10, shows "Autoscale" at the top value and saves the snapped value
 * with apply when a drag ends. The gravity switch takes effect and is saved only while
 * "linear_check" is true.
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

public class Dialog_Multi_Limit implements SeekBar.OnSeekBarChangeListener {
    private int range;
    private int range_motion;

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private TextView range_text, range_text_motion;

    /**
     * Display unit code read from "unit": 0 selects m/s², 1 ft/s², 2 g.
     */
    private int unit = 0;
    /**
     * Factor that scales the motion limit for display; it stays 0.0 when unit is none of 0, 1 or
     * 2.
     */
    private double operator;
    /**
     * Offset added to the motion limit before scaling: -10 with gravity on, otherwise 0. It
     * changes only the label, never the stored "rangeMotion".
     */
    private int reduction = 0;
    private Switch gravity_switch;
    private boolean gravity = false;

    public void showDialog(final Activity activity, Dialog dialog) {
        dialog.setContentView(R.layout.dialog_limit_multi);

        try {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
        } catch (NullPointerException ignored) {
        }

        range_text_motion = dialog.findViewById(R.id.range_motion);
        range_text = dialog.findViewById(R.id.range);



        gravity_switch = dialog.findViewById(R.id.gravity_switch);

        SeekBar motion_sb = dialog.findViewById(R.id.seekBar_motion);
        motion_sb.setOnSeekBarChangeListener(this);
        // Progress 0..140 maps to a motion limit of 20..160; see onProgressChanged.
        motion_sb.setMax(140);

        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        editor = prefs.edit();


        range_motion = prefs.getInt("rangeMotion", 20);
        gravity = prefs.getBoolean("gravity", false);
        unit = prefs.getInt("unit", 0);

        // 3.2808 is feet per metre, and the unit 2 factor is about 1 divided by standard gravity
        // (9.80665 m/s²), so a value in m/s² is shown in g.
        if (unit == 0){
            operator = 1f;
        }
        else if (unit == 1){
            operator = 3.2808;
        }
        else if (unit == 2){
            operator = 0.101971621297792828123720314;
        }

        if (gravity){
            reduction = -10;
        }

        gravity_switch.setChecked(gravity);

        range_text_motion.setText(String.valueOf(range_motion));
        // unit, operator and reduction are already set, so an onProgressChanged triggered by this
        // call formats the label the same way. A stored 20 gives progress 0.
        motion_sb.setProgress(range_motion - 20);
        // 160 is the top of the range and shows Autoscale instead of a number. Example in unit 1:
        // 20 with gravity off gives (int)(20 * 3.2808) = 65 ft/s²; with gravity on, (20 - 10) *
        // 3.2808 gives 32.
        if (range_motion == 160){
            range_text_motion.setText("Autoscale");
        }
        else {
            // If unit matches none of these, the plain number set above stays as the label.
            if (unit == 0) {
                range_text_motion.setText(String.valueOf((int)((range_motion + reduction) * operator)) + " m/s\u00b2");
            }
            else if (unit == 1){
                range_text_motion.setText(String.valueOf((int)((range_motion + reduction) * operator)) + " ft/s\u00b2");
            }
            else if (unit == 2){
                range_text_motion.setText(String.valueOf((int)((range_motion + reduction) * operator)) + " g");
            }
        }

        gravity_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Without "linear_check" the switch is forced back off and "gravity" is not
                // written. That setChecked call does not re-enter this listener, as CompoundButton
                // does not call it again while it is running.
                boolean linearCheck = prefs.getBoolean("linear_check", false);
                if (!linearCheck) {
                    Toast.makeText(activity.getApplicationContext(),
                            activity.getString(R.string.sensor_not_accel3),
                            Toast.LENGTH_LONG).show();
                    gravity_switch.setChecked(false);
                } else {
                    // The label is redrawn with the new offset at once, even though the seek bar
                    // did not move.
                    if (isChecked) {
                        reduction = -10;
                    } else {
                        reduction = 0;
                    }
                    if (range_motion == 160){
                        range_text_motion.setText("Autoscale");
                    }
                    else {
                        if (unit == 0){
                            range_text_motion.setText(String.valueOf((int)((range_motion + reduction) * operator)) + " m/s\u00b2");
                        }
                        else if (unit == 1){
                            range_text_motion.setText(String.valueOf((int)((range_motion + reduction) * operator)) + " ft/s\u00b2");
                        }
                        else if (unit == 2){
                            range_text_motion.setText(String.valueOf((int)((range_motion + reduction) * operator)) + " g");
                        }
                    }

                    editor.putBoolean("gravity", isChecked);
                    editor.commit();
                }
            }
        });

        // Second seek bar: progress 0..1350 maps to a range of 150..1500.
        SeekBar seekBar = dialog.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setMax(1350);

        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        editor = prefs.edit();

        range = prefs.getInt("srange", 150);

        range_text.setText(String.valueOf(range));
        // A stored 150 gives progress 0; a stored 1500 sits at the top and is shown as Autoscale.
        seekBar.setProgress(range - 150);
        if (range == 1500) {
            range_text.setText("Autoscale");
        } else {
            range_text.setText(Integer.toString(range));
        }

        dialog.show();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.seekBar:
                // Integer division snaps to steps of 10 before the offset is added: progress 1347
                // becomes 134, then 1340, then 1490.
                range = progress / 10;
                range = range * 10;
                range = range + 150;
                if (range == 1500) {
                    range_text.setText("Autoscale");
                } else {
                    range_text.setText(Integer.toString(range));
                }
                break;
            case R.id.seekBar_motion:
                // Same snapping for motion: progress 57 gives 50 + 20 = 70; progress 140 gives
                // 160, shown as Autoscale.
                range_motion = progress / 10;
                range_motion = range_motion * 10;
                range_motion = range_motion + 20;
                if (range_motion == 160) {
                    range_text_motion.setText("Autoscale");
                } else {
                    if (unit == 0){
                        range_text_motion.setText(String.valueOf((int)((range_motion + reduction) * operator)) + " m/s\u00b2");
                    }
                    else if (unit == 1){
                        range_text_motion.setText(String.valueOf((int)((range_motion + reduction) * operator)) + " ft/s\u00b2");
                    }
                    else if (unit == 2){
                        range_text_motion.setText(String.valueOf((int)((range_motion + reduction) * operator)) + " g");
                    }
                }
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.seekBar:
                // Both limits are saved only at the end of a drag, using the snapped value last
                // computed in onProgressChanged; apply writes asynchronously.
                editor.putInt("srange", range);
                editor.apply();
                break;
            case R.id.seekBar_motion:
                editor.putInt("rangeMotion", range_motion);
                editor.apply();
                break;
        }
    }
}
