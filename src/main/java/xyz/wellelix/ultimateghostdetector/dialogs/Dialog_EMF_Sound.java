/*
 * Shows the electromagnetic field alert settings: a sound switch ("sound2"), a tone switch
 * ("radar") and a spike switch ("spike") whose percentage threshold ("seekValue") is set with a
 * seekbar. The switches restrict each other: turning tone on turns sound and spike off, and
 * turning sound or spike on turns tone off. Each toggle is committed to shared preferences at
 * once. The seekbar is usable only while spike is on, its percentage appears in the spike switch
 * label, and it is saved when a drag ends.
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

// This class handles the custom dialogs in the electromagnetic field section - advanced settings

public class Dialog_EMF_Sound implements SeekBar.OnSeekBarChangeListener {

    private Activity activity;
    private Switch spike_switch;
    private Switch tone_switch;
    private Switch sound_switch;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Spike threshold in percent: 50 by default, and 1..99 after dragging.
     */
    private int range;
    private SeekBar seekBar;


    /**
     * These three hold the stored switch states read when the dialog opens; the listeners write to
     * preferences and never update them.
     */
    private boolean spike;
    private boolean tone;
    private boolean sound;

    public void showDialog(Activity activity, Dialog dialog) {
        dialog.setContentView(R.layout.dialog_emf_sound);

        // try to set the background
        try{
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
        }catch(NullPointerException e){
            // This exception has nothing to do here
        }

        this.activity = activity;

        // Get all the switches and seekbar
        tone_switch = (Switch) dialog.findViewById(R.id.tone_switch);
        sound_switch = (Switch) dialog.findViewById(R.id.sound_switch);
        spike_switch = (Switch) dialog.findViewById(R.id.spike_switch);
        seekBar = (SeekBar) dialog.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);

        // Together with the lower clamp in onProgressChanged, this keeps the threshold within
        // 1..99.
        seekBar.setMax(99);

        // get the shared preferences data
        preferences = PreferenceManager.getDefaultSharedPreferences(this.activity);
        editor = preferences.edit();
        dialog.show();

        // Get the stored values from shared preferences
        sound = preferences.getBoolean("sound2", true);
        tone = preferences.getBoolean("radar", false);
        spike = preferences.getBoolean("spike", true);
        range = preferences.getInt("seekValue", 50);
        // The switch label carries the threshold, for example "(50%)", so the value stays visible
        // next to the seekbar.
        spike_switch.setText(this.activity.getString(R.string.change) + " (" + String.valueOf(range) + "%)");

        // Arrange the starting layout
        seekBar.setProgress(range);
        // The states are set before any listener is attached, so loading them writes nothing and
        // shows no toast.
        sound_switch.setChecked(sound);
        tone_switch.setChecked(tone);
        spike_switch.setChecked(spike);
        // The threshold can be changed only while spike alerts are on.
        seekBar.setEnabled(spike);

        // Handles the actions when the user toggles each switch
        sound_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning sound on clears "radar" in storage and unchecks the tone switch; if tone
                // was on, its listener runs the off branch and writes "radar" false again.
                if (isChecked) {
                    editor.putBoolean("sound2", isChecked);
                    editor.putBoolean("radar", false);
                    editor.commit();
                    tone_switch.setChecked(false);
                    Toast.makeText(Dialog_EMF_Sound.this.activity, Dialog_EMF_Sound.this.activity.getString(R.string.settingsound1), Toast.LENGTH_LONG).show();
                } else {
                    editor.putBoolean("sound2", isChecked);
                    editor.commit();
                }
            }
        });

        tone_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Tone excludes both other modes; unchecking spike_switch here also runs its
                // listener, which disables the seekbar.
                if (isChecked) {
                    editor.putBoolean("sound2", false);
                    editor.putBoolean("radar", isChecked);
                    editor.putBoolean("spike", false);
                    editor.commit();
                    sound_switch.setChecked(false);
                    spike_switch.setChecked(false);
                    Toast.makeText(Dialog_EMF_Sound.this.activity, Dialog_EMF_Sound.this.activity.getString(R.string.settingsound2), Toast.LENGTH_LONG).show();
                } else {
                    editor.putBoolean("radar", isChecked);
                    editor.commit();
                }
            }
        });

        spike_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Spike and tone cannot both be on, so enabling spike clears "radar" and unchecks
                // tone, and the threshold becomes editable.
                if (isChecked) {
                    editor.putBoolean("radar", false);
                    editor.putBoolean("spike", isChecked);
                    editor.commit();
                    tone_switch.setChecked(false);
                    Toast.makeText(Dialog_EMF_Sound.this.activity, Dialog_EMF_Sound.this.activity.getString(R.string.settingsound3), Toast.LENGTH_LONG).show();
                    seekBar.setEnabled(true);
                } else {
                    editor.putBoolean("spike", isChecked);
                    editor.commit();
                    // The threshold is locked while spike alerts are off.
                    seekBar.setEnabled(false);
                }
            }
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        range = progress;
        // A progress of 0 becomes 1, so the threshold is never 0%.
        if(range < 1) {
            range = 1;
        }
        spike_switch.setText(activity.getString(R.string.change) + " (" + String.valueOf(range) + "%)");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The label follows every move, but only the final value of the drag is committed.
        editor.putInt("seekValue", range);
        editor.commit();
    }

}
