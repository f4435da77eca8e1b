/*
 * Serves as the launcher screen. Each tool image opens its activity, but while the "sensor_check"
 * preference is true (its default) the sensor-based tools open Check_Sensors instead. Once that
 * preference is false, the stored per-sensor flags only decide which warning toasts appear before
 * the tool starts. Each tool launch calls rate(), which bumps a persisted counter that onResume
 * reads to decide whether to show a rating dialog. onResume also starts a Handler-driven state
 * machine that flickers the title between a normal and a red view with hum and click sounds, and
 * onPause and onDestroy stop it through the shared type field.
 */
package xyz.wellelix.ultimateghostdetector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.Random;

import xyz.wellelix.ultimateghostdetector.dialogs.Dialog_Rate;
import xyz.wellelix.ultimateghostdetector.dialogs.Dialog_Rate_Never;

public class Intro extends Activity {
	private Button about_btn, more_btn, options_btn;
	private ImageView emf_advanced, emf_simple, motion_advanced, evp_advanced, multi, radar;
	private Context context;
	private View title, title_red;
	private Random r;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	/**
	 * lamp_sound gates every sound method; done marks that the two SoundPools and their samples
	 * exist for this instance, so neither findViews nor onResume loads them twice.
	 */
	private boolean lamp_sound, done = false;
	private SoundPool sp, sp_tink;
	/**
	 * Sample IDs returned by SoundPool.load, later passed to play.
	 */
	private int tink, hum;
	/**
	 * Created during field initialisation on the main thread, so animation_runnable runs on the UI
	 * thread and may change view visibility directly.
	 */
	private Handler mHandler = new Handler();
	/**
	 * type drives animation_runnable: -1 means a start is pending, 0 means pick a pattern on the
	 * next run, 1 to 4 a running pattern, and -2 stopped. stage is the step within a pattern.
	 * spIDtink and spID hold the last stream IDs from play, and the sound methods treat the
	 * initial 1993 as meaning no stream was started yet.
	 */
	private int stage = -1, type = 0, spIDtink = 1993, spID = 1993;
	private Activity mActivity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);
		// init must run before findViews, because findViews loads sounds through context.
		init();
		findViews();
		

		emf_advanced.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// getBoolean defaults to true, so until the key is stored, tapping a sensor tool
				// opens the sensor check screen instead of the tool.
				if(preferences.getBoolean("sensor_check", true)){
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), Check_Sensors.class);
					startActivity(intent);
				}else{
					// Once checks are done, a missing magnetometer only shows a warning and turns
					// off the "spike" preference; EMF still opens.
					if(!preferences.getBoolean("magnet_check", false)){
						Toast.makeText(context, getString(R.string.sensor_not_emf), Toast.LENGTH_LONG).show();
						editor.putBoolean("spike", false);
						editor.apply();
					}
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), EMF.class);
					startActivity(intent);
				}
				// Counts every tap, including taps routed to Check_Sensors.
				rate();
			}
		});
		
		emf_simple.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(preferences.getBoolean("sensor_check", true)){
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), Check_Sensors.class);
					startActivity(intent);
				}else{
					if(!preferences.getBoolean("magnet_check", false)){
						Toast.makeText(context, getString(R.string.sensor_not_emf), Toast.LENGTH_LONG).show();
					}
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), EMF_Simple.class);
					startActivity(intent);
				}
				rate();
			}
		});
		
		motion_advanced.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(preferences.getBoolean("sensor_check", true)){
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), Check_Sensors.class);
					startActivity(intent);
				}else{
					// Warns only when neither the full accelerometer set (x, y, z) nor the gravity
					// plus linear pair is flagged. For example, accel_y false with gravity_check
					// and linear_check true shows no toast.
					if(!(preferences.getBoolean("accel_x", false) && preferences.getBoolean("accel_y", false) && preferences.getBoolean("accel_z", false)) &&
							!(preferences.getBoolean("gravity_check", false) && preferences.getBoolean("linear_check", false))){
						Toast.makeText(context, getString(R.string.sensor_not_accel), Toast.LENGTH_LONG).show();
					}
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), Motion.class);
					startActivity(intent);
				}
				rate();
			}
		});
		
		evp_advanced.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// EVP opens without any sensor check.
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), EVP.class);
				startActivity(intent);
				rate();
			}
		});
		
		multi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(preferences.getBoolean("sensor_check", true)){
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), Check_Sensors.class);
					startActivity(intent);
				}else{
					// Stricter than the Motion check, because all five flags must be true. The
					// same example with accel_y false shows the toast here, and the magnetometer
					// check below may add a second toast.
					if(!(preferences.getBoolean("accel_x", false) && preferences.getBoolean("accel_y", false) && preferences.getBoolean("accel_z", false) &&
							preferences.getBoolean("gravity_check", false) && preferences.getBoolean("linear_check", false))){
						Toast.makeText(context, getString(R.string.sensor_not_accel), Toast.LENGTH_LONG).show();
					}
					if(!preferences.getBoolean("magnet_check", false)){
						Toast.makeText(context, getString(R.string.sensor_not_emf), Toast.LENGTH_LONG).show();
					}
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), Multi.class);
					startActivity(intent);
				}
				rate();
			}
		});
		
		radar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				Intent intent = new Intent();
				//Show the tutorial first until it has been seen
				if(preferences.getBoolean("radar_tutorial", true)){
					intent.setClass(getApplicationContext(), Radar_Tutorial.class);
				}else{
					intent.setClass(getApplicationContext(), Radar.class);
				}
				DisplayMetrics display_metrics_check = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(display_metrics_check);
			    // This is the screen width in dp. For example, 480 px at 240 dpi gives
			    // 480 / 1.5 = 320, which is under 350, so the density is lowered.
			    float width_dp= display_metrics_check.widthPixels/(context.getResources().getDisplayMetrics().densityDpi/160f);
				//Shrink the density on narrow hdpi screens so the Radar fits
				if(width_dp < 350.0 && display_metrics_check.density == 1.5f){
					try {
						display_metrics_check.density = 1.3f;
						// setTo overwrites the app Resources' display metrics, so the activity
						// started below is laid out at density 1.3.
						getResources().getDisplayMetrics().setTo(display_metrics_check);
						// This flag is only staged on the shared editor. The apply inside rate()
						// below writes it, and setMetrics reads it on the next resume to restore
						// the saved density.
						editor.putBoolean("metrics_changed", true);
					}catch(Exception e){
						Toast.makeText(context, "Error setting dimensions", Toast.LENGTH_SHORT).show();
					}
				}
					
				startActivity(intent);
				rate();
			}
		});

		more_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
				startActivity(intent);
			}
		});
		
		about_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), About.class);
				startActivity(intent);
			}
		});
		
		options_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), Main_Settings.class);
				startActivity(intent);
			}
		});
		
		// Checked at creation as well, so with the flag still true the sensor check opens before
		// any tap.
		if(preferences.getBoolean("sensor_check", true)){
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), Check_Sensors.class);
			startActivity(intent);
		}
		
	//end onCreate()	
	}
	
	/**
	 * lamp_sound is read here and read again in onResume, so a changed setting takes effect on
	 * return to this screen.
	 */
	private void init(){
		mActivity = this;
		context = mActivity.getApplicationContext();
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		editor = preferences.edit();
		lamp_sound = preferences.getBoolean("lamp", true);
	}
	
	private void findViews(){
		emf_advanced = (ImageView) findViewById(R.id.emf_advanced);
		emf_simple = (ImageView) findViewById(R.id.emf_simple);
		motion_advanced = (ImageView) findViewById(R.id.motion_advanced);
		evp_advanced = (ImageView) findViewById(R.id.evp_advanced);
		multi = (ImageView) findViewById(R.id.multi);
		radar = (ImageView) findViewById(R.id.radar);

		title =   findViewById(R.id.title);
		title_red =   findViewById(R.id.title_red);

		// Source of the random pattern choice in animation_runnable.
		r = new Random();

		about_btn = (Button) findViewById(R.id.about_btn);
		more_btn = (Button) findViewById(R.id.more_btn);
		options_btn = (Button) findViewById(R.id.options_btn);
		
		//making sure only made once
		if (!done) {
			// Each pool allows one stream; giving hum and click separate pools lets a click play
			// while the hum is running.
			sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
			sp_tink = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
			tink = sp_tink.load(context, R.raw.lamp_click, 1);
			hum = sp.load(context, R.raw.electric_hum, 1);
			done = true;
		}
	}
	
	/**
	 * Reads, increments and writes back "rate_count" with apply. The apply also writes any other
	 * change staged on the shared editor, such as metrics_changed from the Radar click.
	 */
	public void rate(){
		int rate_count = preferences.getInt("rate_count", 0);
		rate_count = rate_count + 1;
		editor.putInt("rate_count", rate_count);
		editor.apply();
	}
	
	/**
	 * Stops the previous click stream if one was started, then plays at 0.3 volume on both
	 * channels with priority 0, no loop and normal rate. The returned stream ID is kept for the
	 * next stop.
	 */
	public void tink(){
		if(lamp_sound){
			if(spIDtink != 1993){
				sp_tink.stop(spIDtink);
			}
			spIDtink = sp_tink.play(tink, 0.3f, 0.3f, 0, 0, 1.0f);
		}
	}
	
	/**
	 * Does nothing when lamp sounds are off, and before the first play it stops nothing because
	 * the ID still holds its initial value.
	 */
	public void tink_off(){
		if(lamp_sound){
			if(spIDtink != 1993){
				sp_tink.stop(spIDtink);
			}
		}
	}
	
	public void hum(){
		if(lamp_sound){
			if(spID != 1993){
				sp.stop(spID);
			}
			// Same scheme as tink() at 0.2 volume on the hum pool.
			spID = sp.play(hum, 0.2f, 0.2f, 0, 0, 1.0f);
		}
	}
	
	public void hum_off(){
		if(lamp_sound){
			if(spID != 1993){
				sp.stop(spID);
			}
		}
	}
	
	@Override
	protected void onDestroy(){
		//Stops the animation from running further
		type = -2;
		//Stopping sound in case it was still running
		hum_off();
		tink_off();
		// The pools are released after the stop calls, and done stays true, so this instance never
		// recreates them.
		sp.release();
		sp_tink.release();
		super.onDestroy();
	}
	
	@Override
	protected void onPause(){
		//Stops the animation from running further
		type = -2;
		// Setting type to -2 alone would leave one posted run pending. If onResume came before it
		// ran, type would already be -1 again and two chains would flicker at once; removing it
		// keeps a single chain.
		mHandler.removeCallbacks(animation_runnable);
		//Stopping sound in case it was still running
		hum_off();
		tink_off();
		super.onPause();
	}
	
	@Override
	protected void onResume(){
		// Resets the title in case pausing interrupted a pattern while the red view was showing.
		title.setVisibility(View.VISIBLE);
		title_red.setVisibility(View.INVISIBLE);
		if(!done){
			sp = new SoundPool(1, AudioManager.STREAM_MUSIC,0);
			sp_tink = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
			tink = sp_tink.load(context, R.raw.lamp_click, 1);
			hum = sp.load(context, R.raw.electric_hum, 1);
			done = true;
		}
		
		//Animation
		type = -1;
		// The first run only switches type to 0 and waits 3 seconds before a pattern starts.
		mHandler.post(animation_runnable);

		//Reload preferences if they are missing
		if(preferences == null){
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
			editor = preferences.edit();
		}
		lamp_sound = preferences.getBoolean("lamp", true);
		
		// Defaults to true; the rating dialogs appear only while it stays true.
		if(preferences.getBoolean("show_rate_new", true)){
			int rate_count = preferences.getInt("rate_count", 0);
			if(rate_count > 0){
				// Fires at counts 5, 10, 15, 20 and so on. && binds tighter than ||, so 5 matches
				// the first test and later multiples of 5 above 8 match the second; 9 fails
				// because 9 % 5 is 4.
				if(rate_count == 5 || rate_count > 8 && (rate_count % 5
						== 0) ){
					// show_never selects which dialog variant is shown.
					if(preferences.getBoolean("show_never", false)){
						Dialog_Rate_Never dialog_rate_never = new Dialog_Rate_Never();
						Dialog dialog = new Dialog(mActivity);
						dialog_rate_never.showDialog(mActivity, dialog);
						// Incrementing right away moves the count off the trigger value (5 becomes
						// 6), so resuming again does not reopen the dialog.
						rate();
					}else{
						Dialog_Rate dialog_rate = new Dialog_Rate();
						Dialog dialog = new Dialog(mActivity);
						dialog_rate.showDialog(mActivity, dialog);
						rate();
					}
				}
			}
		}
		
		// Runs on every resume, so leaving the Radar restores the density changed in the radar
		// click handler.
		setMetrics();
		
		//Starting onResume() from super class last
		super.onResume();
	}
	
	private void setMetrics(){
	    //Store the original density once and restore it if it was changed for the Radar
	    if(!preferences.getBoolean("metrics", false)){
			// Density is read from the default display and saved with commit, which writes
			// synchronously.
			DisplayMetrics display_metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(display_metrics);
			editor.putFloat("density", display_metrics.density);
			editor.putBoolean("metrics", true);
			editor.commit();
	    }
		if(preferences.getBoolean("metrics_changed", false)){
			try {
				DisplayMetrics display_metrics_check = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(display_metrics_check);
				// Rebuilds metrics from the display and replaces only the density with the saved
				// value, falling back to 1.5 if none was stored.
				display_metrics_check.density = preferences.getFloat("density", 1.5f);
				getResources().getDisplayMetrics().setTo(display_metrics_check);
			}catch(Exception e){
				Toast.makeText(context, "Error setting dimensions", Toast.LENGTH_SHORT).show();
			}
			// Cleared even when restoring failed, so a restore is tried once per density change.
			editor.putBoolean("metrics_changed", false);
			editor.commit();
		}
	}

    //Flickers the title between normal and red with lamp sounds
    private final Runnable animation_runnable = new Runnable() {
		@Override
		public void run() {
			// After type becomes 0 here, no pattern branch below matches, so this run only
			// schedules the next one 3 seconds later.
			if (type == -1) {
				type = 0;
				mHandler.postDelayed(animation_runnable, 3000);
			} else if (type == 0) {
				//Pick a random flicker pattern from 1 to 4
				type = 1 + r.nextInt(4);
				// stage -1 makes the chosen pattern start in this same run, with the hum and a 500
				// ms lead-in.
				stage = -1;
			}

			// Each pattern advances stage once per run, toggles the two title views, clicks on
			// each switch to red and reschedules itself. Its last stage restores the normal title,
			// stops the hum, sets type to 0 and waits before the next pick. Pattern 1 flickers for
			// 500+50+200+50+50+50 = 900 ms, then rests 3500 ms.
			if (type == 1) {
				if (stage == -1) {
					stage++;
					hum();
					mHandler.postDelayed(animation_runnable, 500);
				} else if (stage == 0) {
					title.setVisibility(View.INVISIBLE);
					title_red.setVisibility(View.VISIBLE);
					stage++;
					tink();
					mHandler.postDelayed(animation_runnable, 50);
				} else if (stage == 1) {
					title.setVisibility(View.VISIBLE);
					title_red.setVisibility(View.INVISIBLE);
					stage++;
					mHandler.postDelayed(animation_runnable, 200);
				} else if (stage == 2) {
					title.setVisibility(View.INVISIBLE);
					title_red.setVisibility(View.VISIBLE);
					stage++;
					tink();
					mHandler.postDelayed(animation_runnable, 50);
				} else if (stage == 3) {
					title.setVisibility(View.VISIBLE);
					title_red.setVisibility(View.INVISIBLE);
					stage++;
					mHandler.postDelayed(animation_runnable, 50);
				} else if (stage == 4) {
					title.setVisibility(View.INVISIBLE);
					title_red.setVisibility(View.VISIBLE);
					stage++;
					tink();
					mHandler.postDelayed(animation_runnable, 50);
				} else if (stage == 5) {
					title.setVisibility(View.VISIBLE);
					title_red.setVisibility(View.INVISIBLE);
					type = 0;
					hum_off();
					mHandler.postDelayed(animation_runnable, 3500);
				}
			} else if (type == 2) {
				if (stage == -1) {
					stage++;
					hum();
					mHandler.postDelayed(animation_runnable, 500);
				} else if (stage == 0) {
					title.setVisibility(View.INVISIBLE);
					title_red.setVisibility(View.VISIBLE);
					stage++;
					tink();
					mHandler.postDelayed(animation_runnable, 200);
				} else if (stage == 1) {
					title.setVisibility(View.VISIBLE);
					title_red.setVisibility(View.INVISIBLE);
					type = 0;
					hum_off();
					tink();
					mHandler.postDelayed(animation_runnable, 5000);
				}
			} else if (type == 3) {
				if (stage == -1) {
					stage++;
					hum();
					mHandler.postDelayed(animation_runnable, 500);
				} else if (stage == 0) {
					title.setVisibility(View.INVISIBLE);
					title_red.setVisibility(View.VISIBLE);
					stage++;
					tink();
					mHandler.postDelayed(animation_runnable, 50);
				} else if (stage == 1) {
					title.setVisibility(View.VISIBLE);
					title_red.setVisibility(View.INVISIBLE);
					stage++;
					mHandler.postDelayed(animation_runnable, 200);
				} else if (stage == 2) {
					title.setVisibility(View.INVISIBLE);
					title_red.setVisibility(View.VISIBLE);
					stage++;
					tink();
					mHandler.postDelayed(animation_runnable, 50);
				} else if (stage == 3) {
					title.setVisibility(View.VISIBLE);
					title_red.setVisibility(View.INVISIBLE);
					stage++;
					mHandler.postDelayed(animation_runnable, 50);
				} else if (stage == 4) {
					title.setVisibility(View.INVISIBLE);
					title_red.setVisibility(View.VISIBLE);
					stage++;
					tink();
					mHandler.postDelayed(animation_runnable, 50);
				} else if (stage == 5) {
					title.setVisibility(View.VISIBLE);
					title_red.setVisibility(View.INVISIBLE);
					stage++;
					mHandler.postDelayed(animation_runnable, 200);
				} else if (stage == 6) {
					title.setVisibility(View.INVISIBLE);
					title_red.setVisibility(View.VISIBLE);
					stage++;
					tink();
					mHandler.postDelayed(animation_runnable, 50);
				} else if (stage == 7) {
					title.setVisibility(View.VISIBLE);
					title_red.setVisibility(View.INVISIBLE);
					type = 0;
					hum_off();
					mHandler.postDelayed(animation_runnable, 5500);
				}
			}  else if (type == 4) {
				if (stage == -1) {
					stage++;
					hum();
					mHandler.postDelayed(animation_runnable, 500);
				} else if (stage == 0) {
					title.setVisibility(View.INVISIBLE);
					title_red.setVisibility(View.VISIBLE);
					stage++;
					tink();
					mHandler.postDelayed(animation_runnable, 100);
				} else if (stage == 1) {
					title.setVisibility(View.VISIBLE);
					title_red.setVisibility(View.INVISIBLE);
					stage++;
					mHandler.postDelayed(animation_runnable, 100);
				} else if (stage == 2) {
					title.setVisibility(View.INVISIBLE);
					title_red.setVisibility(View.VISIBLE);
					stage++;
					tink();
					mHandler.postDelayed(animation_runnable, 1000);
				} else if (stage == 3) {
					title.setVisibility(View.VISIBLE);
					title_red.setVisibility(View.INVISIBLE);
					type = 0;
					hum_off();
					tink();
					mHandler.postDelayed(animation_runnable, 1500);
				}
			}  else if (type == 5) {
				if (stage == -1) {
					stage++;
					hum();
					mHandler.postDelayed(animation_runnable, 500);
				} else if (stage == 0) {
					title.setVisibility(View.INVISIBLE);
					title_red.setVisibility(View.VISIBLE);
					stage++;
					tink();
					mHandler.postDelayed(animation_runnable, 50);
				} else if (stage == 1) {
					title.setVisibility(View.VISIBLE);
					title_red.setVisibility(View.INVISIBLE);
					type = 0;
					hum_off();
					tink();
					mHandler.postDelayed(animation_runnable, 4000);
				}
			}
		}
	};
}
