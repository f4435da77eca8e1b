/*
 * Shows a dialog whose seekbar sets the maximum of the electromagnetic field scale, kept in shared
 * preferences under "srange". showDialog must run first, because it creates the label and the
 * editor that the seekbar callbacks use. While dragging, the value is snapped to steps of 10 and
 * shown. It is written back only when the finger is lifted, and the top value 1500 is labelled
 * "Autoscale".
 */
package xyz.wellelix.ultimateghostdetector.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import xyz.wellelix.ultimateghostdetector.R;

// This class handles the seekbar in the electromagnetic field section - max limit

public class Dialog_EMF_Limit implements SeekBar.OnSeekBarChangeListener {

    private TextView textView;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Current limit: 150 by default, and a multiple of 10 between 150 and 1500 once the seekbar
     * has moved.
     */
    private int range;

    public void showDialog(Activity activity, Dialog dialog) {
        dialog.setContentView(R.layout.dialog_limit);

        // try to set the background
        try{
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
        }catch(NullPointerException e){
            // This exception has nothing to do here
        }

        textView = (TextView) dialog.findViewById(R.id.range);
        Switch gravity_switch = (Switch) dialog.findViewById(R.id.gravity_switch);
        gravity_switch.setVisibility(View.GONE);

        // Set layout
        SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);

        // Progress 0..1350 plus an offset of 150 gives 150..1500, and the last step, 1500, stands
        // for autoscale.
        seekBar.setMax(1350); // Autoscale included

        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        editor = preferences.edit();
        range = preferences.getInt("srange", 150);
        textView.setText(String.valueOf(range));
        // Undoes the offset, so a stored 400 gives progress 250; if this moves the bar,
        // onProgressChanged runs and recomputes range from the progress.
        seekBar.setProgress(range - 150);
        if (range == 1500) {
            textView.setText("Autoscale");
        } else
            textView.setText(Integer.toString(range));

        dialog.show();

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Integer division drops the units digit before scaling back: progress 257 gives 25, then
        // 250, then 400.
        range = (progress / 10);
        range = range * 10;
        range = range + 150;
        if (range == 1500)
            textView.setText("Autoscale");
        else
            textView.setText(Integer.toString(range));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        // Only the value at the end of a drag is saved, and commit writes it synchronously.
        editor.putInt("srange", range);
        editor.commit();

    }
}
