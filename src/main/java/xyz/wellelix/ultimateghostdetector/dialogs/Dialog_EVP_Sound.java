/*
 * Shows the EVP audio settings dialog with two independent switches, "filters" and "click", both
 * on by default. The stored states are loaded into the switches before listeners are attached.
 * Each toggle then saves its own key and shows a toast for the new state.
 */
package xyz.wellelix.ultimateghostdetector.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import xyz.wellelix.ultimateghostdetector.R;

// This class handles the custom dialogs in the evp section - advanced settings

public class Dialog_EVP_Sound {

    /**
     * The listeners use this activity to build toasts and read their strings.
     */
    private Activity activity;
    /**
     * One editor is shared by both switch listeners.
     */
    private SharedPreferences.Editor editor;

    public void showDialog(Activity activity, Dialog dialog) {
        dialog.setContentView(R.layout.dialog_evp_sound);

        // try to set the background
        try{
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
        }catch(NullPointerException e){
            // This exception has nothing to do here
        }

        this.activity = activity;

        Switch filters_switch = (Switch) dialog.findViewById(R.id.filters_switch);
        Switch click_switch = (Switch) dialog.findViewById(R.id.click_switch);

        // get the shared preferences data
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.activity);
        editor = preferences.edit();
        dialog.show();

        // Get the stored values from shared preferences
        boolean filters = preferences.getBoolean("filters", true);
        boolean click = preferences.getBoolean("click", true);

        // Arrange the starting layout
        filters_switch.setChecked(filters);
        // The listeners are attached only after this, so opening the dialog shows no toast and
        // writes nothing.
        click_switch.setChecked(click);

        // Handles the actions when the user toggles each switch
        filters_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("filters", isChecked);
                // apply updates the in-memory preferences at once and writes them to disk
                // asynchronously.
                editor.apply();
                if (isChecked) {
                        Toast.makeText(Dialog_EVP_Sound.this.activity, Dialog_EVP_Sound.this.activity.getString(R.string.settingevpsound2), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(Dialog_EVP_Sound.this.activity, Dialog_EVP_Sound.this.activity.getString(R.string.settingevpsound3), Toast.LENGTH_LONG).show();
                    }
                }
        });

        // Works like the filters switch but uses the "click" key, with its own toast strings for
        // on and off.
        click_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("click", isChecked);
                editor.apply();
                if (isChecked) {
                    Toast.makeText(Dialog_EVP_Sound.this.activity, Dialog_EVP_Sound.this.activity.getString(R.string.settingevpsound4), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(Dialog_EVP_Sound.this.activity, Dialog_EVP_Sound.this.activity.getString(R.string.settingevpsound5), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
