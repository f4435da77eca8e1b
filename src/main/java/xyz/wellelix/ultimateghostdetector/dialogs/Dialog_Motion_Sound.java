/*
 * Shows a dialog of motion sound settings: a sound switch, a spike switch, and a seek bar for the
 * spike range percentage, which appears in the spike switch's label. showDialog loads the layout
 * and reads the three values from default shared preferences. It fills the widgets and only then
 * attaches the switch listeners, each of which writes its value back with commit as soon as it
 * changes. The seek bar callbacks update the label on every move but save the range only when the
 * touch ends.
 */
package xyz.wellelix.ultimateghostdetector.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.Toast;

import xyz.wellelix.ultimateghostdetector.R;

public class Dialog_Motion_Sound implements SeekBar.OnSeekBarChangeListener {
    /**
     * Spike range in percent, read from "spikerange" with a default of 85; once the seek bar
     * moves, onProgressChanged keeps it between 1 and 99.
     */
    private int range;

    private boolean spike;
    private boolean sound;

    private Switch sound_switch, spike_switch;
    private SeekBar seekBar;

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private Activity activity;

    public void showDialog(Activity activity, Dialog dialog) {
        dialog.setContentView(R.layout.dialog_motion_sound);

        try {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
        } catch (NullPointerException ignored) {
        }

        this.activity = activity;

        sound_switch = dialog.findViewById(R.id.sound_switch);
        spike_switch = dialog.findViewById(R.id.spike_switch);

        seekBar = dialog.findViewById(R.id.seekBar);
        // The listener is attached before setProgress below, so that call can run
        // onProgressChanged; activity and spike_switch are already set by then, so the label
        // update there has what it needs.
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setMax(99);

        prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);

        editor = prefs.edit();
        dialog.show();

        sound = prefs.getBoolean("motionSound2", true);
        spike = prefs.getBoolean("motionSpike", true);

        range = prefs.getInt("spikerange", 85);

        spike_switch.setText(this.activity.getString(R.string.change) + " (" + String.valueOf(range) + "%)");
        seekBar.setProgress(range);

        // The switches get their stored state before their listeners are attached, so loading does
        // not write preferences or show toasts.
        sound_switch.setChecked(sound);
        spike_switch.setChecked(spike);

        seekBar.setEnabled(spike);

        sound_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Toast.makeText(Dialog_Motion_Sound.this.activity, Dialog_Motion_Sound.this.activity.getString(R.string.settingsound4), Toast.LENGTH_LONG).
                            show();
                }
                editor.putBoolean("motionSound2", isChecked);
                editor.commit();
            }
        });

        spike_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Toast.makeText(Dialog_Motion_Sound.this.activity, Dialog_Motion_Sound.this.activity.getString(R.string.settingsound6), Toast.LENGTH_LONG).
                            show();
                }
                // The seek bar is usable only while spike alerts are on, matching the initial
                // setEnabled(spike).
                seekBar.setEnabled(isChecked);
                editor.putBoolean("motionSpike", isChecked);
                editor.commit();
            }
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        range = progress;

        // Progress 0 is raised to 1, so the label and the saved range never show 0%; for example,
        // progress 0 gives "(1%)" and progress 42 gives "(42%)".
        if (range < 1) {
            range = 1;
        }

        spike_switch.setText(activity.getString(R.string.change) + " (" + String.valueOf(range) + "%)");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Saved once when the drag ends rather than on each step, using the last clamped value;
        // commit writes synchronously.
        editor.putInt("spikerange", range);
        editor.commit();
    }
}
