/*
 * Lets the user set the simple EMF screen's vibration, keep-screen-on and background options, and
 * saves each change at once in the default SharedPreferences. onCreate binds the views. getData
 * then reads the stored values (vibration true, screen false and background 1 when absent) and
 * creates the shared editor. setData puts those values into the widgets, and only after that are
 * the switch listeners attached. The about, help and calibration buttons open other screens or a
 * dialog and store nothing.
 */
package xyz.wellelix.ultimateghostdetector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class EMF_Simple_Settings extends Activity implements AdapterView.OnItemSelectedListener {

	private Switch vibration_switch, screen_switch;
	private Button cali_button;
	private Spinner spinner_back;
	private Button about, help;
	private boolean vibration, screen; 
	private int background;
	private final Context context = this;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emf_simple_settings);
		
		spinner_back = (Spinner) findViewById(R.id.spinner_back);
		vibration_switch = (Switch) findViewById(R.id.vibration_switch);
		screen_switch = (Switch) findViewById(R.id.screen_switch);
		about = (Button) findViewById(R.id.about);
		help = (Button) findViewById(R.id.help);
		cali_button = (Button) findViewById(R.id.cali_btn);
		// The spinner listener writes through editor, which getData creates a few lines later.
		// When setSelection in setData fires onItemSelected, the restored position is stored back
		// unchanged.
		spinner_back.setOnItemSelectedListener(this);
		
		getData();
		setData();
		
		// This listener is attached after setData, so restoring the saved state with setChecked
		// neither rewrites the preference nor shows the vibration toast.
		vibration_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean on) {
				// getData reads this same key, with default true. apply writes in the background,
				// so the listener does not wait for disk.
				editor.putBoolean("svibration_simple", on);
			    editor.apply();
				if (on == true) {
					Toast.makeText(context, getString(R.string.vib), Toast.LENGTH_LONG).show();
				}
			}
		});
			
		screen_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean on) {
				editor.putBoolean("screen_simple", on);
				editor.apply();
			}
		});
			
		cali_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showCali();
			}
		});
		
		about.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(),About.class);
				startActivity(intent);
			}
		});
			
		help.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(),Help_EMF_Simple.class);
				startActivity(intent);
			}
		});
			
	} 
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if(parent.getId() == R.id.spinner_back){
			// The stored value is the zero-based list position, so the order of the spinner's
			// entries decides what each number means.
			background = spinner_back.getSelectedItemPosition();
			editor.putInt("background_simple", background);
			editor.apply();
		}
	}
		
	/**
	 * Shows the calibration text with a single OK button. The button only closes the dialog and
	 * changes no setting.
	 */
	private void showCali() {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(R.string.cali1);
		alert.setMessage(R.string.cali2);
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		AlertDialog dialog = alert.create();
		dialog.show();
	}
		
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
		
	private void getData() {
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = preferences.edit();
			
		vibration = preferences.getBoolean("svibration_simple", true);
		background = preferences.getInt("background_simple", 1);
		screen = preferences.getBoolean("screen_simple", false);
	}
	
	private void setData() {
		vibration_switch.setChecked(vibration);
		screen_switch.setChecked(screen);
		spinner_back.setSelection(background);
	}
		
}
