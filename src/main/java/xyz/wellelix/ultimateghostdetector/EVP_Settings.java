/*
 * Shows the settings screen for the EVP detector and keeps its choices in the app's default
 * SharedPreferences. onCreate reads the saved values into fields through getData and pushes them
 * onto the widgets through setData. It then attaches listeners that write each change back under
 * the keys "filters", "click", "screen_evp" and "background_evp". One editor, created in onCreate,
 * is shared by every listener, so it must exist before any callback runs.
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
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

public class EVP_Settings extends Activity implements AdapterView.OnItemSelectedListener {

    /**
     * Kept as a field so the anonymous listeners, where this means the listener itself, can still
     * reach the activity for toasts.
     */
    private final Context context = this;

    private Spinner spinner_back;
    private Button about, help;
    private Switch filters_switch;
    private Switch click_switch;
    private Switch screen_switch;

    /**
     * These hold the values loaded by getData until setData applies them to the widgets.
     */
    private int background;
    private boolean filters;
    private boolean click;
    private boolean screen;

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    /**
     * Method to Create and Initialize Starting Activity
     *
     * @param savedInstanceState
     */
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.evp_settings);

        // Initialize Visual Elements Variables
        spinner_back = (Spinner) findViewById(R.id.spinner_back);
        screen_switch = (Switch) findViewById(R.id.screen_switch);
        about = (Button) findViewById(R.id.about);
        help = (Button) findViewById(R.id.help);
        filters_switch = (Switch) findViewById(R.id.filters_switch);
        click_switch = (Switch) findViewById(R.id.click_switch);

        spinner_back.setOnItemSelectedListener(this);

        // getData assigns preferences, so it has to run before preferences.edit() on the next
        // line, or that call would fail on a null reference.
        getData();
        editor = preferences.edit();
        // Runs before the switch listeners are attached, so restoring the saved states neither
        // rewrites the preferences nor shows toasts.
        setData();

        // Set Feature To Filters Switch
        filters_switch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("filters", isChecked);
                editor.apply();
                // The toast text is chosen from the new state: settingevpsound2 when turned on,
                // settingevpsound3 when turned off.
                if (isChecked)
                    Toast.makeText(context, getString(R.string.settingevpsound2), Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(context, getString(R.string.settingevpsound3), Toast.LENGTH_LONG).show();
            }
        });

        // Set Feature To Click Switch
        click_switch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("click", isChecked);
                editor.apply();
                if (isChecked)
                    Toast.makeText(context, getString(R.string.settingevpsound4), Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(context, getString(R.string.settingevpsound5), Toast.LENGTH_LONG).show();
            }
        });

        // Set Feature To Screen Switch
        screen_switch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("screen_evp", isChecked);
                // commit writes to storage synchronously, whereas the other switches use apply,
                // which writes in the background.
                editor.commit();
            }
        });

        // Set Feature To About Button
        about.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent();
                // The application context is enough to resolve an explicit intent to a class in
                // this package.
                intent.setClass(getApplicationContext(), About.class);
                startActivity(intent);
            }
        });

        // Set Feature To Help Button
        help.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent();
                intent.setClass(getApplicationContext(), Help_EVP.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Set Feature To Spinner - Allow User To Select The Background
     * Picture He Like From Exist Option In Spinner
     *
     * @param parent   to hold the Parent Data
     * @param view     to hold the View Data
     * @param position to hold the Clicked Position
     * @param id       to hold the Clicked ID
     */
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The check is needed because the activity itself is the listener, so the source view is
        // told apart by its id.
        if (parent.getId() == R.id.spinner_back) {
            // The stored value is the zero-based entry index, so picking the third picture saves
            // 2.
            background = spinner_back.getSelectedItemPosition();
            editor.putInt("background_evp", background);
            editor.commit();
        }
    }

    /**
     * When the selection is cleared, the stored background is left as it was.
     */
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Method to Get Saved Data
     */
    private void getData() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        filters = preferences.getBoolean("filters", true);
        click = preferences.getBoolean("click", true);
        // When nothing is saved yet, every switch starts on and the background defaults to index
        // 1, the second spinner entry.
        background = preferences.getInt("background_evp", 1);
        screen = preferences.getBoolean("screen_evp", true);
    }

    /**
     * Method to Set Saved Data
     */
    private void setData() {
        filters_switch.setChecked(filters);
        click_switch.setChecked(click);
        screen_switch.setChecked(screen);
        // The saved index must fall within the spinner's entries for this selection to succeed.
        spinner_back.setSelection(background);
    }
}
