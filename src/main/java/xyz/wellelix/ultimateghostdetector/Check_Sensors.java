/*
 * Runs a timed check of four motion and field sensors and records which of them produced data.
 * While the activity is in the foreground, onResume registers the listener at the fastest rate and
 * onSensorChanged adds every event to per-sensor totals. Pressing play starts a progress loop on
 * the main-thread Handler that ticks every 33 ms. When the tick limit is reached, endofCalibration
 * marks each sensor whose total is still zero, chooses a full, partial or failed result and fades
 * the rows in. The check button reruns with cleared totals and a longer window unless everything
 * passed. The continue button saves one flag per sensor to the default shared preferences and
 * closes the screen.
 */
package xyz.wellelix.ultimateghostdetector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Check_Sensors extends Activity implements SensorEventListener {

	private Activity mActivity;
	private Context context;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private SensorManager sensorManager;
	private Handler mHandler = new Handler ();
	/**
	 * Running sums of the absolute x, y and z accelerometer values; a sum stays zero only if that
	 * axis never reported a nonzero value.
	 */
	private double [] axisSums;
	/**
	 * Magnitude of the most recent magnetic field event, kept between events only as scratch
	 * space.
	 */
	private double strength;
	
	/**
	 * Progress ticks completed in the current run; reset by reTest.
	 */
	private int counter = 0;
	/**
	 * Tick limit of a run. At 33 ms per tick, 30 ticks is about one second; each retry adds 30.
	 */
	private int stop = 30;
	/**
	 * Gates the progress loop: the runnable reposts itself only while this is true.
	 */
	private boolean handle = false;
	/**
	 * Set only when endofCalibration finds every total nonzero; the check button then refuses to
	 * retest.
	 */
	private boolean allok;

	
	// User Interface
	
	private TextView text;
	/**
	 * Captured from the layout before any setText, so the failure message can be restored after a
	 * partial result has replaced it.
	 */
	private CharSequence failText;
	private TextView accelx;
	private TextView accely;
	private TextView accelz;
	private TextView grav;
	private TextView lin;
	private TextView magnet;
	private TextView calibrating;
	private ImageView play_btn;
	private Button info_btn;
	private Button check_btn;
	private Button continue_btn;
	private ImageView accelx_check;
	private ImageView accely_check;
	private ImageView accelz_check;
	private ImageView grav_check;
	private ImageView linear_check;
	private ImageView magnet_check;
	private LinearLayout layout_click;
	private RelativeLayout layout_btn;
	private RelativeLayout layout_cali;
	
	// Values
	
	private int magnetic;
	/**
	 * Gravity and linear acceleration count their events, while magnetic sums field magnitudes;
	 * only zero versus nonzero matters to the result.
	 */
	private int gravity;
	private int linear;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_sensors);
		init();
		findViews();
        // Hides the start area, shows the progress text and starts the tick loop; sensor totals
        // keep growing whether or not this has been pressed.
        play_btn.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		layout_click.setVisibility (View.GONE);
        		calibrating.setVisibility(View.VISIBLE);
        		handle = true;
        		allok = false;
        		mHandler.post(sampling_runnable);
        	}
        });
        info_btn.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		Intent intent = new Intent();
				intent.setClass(getApplicationContext(), Info_Sensors.class);
				startActivity(intent);
        	}
        });
        check_btn.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// After a full pass a retest is refused with a message; otherwise reTest clears
        		// everything and samples again for longer.
        		if (allok) {
        			Toast.makeText(context, getString(R.string.check_no), Toast.LENGTH_LONG).show();
        		} else {
        			reTest();
        		}
        	}
        });
        continue_btn.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// The sensor check is not shown again; store which sensors delivered data
        		editor.putBoolean("sensor_check",false);
        		// Each flag is true exactly when the matching total is nonzero, which mirrors the
        		// marks endofCalibration draws.
        		editor.putBoolean("accel_x", (axisSums[0] == 0) ? false : true);
        		editor.putBoolean("accel_y", (axisSums[1] == 0) ? false : true); 
        		editor.putBoolean("accel_z", (axisSums[2] == 0) ? false : true);
        		editor.putBoolean("gravity_check", (gravity == 0) ? false : true);
        		editor.putBoolean("linear_check", (linear == 0) ? false : true);
        		editor.putBoolean("magnet_check", (magnetic == 0) ? false : true);
        		// apply writes the preferences in the background, so finish does not wait on disk.
        		editor.apply();
        		finish();
        	}
        });
	}

	private void init () {
		// Totals start at zero here; a sensor that never sends an event leaves its total at zero,
		// and that is what marks it as failed.
		axisSums = new double[3];
		mActivity = this;
		context = mActivity.getApplicationContext();
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		editor = preferences.edit();
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		gravity = 0;
		linear = 0;
		magnetic = 0;
	}
	
	private void findViews () {
		play_btn = findViewById(R.id.play_btn);
		layout_click = findViewById(R.id.layout_click);
		calibrating = findViewById(R.id.calibrating);
		layout_cali = findViewById(R.id.layout_cali);
		layout_click.setVisibility (View.VISIBLE);
		accelx_check = findViewById(R.id.accelx_check);
		accely_check = findViewById(R.id.accely_check);
		accelz_check = findViewById(R.id.accelz_check);
		grav_check = findViewById(R.id.grav_check);
		linear_check = findViewById(R.id.linear_check);
		magnet_check = findViewById(R.id.magnet_check);
		accelx = findViewById(R.id.accelx);
		accely = findViewById(R.id.accely);
		accelz = findViewById(R.id.accelz);
		grav = findViewById(R.id.grav);
		lin = findViewById(R.id.linear);
		magnet = findViewById(R.id.magnet);
		layout_btn = findViewById(R.id.layout_btn);
		info_btn = findViewById(R.id.info_btn);
		check_btn = findViewById(R.id.check_btn);
		continue_btn = findViewById(R.id.continue_btn);
		text = findViewById(R.id.sensors_message);
		// Reads the layout's text now, before endofCalibration can overwrite it.
		failText = text.getText();
	}
	
	private void reTest () {
		// Clears all totals and raises the limit before reposting the loop. For example, the first
		// retry uses 60 ticks, about two seconds, and the second uses 90.
		axisSums[0] = 0.0f;
		axisSums[1] = 0.0f;
		axisSums[2] = 0.0f;
		magnetic = 0;
		gravity = 0;
		linear = 0;
		handle = true;
		allok = false;
		// Each retry samples for longer
		stop += 30;
		counter = 0;
		// Marks are cleared too, so a sensor that reports this time loses its old cross
		accelx_check.setImageResource(R.drawable.ok);
		accely_check.setImageResource(R.drawable.ok);
		accelz_check.setImageResource(R.drawable.ok);
		grav_check.setImageResource(R.drawable.ok);
		linear_check.setImageResource(R.drawable.ok);
		magnet_check.setImageResource(R.drawable.ok);
		// Result rows, buttons and message are hidden during the run and shown again by
		// endofCalibration.
		layout_btn.setVisibility (View.INVISIBLE);
		layout_cali.setVisibility (View.INVISIBLE);
		text.setVisibility (View.INVISIBLE);
		mHandler.post(sampling_runnable);		
	}
	
	/**
	 * Each tick reposts itself 33 ms later while counter is at most stop. After the tick where
	 * counter exceeds stop, it clears handle and evaluates the results.
	 */
	private final Runnable sampling_runnable = new Runnable() {	
		@Override
		public void run() {	
			if (handle) {
				counter++;
				if (counter <= stop) {
				mHandler.postDelayed (sampling_runnable,33);
				// Integer percentage: with stop at 30, tick 15 shows 50%; after one retry, with
				// stop at 60, tick 15 shows 25%.
				calibrating.setText(getString(R.string.clicktocalibrate2) + ": " + 
				String.valueOf(100 * counter / stop) + "%");
				} else {
					handle = false;
					endofCalibration();
				}
			}
		}
	};
	
	private void endofCalibration () {
		// Makes the results visible before choosing marks and message; animate then fades them in.
		layout_cali.setVisibility (View.VISIBLE);
		layout_btn.setVisibility (View.VISIBLE);
		if (axisSums[0] == 0) {
			// x axis malfunction
			accelx_check.setImageResource(R.drawable.ex);
		}
		if (axisSums[1] == 0) {
			accely_check.setImageResource(R.drawable.ex);
		}
		if (axisSums[2] == 0) {
			accelz_check.setImageResource(R.drawable.ex);
		}
		if (gravity == 0) {
			// Gravity Sensor not present
			grav_check.setImageResource(R.drawable.ex);
		}
		if (linear == 0) {
			// Linear Sensor not present
			linear_check.setImageResource(R.drawable.ex);
		}
		if (magnetic == 0) {
			// Magnetic field sensor not present
			magnet_check.setImageResource(R.drawable.ex);
		}
		// Full compatibility needs all three axes and all three other sensors nonzero.
		// Semi-compatible means the axes and magnetic field reported but gravity or linear did
		// not. Any other case shows the layout's failure text.
		if (axisSums[0] != 0 && axisSums[1] != 0 &&
				axisSums[2] != 0 && magnetic != 0 &&
				gravity != 0 && linear != 0) {
			// Device is compatible with everything
			allok = true;
		} else if (axisSums[0] != 0 && axisSums[1] != 0 &&
				axisSums[2] != 0 && magnetic != 0 &&
				(gravity == 0 || linear == 0)) {
			// Reached when all three axes and the magnetic field reported, but gravity or linear
			// acceleration did not.
			text.setText(getString(R.string.devicesemicompatible2));
			text.setVisibility (View.VISIBLE);
		} else {
			text.setText(failText);
			text.setVisibility (View.VISIBLE);
		}
		// Runs on every outcome, including a full pass where no message is shown.
		animate();
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Locks the activity while updating the shared totals.
		synchronized (this) {
			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				// Field magnitude is the Euclidean length of the three components; for example,
				// components 30, 40 and 0 give 50.
				strength = Math.sqrt(event.values[0] * event.values[0]
				+ event.values[1] * event.values[1]
				+ event.values[2] * event.values[2]);
				// The compound assignment converts the sum back to int, dropping the fraction: 0
				// plus 45.7 becomes 45, and 0 plus 0.6 stays 0.
				magnetic += strength;
			}
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				// Absolute values are summed so readings of opposite sign add up instead of
				// cancelling toward zero.
				axisSums[0] = axisSums[0] + Math.abs(event.values[0]);
				axisSums[1] = axisSums[1] + Math.abs(event.values[1]);
				axisSums[2] = axisSums[2] + Math.abs(event.values[2]);
			}
			if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
				// Only the arrival of an event counts here, not its values.
				linear++;	
			}
			if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
				gravity++;	
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Unregistering here, in onPause and in onStop means totals grow only while the screen is
		// in the foreground.
		sensorManager.unregisterListener(this);
		super.onDestroy();
	}
	

	@Override
	protected void onPause() {
		sensorManager.unregisterListener(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Each sensor type is registered inside its own try, so an exception for one type does not
		// stop the others from registering.
		try {
		sensorManager.registerListener(this,sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),SensorManager.SENSOR_DELAY_FASTEST);
		} catch (Exception e) {
			// The magnetic field sensor is unavailable.
		}
		try {
		sensorManager.registerListener(this,sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_FASTEST);
		} catch (Exception e) {
			// The Accelerometer is unavailable.
		}
		try {
		sensorManager.registerListener(this,sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY),SensorManager.SENSOR_DELAY_FASTEST);
		} catch (Exception e) {
			// The Gravity sensor is unavailable.
		}
		try {
		sensorManager.registerListener(this,sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION),
		SensorManager.SENSOR_DELAY_FASTEST);
		} catch (Exception e) {
			// The Linear sensor is unavailable.
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		sensorManager.unregisterListener(this);
		super.onStop();
	}
	
	public void animate () {
		// Each label and its mark share one animation object, so they fade in together.
		AlphaAnimation magnet_anim = new AlphaAnimation(0, 1);
		magnet_anim.setDuration(100);
		// Fill-after keeps each view fully opaque once its fade ends.
		magnet_anim.setFillAfter(true);
		magnet.startAnimation(magnet_anim);
		magnet_check.startAnimation(magnet_anim);
		AlphaAnimation accelx_anim = new AlphaAnimation(0, 1);
		accelx_anim.setDuration(100);
		// Offsets step by 100 ms with 100 ms durations, so rows appear one after another: magnetic
		// first, then x, y, z, gravity and linear, then the buttons at 600 ms. The whole sequence
		// ends at 700 ms.
		accelx_anim.setStartOffset(100);
		accelx_anim.setFillAfter(true);
		accelx.startAnimation(accelx_anim);
		accelx_check.startAnimation(accelx_anim);
		AlphaAnimation accely_anim = new AlphaAnimation(0, 1);
		accely_anim.setDuration(100);
		accely_anim.setStartOffset(200);
		accely_anim.setFillAfter(true);
		accely.startAnimation(accely_anim);
		accely_check.startAnimation(accely_anim);
		AlphaAnimation accelz_anim = new AlphaAnimation(0, 1);
		accelz_anim.setDuration(100);
		accelz_anim.setStartOffset(300);
		accelz_anim.setFillAfter(true);
		accelz.startAnimation(accelz_anim);
		accelz_check.startAnimation(accelz_anim);
		AlphaAnimation grav_anim = new AlphaAnimation(0, 1);
		grav_anim.setDuration(100);
		grav_anim.setStartOffset(400);
		grav_anim.setFillAfter(true);
		grav.startAnimation(grav_anim);
		grav_check.startAnimation(grav_anim);
		AlphaAnimation linear_anim = new AlphaAnimation(0, 1);
		linear_anim.setDuration(100);
		linear_anim.setStartOffset(500);
		linear_anim.setFillAfter(true);
		lin.startAnimation(linear_anim);
		linear_check.startAnimation(linear_anim);
		AlphaAnimation continue_anim = new AlphaAnimation(0, 1);
		continue_anim.setDuration(100);
		continue_anim.setStartOffset(600);
		continue_anim.setFillAfter(true);
		// All three buttons share the last animation and appear together.
		info_btn.startAnimation(continue_anim);
		continue_btn.startAnimation(continue_anim);
		check_btn.startAnimation(continue_anim);
	}
}
