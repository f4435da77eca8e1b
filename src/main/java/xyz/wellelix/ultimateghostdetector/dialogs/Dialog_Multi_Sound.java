/*
 * Shows a combined sound settings dialog. It has one group keyed by "sound2", "radar", "spike" and
 * "seekValue", a motion group, and switches for filters and click sounds. Each group has a sound
 * switch and a spike switch, and the spike switch's seek bar sets a percentage shown in that
 * switch's label. showDialog reads every value from default shared preferences, fills the widgets,
 * then attaches listeners that write each change back with apply. In the first group the tone
 * switch excludes the sound and spike switches, and a listener that unchecks a partner switch
 * fires that partner's own listener. The motion keys "motionSound2" and "spikerange" are also used
 * by Dialog_Motion_Sound, so both dialogs edit the same stored values.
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

public class Dialog_Multi_Sound implements SeekBar.OnSeekBarChangeListener {

    private SeekBar seekBar, seekBar_motion;

    private Activity activity;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private Switch tone_switch;
    private Switch spike_switch;
    private Switch spike_switch_motion;
    private Switch sound_switch;
    private Switch sound_switch_motion;

    /**
     * Spike percentages for the two groups, kept at 1 or more by onProgressChanged.
     */
    private int range, range_motion;

    private boolean tone;
    private boolean spike, spike_motion;
    private boolean sound, sound_motion;

    public void showDialog(Activity activity, Dialog dialog) {
        dialog.setContentView(R.layout.dialog_multi_sound);

        try {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
        } catch (NullPointerException ignored) {
        }

        this.activity = activity;

        tone_switch = dialog.findViewById(R.id.tone_switch);

        sound_switch = dialog.findViewById(R.id.sound_switch);
        spike_switch = dialog.findViewById(R.id.spike_switch);

        seekBar = dialog.findViewById(R.id.seekBar);
        // This object listens to both seek bars and tells them apart by view id in its callbacks.
        seekBar.setOnSeekBarChangeListener(this);
        // Progress 0..99 is used directly as the percentage, with 0 raised to 1.
        seekBar.setMax(99);

        sound_switch_motion = dialog.findViewById(R.id.sound_switch_motion);
        spike_switch_motion = dialog.findViewById(R.id.spike_switch_motion);

        seekBar_motion = dialog.findViewById(R.id.seekBar_motion);
        seekBar_motion.setOnSeekBarChangeListener(this);
        seekBar_motion.setMax(99);

        prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);

        editor = prefs.edit();

        sound = prefs.getBoolean("sound2", false);
        tone = prefs.getBoolean("radar", false);
        spike = prefs.getBoolean("spike", false);

        range = prefs.getInt("seekValue", 50);

        // The label is set before setProgress, and any onProgressChanged that setProgress triggers
        // rewrites it the same way, since activity and the switch are already assigned.
        spike_switch.setText(this.activity.getString(R.string.change) + " (" + String.valueOf(range) + "%)");
        seekBar.setProgress(range);

        sound_switch.setChecked(sound);
        tone_switch.setChecked(tone);
        spike_switch.setChecked(spike);

        // Each seek bar is enabled only while its spike switch is on, here and in the spike
        // listeners.
        seekBar.setEnabled(spike);



        // The default for "motionSound2" here is false, while Dialog_Motion_Sound reads the same
        // key with default true, so an unset value shows differently in each dialog.
        sound_motion = prefs.getBoolean("motionSound2", false);
        // The motion spike flag is stored under "spikeSoundOn_motion", a different key from the
        // "motionSpike" that Dialog_Motion_Sound uses.
        spike_motion = prefs.getBoolean("spikeSoundOn_motion", true);

        range_motion = prefs.getInt("spikerange", 85);

        spike_switch_motion.setText(this.activity.getString(R.string.change) + " (" + String.valueOf(range_motion) + "%)");
        seekBar_motion.setProgress(range_motion);

        sound_switch_motion.setChecked(sound_motion);
        spike_switch_motion.setChecked(spike_motion);

        seekBar_motion.setEnabled(spike_motion);

        // Listeners are attached only after all setChecked calls above, so loading stored state
        // writes nothing and shows no toast.
        sound_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Turning sound on clears "radar" first, then unchecks the tone switch; that
                    // fires the tone listener with false, which writes "radar" false again.
                    editor.putBoolean("sound2", isChecked);
                    editor.putBoolean("radar", false);
                    editor.apply();
                    tone_switch.setChecked(false);
                    Toast.makeText(Dialog_Multi_Sound.this.activity, Dialog_Multi_Sound.this.activity.getString(R.string.settingsound1), Toast.LENGTH_LONG).
                            show();
                } else {
                    editor.putBoolean("sound2", isChecked);
                    editor.apply();
                }
            }
        });

        tone_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Tone on turns off both sound and spike. Preferences are written first, then
                    // the two switches are unchecked. Their own listeners then write false again
                    // and, for spike, disable the seek bar.
                    editor.putBoolean("sound2", false);
                    editor.putBoolean("radar", isChecked);
                    editor.putBoolean("spike", false);
                    editor.apply();
                    sound_switch.setChecked(false);
                    spike_switch.setChecked(false);
                    Toast.makeText(Dialog_Multi_Sound.this.activity, Dialog_Multi_Sound.this.activity.getString(R.string.settingsound2), Toast.LENGTH_LONG).
                            show();
                } else {
                    editor.putBoolean("radar", isChecked);
                    editor.apply();
                }
            }
        });

        spike_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Spike and tone exclude each other, but spike and sound may both be on.
                    editor.putBoolean("radar", false);
                    editor.putBoolean("spike", isChecked);
                    editor.apply();
                    tone_switch.setChecked(false);
                    Toast.makeText(Dialog_Multi_Sound.this.activity, Dialog_Multi_Sound.this.activity.getString(R.string.settingsound3), Toast.LENGTH_LONG).
                            show();
                    seekBar.setEnabled(true);
                } else {
                    editor.putBoolean("spike", isChecked);
                    editor.apply();
                    seekBar.setEnabled(false);
                }
            }
        });

        sound_switch_motion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The motion switches do not exclude each other and change no switch in the
                    // first group.
                    editor.putBoolean("motionSound2", isChecked);
                    editor.apply();
                    Toast.makeText(Dialog_Multi_Sound.this.activity, Dialog_Multi_Sound.this.activity.getString(R.string.settingsound4), Toast.LENGTH_LONG).
                            show();
                } else {
                    editor.putBoolean("motionSound2", isChecked);
                    editor.apply();
                }
            }
        });

        spike_switch_motion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor.putBoolean("spikeSoundOn_motion", isChecked);
                    editor.apply();
                    Toast.makeText(Dialog_Multi_Sound.this.activity, Dialog_Multi_Sound.this.activity.getString(R.string.settingsound6), Toast.LENGTH_LONG).
                            show();
                    seekBar_motion.setEnabled(true);
                } else {
                    editor.putBoolean("spikeSoundOn_motion", isChecked);
                    editor.apply();
                    seekBar_motion.setEnabled(false);
                }
            }
        });

        Switch filters_switch = dialog.findViewById(R.id.filters_switch);
        Switch click_switch = dialog.findViewById(R.id.click_switch);

        // Filters and click default to on when not yet stored.
        boolean filters = prefs.getBoolean("filters", true);
        boolean click = prefs.getBoolean("click", true);

        filters_switch.setChecked(filters);
        click_switch.setChecked(click);

        filters_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved before the toast, which shows a different message for on and off.
                editor.putBoolean("filters", isChecked);
                editor.apply();
                if (isChecked) {
                    Toast.makeText(Dialog_Multi_Sound.this.activity, Dialog_Multi_Sound.this.activity.getString(R.string.settingevpsound2), Toast.LENGTH_LONG).
                            show();
                } else {
                    Toast.makeText(Dialog_Multi_Sound.this.activity, Dialog_Multi_Sound.this.activity.getString(R.string.settingevpsound3), Toast.LENGTH_LONG).
                            show();
                }
            }
        });

        click_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("click", isChecked);
                editor.apply();
                if (isChecked) {
                    Toast.makeText(Dialog_Multi_Sound.this.activity, Dialog_Multi_Sound.this.activity.getString(R.string.settingevpsound4), Toast.LENGTH_LONG).
                            show();
                } else {
                    Toast.makeText(Dialog_Multi_Sound.this.activity, Dialog_Multi_Sound.this.activity.getString(R.string.settingevpsound5), Toast.LENGTH_LONG).
                            show();
                }
            }
        });

        dialog.show();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.seekBar:
                // Example: progress 0 gives 1 and shows "(1%)"; progress 73 shows "(73%)".
                range = progress;
                if (range < 1) {
                    range = 1;
                }
                spike_switch.setText(activity.getString(R.string.change) + " (" + String.valueOf(range) + "%)");
                break;
            case R.id.seekBar_motion:
                range_motion = progress;
                if (range_motion < 1) {
                    range_motion = 1;
                }
                spike_switch_motion.setText(activity.getString(R.string.change) + " (" + String.valueOf(range_motion) + "%)");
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
                // Each range is saved only when its drag ends, under "seekValue" or "spikerange";
                // Dialog_Motion_Sound also saves its range under "spikerange".
                editor.putInt("seekValue", range);
                editor.apply();
                break;
            case R.id.seekBar_motion:
                editor.putInt("spikerange", range_motion);
                editor.apply();
                break;
        }
    }
}
