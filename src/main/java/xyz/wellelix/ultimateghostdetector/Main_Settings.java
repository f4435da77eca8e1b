/*
 * Shows a settings screen with a lamp switch and three colour spinners, filled from the default
 * shared preferences, and writes each change straight back to them. getData loads the stored
 * values and the preferences object, the editor is created from it, and setData then puts the
 * values on the widgets. The switch listeners are attached only after setData, so restoring the
 * lamp state writes nothing. The second switch is not stored at all: it opens the Check_Sensors
 * screen and ends this one.
 */
package xyz.wellelix.ultimateghostdetector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;

public class Main_Settings extends Activity implements AdapterView.OnItemSelectedListener {
    private final Context context = this;
    private boolean lamp;
    /**
     * Each colour is stored as the selected spinner position, so it is an index into that
     * spinner's entries, with 2 used when nothing is stored yet.
     */
    private int color_emf, color_multi, color_motion;
    private Spinner spinner_emf, spinner_motion, spinner_multi;
    private Switch check_switch, lamp_switch;

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_settings);

        spinner_emf = (Spinner) findViewById(R.id.spinner_emf);
        spinner_motion = (Spinner) findViewById(R.id.spinner_motion);
        spinner_multi = (Spinner) findViewById(R.id.spinner_multi);

        lamp_switch = (Switch) findViewById(R.id.lamp_switch);
        check_switch = (Switch) findViewById(R.id.check_switch);

        // One listener serves all three spinners and onItemSelected tells them apart by view id.
        spinner_emf.setOnItemSelectedListener(this);
        spinner_multi.setOnItemSelectedListener(this);
        spinner_motion.setOnItemSelectedListener(this);

        getData();
        // preferences is only assigned inside getData, so the editor can only be created after it;
        // it exists before setData, whose spinner selections may already call onItemSelected.
        editor = preferences.edit();
        setData();

        // apply keeps the new value in memory at once and writes it to disk in the background,
        // whereas the spinners use commit, which writes before returning.
        lamp_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                editor.putBoolean("lamp", arg1);
                editor.apply();
            }
        });

        check_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            // This switch acts as a button: any change opens Check_Sensors and closes this screen
            // instead of saving a setting.
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                check_switch.setChecked(false);
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), Check_Sensors.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        // The position read back equals the position argument. Choosing the third entry of
        // spinner_emf, for example, stores 2 under color_emf.
        switch (parent.getId()) {
            case R.id.spinner_multi:
                color_multi = spinner_multi.getSelectedItemPosition();
                editor.putInt("color_multi", color_multi);
                editor.commit();
                break;
            case R.id.spinner_emf:
                color_emf = spinner_emf.getSelectedItemPosition();
                editor.putInt("color_emf", color_emf);
                editor.commit();
                break;
            case R.id.spinner_motion:
                color_motion = spinner_motion.getSelectedItemPosition();
                editor.putInt("color_motion", color_motion);
                editor.commit();
                break;
            default:
                break;
        }
    }

    public void onNothingSelected(AdapterView<?> arg0) {

    }

    private void getData() {
        // The default shared preferences are the same store read by getDefaultSharedPreferences
        // anywhere else in the app.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        lamp = preferences.getBoolean("lamp", true);

        color_multi = preferences.getInt("color_multi", 2);
        color_emf = preferences.getInt("color_emf", 2);
        color_motion = preferences.getInt("color_motion", 2);
    }

    private void setData() {
        lamp_switch.setChecked(lamp);

        // setSelection can later fire onItemSelected, which only commits the same index back.
        spinner_emf.setSelection(color_emf);
        spinner_multi.setSelection(color_multi);
        spinner_motion.setSelection(color_motion);
    }
}
