/*
 * Shows the radar settings dialog and keeps two preferences in step with it: a dot type picked
 * with one of three radio buttons and a detection rate picked on a seek bar. showDialog sets the
 * layout, wires both listeners, then loads the saved values into the widgets. A radio change is
 * saved at once. A seek bar move only relabels the rate until the touch ends, when
 * onStopTrackingTouch writes the last position. Both listeners use the editor field that
 * showDialog assigns, so showDialog must run before any change can be saved.
 */
package xyz.wellelix.ultimateghostdetector.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import xyz.wellelix.ultimateghostdetector.R;

/**
 * Presents a dialog with options for radar
 */
public class Dialog_Radar implements SeekBar.OnSeekBarChangeListener {

    private SeekBar seekBar;
    private TextView detection_text;
    private RadioGroup radioGroup;

    private RadioButton radioButton_0;
    private RadioButton radioButton_1;
    private RadioButton radioButton_2;

    private Activity activity;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    private int rate;
    private int dot_type;

    public void showDialog(Activity activity, Dialog dialog) {
        dialog.setContentView(R.layout.dialog_radar);
        try {
            // getWindow can return null; in that case the custom background is skipped and the
            // dialog still shows.
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
        } catch (NullPointerException e) {
        }

        this.activity = activity;

        seekBar = (SeekBar) dialog.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);
        // Progress runs from 0 to 5, and each step indexes the fixed list of rates the labels show
        // rather than being a frequency itself.
        seekBar.setMax(5);

        detection_text = (TextView) dialog.findViewById(R.id.radar_detection_text);

        radioGroup = (RadioGroup) dialog.findViewById(R.id.radar_radiogroup);

        radioButton_0 = (RadioButton) dialog.findViewById(R.id.radioButton_0);
        radioButton_1 = (RadioButton) dialog.findViewById(R.id.radioButton_1);
        radioButton_2 = (RadioButton) dialog.findViewById(R.id.radioButton_2);

        // The listener is registered before editor is assigned, but it first fires from the
        // setChecked calls below, which run after editor is set.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == radioButton_0.getId()) {
                    editor.putInt("dot_type", 0);
                    editor.apply();
                } else if (checkedId == radioButton_1.getId()) {
                    editor.putInt("dot_type", 1);
                    editor.apply();
                } else {
                    editor.putInt("dot_type", 2);
                    editor.apply();
                }
            }
        });

        preferences = PreferenceManager.getDefaultSharedPreferences(this.activity);
        editor = preferences.edit();

        dialog.show();


        dot_type = preferences.getInt("dot_type", 0);

        // A stored value outside 0 to 2 leaves no button checked.
        if (dot_type == 0) {
            radioButton_0.setChecked(true);
        } else if (dot_type == 1) {
            radioButton_1.setChecked(true);
        } else if (dot_type == 2) {
            radioButton_2.setChecked(true);
        }

        rate = preferences.getInt("detection_rate", 1); // default 1 Hz
        // setProgress also fires onProgressChanged, so rate and the label are updated through the
        // listener too; it does not fire onStopTrackingTouch, so loading writes nothing back.
        seekBar.setProgress(rate);

        if (rate == 0) {
            detection_text.setText("0.5 Hz");
        } else if (rate == 1) {
            detection_text.setText("1 Hz");
        } else if (rate == 2) {
            detection_text.setText("2 Hz");
        } else if (rate == 3) {
            detection_text.setText("5 Hz");
        } else if (rate == 4) {
            detection_text.setText("15 Hz");
        } else if (rate == 5) {
            detection_text.setText("30 Hz");
        }

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Holds the latest position so onStopTrackingTouch saves the value where the thumb was
        // released; e.g. dragging to 4 shows "15 Hz" and stores 4.
        this.rate = i;
        if (detection_text != null) {
            if (this.rate == 0) {
                detection_text.setText("0.5 Hz");
            } else if (this.rate == 1) {
                detection_text.setText("1 Hz");
            } else if (this.rate == 2) {
                detection_text.setText("2 Hz");
            } else if (this.rate == 3) {
                detection_text.setText("5 Hz");
            } else if (this.rate == 4) {
                detection_text.setText("15 Hz");
            } else if (this.rate == 5) {
                detection_text.setText("30 Hz");
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        editor.putInt("detection_rate", this.rate);
        // commit writes synchronously, unlike the apply used for the dot type.
        editor.commit();
    }
}
