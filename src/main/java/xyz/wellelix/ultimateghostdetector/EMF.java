/*
 * Reads the magnetometer plus either the gravity or the accelerometer sensor, and turns each
 * magnetic reading into a field-strength figure, three axis bars, a large bar and text. Readings
 * can optionally be averaged over the last ten samples. onSensorChanged updates those views and
 * the shared readings (strength, data, mGeomagnetic, mGravity). magneticOperations then feeds the
 * visible pager page, drives vibration, limit and spike beeps, recording and compass angles; it
 * runs either on every magnetic event or from a 33 ms Handler loop when sampling is on. onResume
 * loads every setting from SharedPreferences, builds the SoundPool and tone generator and
 * registers the sensors, and onPause and onStop undo that.
 */
package xyz.wellelix.ultimateghostdetector;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import xyz.wellelix.ultimateghostdetector.dialogs.Dialog_EMF_Limit;
import xyz.wellelix.ultimateghostdetector.dialogs.Dialog_EMF_Sound;
import xyz.wellelix.ultimateghostdetector.fragments.EMF_Screen_Compass;
import xyz.wellelix.ultimateghostdetector.fragments.EMF_Screen_Graph;
import xyz.wellelix.ultimateghostdetector.fragments.EMF_Screen_Graph_XYZ;
import xyz.wellelix.ultimateghostdetector.fragments.EMF_Screen_Radar;
import xyz.wellelix.ultimateghostdetector.utility.CustomBarHelper;
import xyz.wellelix.ultimateghostdetector.utility.CustomLargeBarHelper;
import xyz.wellelix.ultimateghostdetector.utility.Menu;
import xyz.wellelix.ultimateghostdetector.utility.Recorder;
import xyz.wellelix.ultimateghostdetector.utility.Tone_Generator;

/**
 * Registers itself as the sensor listener in onResume without a Handler, so events arrive on the
 * main looper, the same thread the sampling Handler posts to.
 */
public class EMF extends AppCompatActivity implements SensorEventListener {

	// Widget
	private TextView text_x;

	private TextView text_y;

	private TextView text_z;

	private TextView text_field;

	/**
	 * Bars for the x, y and z axes in that order, matching the indexes of data, AJXYZ and
	 * bar_progress.
	 */
	private RelativeLayout[] bars = new RelativeLayout[3];

	private RelativeLayout menu;

	private CustomBarHelper barHelper;

	private CustomLargeBarHelper largebarHelper;

	private EMF_Screen_Graph emf_screen_graph;

	private EMF_Screen_Graph_XYZ emf_screen_graph_xyz;

	private EMF_Screen_Compass emf_screen_compass;

	private EMF_Screen_Radar emf_screen_radar;

	public Button rec_btn;

	public Button sound_btn;

	public Button limit_btn;

	public Button ads_btn;

	// Indicates the size of the Bars
	private int[] bar_progress = new int[3];

	// Recorder
	private Recorder recorder;

	// sensor manager
	private SensorManager sensorManager;

	// application context
	private Context context;

	private Activity mActivity;

	// Handler for the sampling loop
	private Handler mHandler = new Handler();

	// Handler status
	private boolean handle = false;

	// is sampling on the handler enabled?
	private boolean sampling;

	// Vibrator
	private Vibrator v;

	// Tone generator
	Tone_Generator generator;

	// is sound on?
	private boolean soundOn;

	// is spike sound on?
	private boolean spikeOn;

	// is screen on
	private Boolean screenOn;

	// upper limit of the measuring range
	private int max_value;

	// field strength as percentage of max_value
	private int fieldB;

	// shared preference
	private SharedPreferences preferences;

	private SharedPreferences.Editor editor;

	private boolean vibOn = false;

	/**
	 * spID starts at 1993; playSound, playMax and the below-limit branch skip SoundPool.stop while
	 * it still holds that starting value, so nothing is stopped before the first beep.
	 */
	private int spID = 1993;

	private int beep;

	private int beep_max;

	private ViewPager viewPager;

	private boolean gauss = true;

	private boolean toneOn;

	private boolean toneStarted = false;

	private boolean antiJitter = true;

	private boolean vibReady;

	private boolean spike_sound = false;

	/**
	 * Used as the tone generator amplitude and as both channel volumes of the looping limit beep;
	 * playMax is only reached while it is above zero.
	 */
	private float tone = 1;

	private double freq = 200;

	private int startPlaying;

	/**
	 * -1 marks that no earlier reading exists yet, so the first spike check only stores the
	 * reading and plays nothing.
	 */
	private double previous_strength = -1;

	private double strength;

	private double tmp_strength;

	private double seekValue = 0;

	// Anti-Jitter
	private double AJStrength = 450;

	/**
	 * AJStrength starts at 450, the sum of these ten 45.0 slots. Each update subtracts the slot
	 * being replaced and adds the new value, so AJStrength always equals the sum of this array,
	 * and the first ten averages are pulled toward 45.
	 */
	private double[] AJStrengthArray = { 45.0, 45.0, 45.0, 45.0, 45.0, 45.0, 45.0, 45.0, 45.0, 45.0 };

	private double[] AJXYZ = { 0.0, 0.0, 0.0 };

	private double[] AJG = { 0.0, 0.0, 0.0 };

	/**
	 * Ring buffers of the last ten readings per axis; AJXYZ holds their sums and starts at zero to
	 * match these zero slots.
	 */
	private double[][] AJXYZArray = {
			{ 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 },
			{ 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 },
			{ 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 }
	};

	/**
	 * Shared by the gravity and accelerometer paths; onResume registers only one of those two
	 * sensors, so one stream fills these slots.
	 */
	private double[][] AJGravityArray = {
			{ 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 },
			{ 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 },
			{ 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 }
	};

	/**
	 * Next slot to overwrite, kept in 0..9 by wrapping after 9.
	 */
	private int AJCounter = 0;

	private int AJGCounter = 0;

	// Reduce the decimals so it will be nice and smooth
	DecimalFormat Format = new DecimalFormat("##0.00#");

	/**
	 * Points at the last magnetic event's values array, assigned by reference rather than copied.
	 */
	private float[] data = new float[3];

	/**
	 * Reused buffer for the averaged axes sent to the radar page, so no array is allocated per
	 * cycle.
	 */
	private float[] dataSec = new float[3];

	/**
	 * Azimuth, pitch and roll in degrees, refreshed by magneticOperations and read by the compass
	 * page.
	 */
	private final float[] mOrientationAngles = new float[3];

	private boolean emf_check;

	private boolean gravity_check;

	// for compass
	float[] mGravity;

	float[] mGeomagnetic = new float[3];

	// flag to check for recording status
	private boolean isRecording = false;

	private boolean isFlashOn = false;

	private boolean menu_visible = false;

	// Menu
	private Menu menu_helper;

	private ImageView menu_btn;

	private ImageView[] menu_btns = new ImageView[5];

	private View menu_view;

	// for flashlight
	public static Camera cam;

	private String cameraId;

	private CameraManager camManager;

	/**
	 * Request codes matched in onRequestPermissionsResult to tell the storage and camera requests
	 * apart.
	 */
	public static final int PERMISSION_STORAGE = 0;

	private static final int PERMISSION_CAMERA = 100;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_emf);

		// init must come before findViews, which passes mActivity and context to Menu and
		// Recorder.
		init();

		findViews();

		viewPager = (ViewPager) findViewById(R.id.pager);
		// The pages must exist before onResume, which calls setLimit and setColor on them.
		setupViewPager(viewPager);

		rec_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only when toggle returns true does the code ask for storage permission or start
				// recording.
				if (recorder.toggle()) {
					// getPermission starts recording at once if the permission is already held;
					// otherwise the request ends in onRequestPermissionsResult, which does not
					// start it.
					getPermission();
					recorder.reload();
				}
			}
		});

		limit_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Dialog_EMF_Limit limit = new Dialog_EMF_Limit();
				Dialog dialog = new Dialog(mActivity);
				limit.showDialog(mActivity, dialog);

				dialog.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// store the shared data
						max_value = preferences.getInt("srange", 150);
						// Re-reads the limit with the same default of 150 that onResume uses, so
						// the graph and magneticOperations agree immediately.
						emf_screen_graph.setLimit(max_value);
					}
				});
			}
		});

		sound_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Clears both tone flags and stops the generator while the dialog is open. On
				// dismiss setSound re-reads the flags, and since startPlaying is already past 10,
				// the tone restarts on the next magneticOperations call if it is still enabled.
				toneStarted = false;
				toneOn = false;

				generator.stopSound();
				Dialog_EMF_Sound sound = new Dialog_EMF_Sound();
				Dialog dialog = new Dialog(mActivity);
				sound.showDialog(mActivity, dialog);

				dialog.setOnDismissListener(new OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						setSound();
					}
				});
			}
		});

		menu_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// One button both opens and closes the menu, flipping the flag first and then
				// matching visibility and animation to it.
				menu_visible = !menu_visible;
				if (menu_visible) {
					menu.setVisibility(View.VISIBLE);
					menu_helper.animate();
				} else {
					menu.setVisibility(View.GONE);
					menu_helper.closeAnimate();
				}
			}
		});

		menu_view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap on the menu background always closes the menu.
				menu_visible = false;
				if (!menu_visible) {
					menu.setVisibility(View.GONE);
					menu_helper.closeAnimate();
				}
			}
		});

		menu_btns[0].setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each menu item closes the menu before acting.
				menu_visible = false;
				if (!menu_visible) {
					menu.setVisibility(View.GONE);
					menu_helper.closeAnimate();
				}

				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), EMF_Settings.class);
				startActivity(intent);
			}
		});

		menu_btns[1].setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				menu_visible = false;

				if (!menu_visible) {
					menu.setVisibility(View.GONE);
					menu_helper.closeAnimate();
				}

				// The torch is toggled only after the camera permission check passes.
				getPermissionCamera();
			}
		});

		menu_btns[2].setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				menu_visible = false;

				if (!menu_visible) {
					menu.setVisibility(View.GONE);
					menu_helper.closeAnimate();
				}

				// Turns the torch off before another app is started.
				if (isFlashOn) {
					flashLightOff();
				}

				Intent movetoCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

				try {
					// When no app handles image capture, resolveActivity gives null, and
					// dereferencing it lands in the catch with the toast. The resolved component
					// is launched as a plain launcher activity, so no photo result comes back
					// here.
					ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(movetoCamera, 0);

					Intent movetocameraIntent = new Intent();
					movetocameraIntent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
					movetocameraIntent.setAction(Intent.ACTION_MAIN);
					movetocameraIntent.addCategory(Intent.CATEGORY_LAUNCHER);

					startActivity(movetocameraIntent);
				} catch (Exception e) {
					Toast.makeText(context, "Unable to launch camera", Toast.LENGTH_LONG).show();
				}
			}
		});

		menu_btns[3].setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), Help_EMF.class);
				startActivity(intent);
			}
		});

		// setup tutorial
		if (preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		// Shows the tutorial on each start while "tutorial_emf" is true, which is also its
		// default.
		if (preferences.getBoolean("tutorial_emf", true)) {
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), Tutorial_EMF.class);
			startActivity(intent);
		}
	}

	private void setupViewPager(ViewPager viewPager) {
		ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

		emf_screen_graph = new EMF_Screen_Graph();
		emf_screen_graph_xyz = new EMF_Screen_Graph_XYZ();
		emf_screen_compass = new EMF_Screen_Compass();
		emf_screen_radar = new EMF_Screen_Radar();
		// After a recreation the pager shows the pages the fragment manager restored, so the fields
		// must point at those.
		for (Fragment page : getSupportFragmentManager().getFragments()) {
			if (page instanceof EMF_Screen_Graph) emf_screen_graph = (EMF_Screen_Graph) page;
			if (page instanceof EMF_Screen_Graph_XYZ) emf_screen_graph_xyz = (EMF_Screen_Graph_XYZ) page;
			if (page instanceof EMF_Screen_Compass) emf_screen_compass = (EMF_Screen_Compass) page;
			if (page instanceof EMF_Screen_Radar) emf_screen_radar = (EMF_Screen_Radar) page;
		}

		// This order fixes the page indexes that magneticOperations tests: 0 axis graph, 1
		// strength graph, 2 compass, 3 radar. Reordering here means updating those checks too.
		adapter.addFragment(emf_screen_graph_xyz, "0");
		adapter.addFragment(emf_screen_graph, "1");
		adapter.addFragment(emf_screen_compass, "2");
		adapter.addFragment(emf_screen_radar, "3");
		viewPager.setAdapter(adapter);
		// Opens on the strength graph.
		viewPager.setCurrentItem(1);
	}

	/**
	 * Holds pages and titles in the order addFragment is called; getItem and getPageTitle index
	 * both lists by that position.
	 */
	class ViewPagerAdapter extends FragmentPagerAdapter {
		private final List<Fragment> mFragmentList = new ArrayList<>();
		private final List<String> mFragmentTitleList = new ArrayList<>();

		public ViewPagerAdapter(FragmentManager manager) {
			super(manager);
		}

		@Override
		public Fragment getItem(int position) {
			return mFragmentList.get(position);
		}

		@Override
		public int getCount() {
			return mFragmentList.size();
		}

		public void addFragment(Fragment fragment, String title) {
			mFragmentList.add(fragment);
			mFragmentTitleList.add(title);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mFragmentTitleList.get(position);
		}
	}

	private void init() {
		mActivity = this;

		// create an context
		context = mActivity.getApplicationContext();

		// grab preferences
		preferences = PreferenceManager.getDefaultSharedPreferences(context);

		// get the sensor
		sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);

	}

	private void findViews() {

		// find texts, to display values
		text_x = (TextView) findViewById(R.id.text_x);

		text_y = (TextView) findViewById(R.id.text_y);

		text_z = (TextView) findViewById(R.id.text_z);

		text_field = (TextView) findViewById(R.id.text_field);

		// grab progress bars
		bars[0] = (RelativeLayout) findViewById(R.id.bar_red);

		bars[1] = (RelativeLayout) findViewById(R.id.bar_green);

		bars[2] = (RelativeLayout) findViewById(R.id.bar_blue);

		rec_btn = (Button) findViewById(R.id.rec_btn);

		sound_btn = (Button) findViewById(R.id.sound_btn);

		limit_btn = (Button) findViewById(R.id.limit_btn);

		menu_btn = (ImageView) findViewById(R.id.menu_btn);

		menu_btns[0] = (ImageView) findViewById(R.id.menu_btn2);
		menu_btns[1] = (ImageView) findViewById(R.id.menu_btn3);
		menu_btns[2] = (ImageView) findViewById(R.id.menu_btn4);
		menu_btns[3] = (ImageView) findViewById(R.id.menu_btn5);
		menu_btns[4] = (ImageView) findViewById(R.id.menu_btn6);

		menu_view = findViewById(R.id.menu_view);

		menu = (RelativeLayout) findViewById(R.id.menu);

		menu_helper = new Menu(mActivity, menu_btn, menu_btns, menu_view, menu);

		recorder = new Recorder(context, rec_btn, true);

		// the large bar (needs different handling)
		FrameLayout field_bar = (FrameLayout) findViewById(R.id.bar_field);

		View field_view = findViewById(R.id.field_view);

		// Small width
		int width = (int) ((getResources().getDimension(R.dimen.bars_width) - getResources().getDimension(R.dimen.bars_text))
				/ getResources().getDisplayMetrics().density);

		barHelper = new CustomBarHelper(bars, 3, getResources().getDisplayMetrics().density, width);

		// Large width
		int width_large = (int) (getResources().getDimension(R.dimen.bars_width_large) / getResources().getDisplayMetrics().density);

		largebarHelper = new CustomLargeBarHelper(field_bar, field_view,
				getResources().getDisplayMetrics().density, width_large);
	}

	/**
	 * The vibrator is fetched only when the "svibration" setting is on, and vibReady also needs
	 * the device to have one, so v.vibrate is never reached otherwise.
	 */
	private void setVibrator() {

		// vibration pattern
		if (preferences.getBoolean("svibration", true)) {
			v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
			vibReady = v.hasVibrator();
		} else {
			vibReady = false;
		}
	}

	/**
	 * Re-reads the sound settings and clears both sound latches, so the tone can restart and the
	 * limit beep can fire again.
	 */
	private void setSound() {
		toneOn = preferences.getBoolean("radar", false);

		toneStarted = false;

		spike_sound = false;

		soundOn = preferences.getBoolean("sound2", true);

		spikeOn = preferences.getBoolean("spike", true);

		// sensitivity for the spike sensor
		seekValue = preferences.getInt("seekValue", 50);
		// Maps the stored value onto 50 and up: 0 gives 50, the default 50 gives 75, and 100 gives
		// 100. At 100 the spike threshold equals the previous reading, so any reading that does
		// not drop beeps.
		seekValue = 50 + seekValue / 2;
	}

	/**
	 * Manages the sensor and the UpDater
	 */
	// Handles the sampling
	private final Runnable sampling_runnable = new Runnable() {

		@Override
		public void run() {

			// refresh values - if required
			// runs on the Main Thread, used for everything regarding graphics,
			// intents, etc...
			if (handle) {

				// force read the data
				if (sampling) {
					// magneticOperations runs from this loop only while sampling is on. Otherwise
					// onSensorChanged calls it per event, and handle is false, so this runnable
					// does nothing and is not reposted.
					magneticOperations();
				}

				// keep it alive .. refresh
				mHandler.postDelayed(this, 33); // 33 is 30FPS, 16 is about 60FPS
			}
		}
	};

	/**
	 * Perform test on the Magnetic Field
	 */
	private void magneticOperations() {

		// delay a few cycles before the tone starts
		if ((startPlaying > 10) && !toneStarted) {
			// startPlaying counts calls: the first 11 calls raise it from 0 to 11, and the 12th
			// starts the tone if toneOn is set.
			if (toneOn) {
				generator.setAmplitude(tone);
				generator.playSound();
				toneStarted = true;
			}

		} else if ((startPlaying <= 10) && !toneStarted) {
			startPlaying += 1;
		}

		// Only the page on screen receives data, using the indexes set in setupViewPager.
		if (viewPager.getCurrentItem() == 1) {
			emf_screen_graph.updateData(strength);
		} else if (viewPager.getCurrentItem() == 0) {
			emf_screen_graph_xyz.updateData(data);
		} else if (viewPager.getCurrentItem() == 2) {
			emf_screen_compass.updateRotation(mOrientationAngles);
		} else if (viewPager.getCurrentItem() == 3) {
			if (antiJitter) {
				// Sums divided by ten give the per-axis averages of the last ten readings.
				dataSec[0] = ((float) AJXYZ[0]) / 10;
				dataSec[1] = ((float) AJXYZ[1]) / 10;
				dataSec[2] = ((float) AJXYZ[2]) / 10;
				emf_screen_radar.updateData(dataSec);
			} else {
				emf_screen_radar.updateData(data);
			}
		}

		// vibration pattern

		if (strength >= max_value && vibReady && !vibOn) {
			// vibOn latches the crossing, so one 5000 ms vibration starts when the limit is
			// reached and is cancelled when strength falls below it, instead of restarting every
			// cycle.
			vibOn = true;
			v.vibrate(5000);
		}

		if (strength < max_value && vibReady && vibOn) {

			vibOn = false;
			v.cancel();
		}

		// sound pattern
		if (strength >= max_value && soundOn && !spike_sound) {
			// spike_sound latches the crossing; playMax loops its beep until the branch below
			// stops it.
			spike_sound = true;
			if (tone > 0) {
				playMax();
			}
		}

		if (strength < max_value && soundOn) {
			if (spike_sound) {
				spike_sound = false;

				if (spID != 1993) {

					sp.stop(spID);
				}

			}
			// With sound on, spikes are checked only below the limit, since at or above it the
			// looping limit beep plays.
			if (spikeOn) {

				if (previous_strength == -1.0) {

					previous_strength = strength;
				} else {

					// A spike is any reading at or above 100 * previous / seekValue. Example: with
					// seekValue 75 and a previous reading of 60, the threshold is 80.
					// previous_strength always moves to the newest reading, so each sample is
					// compared only with the one before it.
					if (strength >= ((100 * previous_strength) / seekValue)) {
						playSound();
					}
					previous_strength = strength;
				}
			}
		}

		// With sound off, spikes are checked at any strength; the two blocks never both run in one
		// call because they require opposite soundOn values.
		if (spikeOn && !soundOn) {

			if (previous_strength == -1.0) {

				previous_strength = strength;
			} else {

				if (strength >= ((100 * previous_strength) / seekValue)) {
					playSound();
				}
				previous_strength = strength;
			}
		}

		// store for recording
		if (isRecording) {
			// take into account gauss or microtesla
			if (gauss) {
				// Microtesla divided by 100 gives gauss, so 250 uT is stored as 2.5 G. The raw
				// reading is stored, not the ten-sample average.
				recorder.appendData(strength / 100, data[0] / 100, data[1] / 100, data[2] / 100);
			} else {
				recorder.appendData(strength, data[0], data[1], data[2]);
			}
		}

		// calculate pitch, roll, azimuth
		if (mGravity != null && mGeomagnetic != null) {

			float R[] = new float[9];
			float I[] = new float[9];
			boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
			if (success) {
				SensorManager.getOrientation(R, mOrientationAngles);
				// getOrientation fills radians, which are converted in place to degrees.
				mOrientationAngles[0] = (float) Math.toDegrees(mOrientationAngles[0]);
				mOrientationAngles[1] = (float) Math.toDegrees(mOrientationAngles[1]);
				mOrientationAngles[2] = (float) Math.toDegrees(mOrientationAngles[2]);
			}
		}
	}

	// to customize the app background as per the user settings
	private void setStuff() {
		// Background index 0..3, default 1; any other stored value leaves the layout background
		// unchanged.
		RelativeLayout parent = (RelativeLayout) findViewById(R.id.magnetometer_layout);

		int pos = preferences.getInt("background", 1);

		try {
			if (pos == 0) {
				parent.setBackgroundResource(R.drawable.back);
			} else if (pos == 1) {
				parent.setBackgroundResource(R.drawable.back2);
			} else if (pos == 2) {
				parent.setBackgroundResource(R.drawable.back3);
			} else if (pos == 3) {
				parent.setBackgroundResource(R.drawable.back4);
			}
		} catch (Exception ignored) {
			Toast.makeText(context, getString(R.string.failed), Toast.LENGTH_LONG).show();
		}

		// The keep-screen-on flag follows the "screen" setting; onPause and onDestroy clear it
		// only when that setting was on.
		screenOn = preferences.getBoolean("screen", false);
		if (!screenOn) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * On sensor changed
	 */
	@Override
	synchronized public void onSensorChanged(SensorEvent event) {

		// magnetic field readings
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {

			// Vector magnitude; for example axes (30, 40, 0) give 50.
			strength = Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1]
					+ event.values[2] * event.values[2]);

			// data shares the event's array, so later reads see whatever values that array holds.
			data = event.values;

			if (antiJitter) {
				// ANTI-JITTER: moving sum over the last 10 samples
				AJStrength -= AJStrengthArray[AJCounter];
				// The slot and AJStrength change together, so the sum stays consistent with the
				// ring buffer.
				AJStrengthArray[AJCounter] = (float) strength;
				AJStrength += strength;

				AJXYZ[0] -= AJXYZArray[0][AJCounter];
				AJXYZArray[0][AJCounter] = data[0];
				AJXYZ[0] += data[0];

				AJXYZ[1] -= AJXYZArray[1][AJCounter];
				AJXYZArray[1][AJCounter] = data[1];
				AJXYZ[1] += data[1];

				AJXYZ[2] -= AJXYZArray[2][AJCounter];
				AJXYZArray[2][AJCounter] = data[2];
				AJXYZ[2] += data[2];

				AJCounter++;
				// Wraps after slot 9, so every slot is overwritten once per ten events.
				if (AJCounter > 9) {
					AJCounter = 0;
				}

				// compass
				mGeomagnetic[0] = (float) AJXYZ[0];
				mGeomagnetic[1] = (float) AJXYZ[1];
				mGeomagnetic[2] = (float) AJXYZ[2];

				// 10 * sum / max equals 100 * average / max; a sum of 1200 (average 120) with
				// max_value 150 gives 80, and the result is capped at 100. mGeomagnetic above
				// holds sums, ten times the average, which keep the same direction.
				fieldB = (int) ((10 * AJStrength / (max_value)));
				if (fieldB > 100) {
					fieldB = 100;
				}
				largebarHelper.setProgress(fieldB);

				if (gauss) {
					// sum / 1000 is the average divided by 100, i.e. gauss; in the microtesla
					// branch the int cast happens before the division by ten, so a sum of 1234.5
					// shows 123.
					text_field.setText(Format.format(AJStrength / 1000) + " G");
				} else {
					text_field.setText(String.valueOf((int) AJStrength / 10) + " uT");
				}

				if (toneOn) {

					// Frequency follows the averaged strength: above the limit it is clamped to
					// max_value, otherwise 40 is subtracted, and anything under 20 is raised to
					// 20.
					if ((AJStrength / 10) > max_value) {
						tmp_strength = max_value;
					} else {
						tmp_strength = ((int) (AJStrength / 10)) - 40;
					}

					if (tmp_strength < 20) {
						tmp_strength = 20;
					}

					// With max_value 150 and an average of 100: tmp 60, then 100*60/150 = 40, then
					// 20*40 + 50 = 850. The top case gives 2050 and the floor of 20 gives about
					// 316.
					freq = 100 * tmp_strength / (max_value);
					freq = (20.0 * freq) + 50.0;
					generator.setFrequency((int) (freq));
				}

				// do the same with others
				for (int i = 0; i < 3; i++) {
					// Uses the absolute sum, so bars are never negative; a sum of -900 with
					// max_value 150 gives 60, capped at 100.
					bar_progress[i] = (int) ((10 * Math.abs(AJXYZ[i])) / (max_value));
					if (bar_progress[i] > 100) {
						bar_progress[i] = 100;
					}
				}
				barHelper.setProgress(bar_progress);

				// Integer sums divided by ten show the truncated per-axis average.
				text_x.setText(String.valueOf(((int) AJXYZ[0]) / 10));
				text_y.setText(String.valueOf(((int) AJXYZ[1]) / 10));
				text_z.setText(String.valueOf(((int) AJXYZ[2]) / 10));
			} else {

				mGeomagnetic = data;
				// Unsmoothed share of the limit; 75 with max_value 150 gives 50, capped at 100.
				fieldB = (int) ((100 * strength) / (max_value));
				if (fieldB > 100) {
					fieldB = 100;
				}
				largebarHelper.setProgress(fieldB);

				if (gauss) {

					text_field.setText(Format.format(strength / 100) + " G");
				} else {
					text_field.setText(String.valueOf((int) strength) + " uT");
				}

				if (toneOn) {

					// Same frequency mapping as the smoothed branch, but on the raw strength.
					if (strength > max_value) {
						tmp_strength = max_value;
					} else {
						tmp_strength = ((int) strength) - 40;
					}

					if (tmp_strength < 20) {
						tmp_strength = 20;
					}

					freq = 100 * tmp_strength / (max_value);
					freq = (20.0 * freq) + 50.0;
					generator.setFrequency((int) (freq));
				}

				// do the same with others
				for (int i = 0; i < 3; i++) {
					bar_progress[i] = (int) ((100 * Math.abs(data[i])) / (max_value));
					if (bar_progress[i] > 100) {
						bar_progress[i] = 100;
					}
				}
				barHelper.setProgress(bar_progress);

				text_x.setText(String.valueOf((int) data[0]));
				text_y.setText(String.valueOf((int) data[1]));
				text_z.setText(String.valueOf((int) data[2]));
			}

			// force read data
			if (!sampling) {
				// Without the sampling loop, each magnetic event drives magneticOperations
				// directly.
				magneticOperations();
			}
		}

		if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
			// Gravity events count only when the "gravity_check" setting is on; the accelerometer
			// branch below covers the other case.
			if (gravity_check) {
				mGravity = event.values;

				if (antiJitter) {
					AJG[0] -= AJGravityArray[0][AJGCounter];
					AJGravityArray[0][AJGCounter] = event.values[0];
					AJG[0] += event.values[0];

					AJG[1] -= AJGravityArray[1][AJGCounter];
					AJGravityArray[1][AJGCounter] = event.values[1];
					AJG[1] += event.values[1];

					AJG[2] -= AJGravityArray[2][AJGCounter];
					AJGravityArray[2][AJGCounter] = event.values[2];
					AJG[2] += event.values[2];

					AJGCounter++;
					if (AJGCounter > 9) {
						AJGCounter = 0;
					}

					// compass
					mGravity[0] = (float) AJG[0];
					mGravity[1] = (float) AJG[1];
					mGravity[2] = (float) AJG[2];
				} else {
					mGravity = event.values;
				}
			}
		}

		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Fills the same buffers and counter as the gravity branch when the gravity sensor is
			// not used.
			if (!gravity_check) {
				mGravity = event.values;

				if (antiJitter) {
					AJG[0] -= AJGravityArray[0][AJGCounter];
					AJGravityArray[0][AJGCounter] = event.values[0];
					AJG[0] += event.values[0];

					AJG[1] -= AJGravityArray[1][AJGCounter];
					AJGravityArray[1][AJGCounter] = event.values[1];
					AJG[1] += event.values[1];

					AJG[2] -= AJGravityArray[2][AJGCounter];
					AJGravityArray[2][AJGCounter] = event.values[2];
					AJG[2] += event.values[2];

					AJGCounter++;
					if (AJGCounter > 9) {
						AJGCounter = 0;
					}

					// compass
					mGravity[0] = (float) AJG[0];
					mGravity[1] = (float) AJG[1];
					mGravity[2] = (float) AJG[2];
				} else {
					mGravity = event.values;
				}
			}
		}
	}

	// sound pool for the beeps
	private SoundPool sp;

	/**
	 * Plays a defined sound
	 */
	public void playSound() {
		// first stop
		if (spID != 1993) {

			sp.stop(spID);

		}

		// Plays one beep at full volume with no loop, first stopping any earlier stream so beeps
		// never overlap.
		spID = sp.play(beep, 1, 1, 0, 0, 1);
	}

	/**
	 * Plays a defined sound, used especially when it reaches it maximum
	 * capacity
	 */
	public void playMax() {
		if (spike_sound) {
			if (spID != 1993) {
				sp.stop(spID);
			}

			// A loop count of -1 repeats the limit beep until stopped, at volume tone.
			spID = sp.play(beep_max, tone, tone, 1, -1, 1);
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Not in use
	}

	@Override
	protected void onDestroy() {
		// Also unregistered in onPause and onStop; the release below is wrapped so a failure there
		// does not skip the remaining cleanup.
		sensorManager.unregisterListener(EMF.this);

		try {
			sp.release();
		} catch (Exception ignored) {
		}

		if (screenOn) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		generator.stopSound();
		toneStarted = false;
		spike_sound = false;

		if (isFlashOn) {
			flashLightOff();
		}

		// super onDestroy
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Stop the sensor
		sensorManager.unregisterListener(EMF.this);

		// Stops the handler loop, its pending run too.
		handle = false;
		mHandler.removeCallbacks(sampling_runnable);

		try {
			// The pool is rebuilt in onResume, so it is released on every pause.
			sp.release();
		} catch (Exception ignored) {
		}

		if (screenOn) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		if (isRecording) {
			// Recording is ended whenever the activity leaves the foreground.
			recorder.finishRecording();
		}

		generator.stopSound();
		spike_sound = false;
		toneStarted = false;

		super.onPause();
	}

	@Override
	protected void onResume() {
		// memorize settings
		if (preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(this);
		}

		// Get if gravity is present
		emf_check = preferences.getBoolean("magnet_check", false);

		gravity_check = preferences.getBoolean("gravity_check", false);

		// continue listening
		if (emf_check) {
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
		} else {
			TextView textNo = (TextView) findViewById(R.id.no_magnetic);
			textNo.setVisibility(View.VISIBLE);
		}

		if (gravity_check) {
			// Only one of the gravity and accelerometer sensors is registered, matching the branch
			// onSensorChanged accepts.
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_FASTEST);
		} else {
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
		}

		// init tone
		generator = new Tone_Generator();

		antiJitter = preferences.getBoolean("antiJitter", true);

		// get last max value
		max_value = preferences.getInt("srange", 150);
		// Needs the pages built in onCreate by setupViewPager.
		emf_screen_graph.setLimit(max_value);

		// check units
		gauss = preferences.getBoolean("gauss", false);

		// is there sampling?
		sampling = preferences.getBoolean("sampling", true);

		// background and screen settings
		setStuff();

		// vibrator and sound pattern
		setVibrator();
		toneStarted = false;
		setSound();
		// Pager background index 0..3, default 2; other values keep the current one.
		int pos = preferences.getInt("color_emf", 2);
		if (pos == 0) {
			viewPager.setBackgroundResource(R.drawable.radar_red);
		} else if (pos == 1) {
			viewPager.setBackgroundResource(R.drawable.radar_blue);
		} else if (pos == 2) {
			viewPager.setBackgroundResource(R.drawable.radar_green);
		} else if (pos == 3) {
			viewPager.setBackgroundResource(R.drawable.radar_white);
		}

		emf_screen_graph_xyz.setColor();

		// Single-stream pool, so a new beep replaces the one playing; both sounds are loaded again
		// each resume because onPause released the pool.
		sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		beep = sp.load(context, R.raw.beep, 1);
		beep_max = sp.load(context, R.raw.beep_max, 1);
		// Restarts the delay of roughly 12 cycles before the tone plays.
		startPlaying = 0;

		// change handle
		handle = true;

		if (!sampling) {
			handle = false;
		}

		// Posted even when sampling is off; run then sees handle false and stops at once.
		mHandler.post(sampling_runnable);

		// last of all
		recorder.reload();

		// run super
		super.onResume();
	}

	@Override
	protected void onStop() {
		// Stops listening and silences the tone; the sound latches are cleared so they start fresh
		// on the next resume.
		sensorManager.unregisterListener(EMF.this);

		generator.stopSound();
		toneStarted = false;
		spike_sound = false;

		super.onStop();
	}

	@SuppressWarnings("deprecation")
	public void flashLightOn() {
		// isFlashOn is set first and reset only if the torch call fails. The camera id and manager
		// stored here are what flashLightOff uses, so it must follow a successful call to this
		// method.
		isFlashOn = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			camManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
			cameraId = null;
			try {
				cameraId = camManager.getCameraIdList()[0];
				camManager.setTorchMode(cameraId, true);
			} catch (CameraAccessException | IllegalArgumentException e) {
				e.printStackTrace();
				isFlashOn = false;
			}
		} else {
			try {
				if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
					// Older devices use the legacy Camera, kept in the static cam so flashLightOff
					// can stop and release the same instance.
					cam = Camera.open();
					Camera.Parameters mParameters = cam.getParameters();
					mParameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
					cam.setParameters(mParameters);
					cam.startPreview();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getBaseContext(), "Flashlight Error", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@SuppressWarnings("deprecation")
	public void flashLightOff() {
		// Callers check isFlashOn before calling, so the stored camera id or cam is already set.
		isFlashOn = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				camManager.setTorchMode(cameraId, false);
			} catch (CameraAccessException e) {
				e.printStackTrace();
			}
		} else {
			try {
				if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
					cam.stopPreview();
					cam.release();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getBaseContext(), "Flashlight Error", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void getPermission() {
		// Either requests storage access or starts recording at once; isRecording takes the result
		// of startRecording.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMISSION_STORAGE);
		} else {
			isRecording = recorder.startRecording(true, gauss, 0, true);
		}
	}

	private void getPermissionCamera() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, PERMISSION_CAMERA);
		} else {
			if (isFlashOn) {
				flashLightOff();
			} else {
				flashLightOn(); // This method is according the SDK Version
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Granted or not, the recorder is stopped and recording is not started here, so the
			// user presses record again after granting.
			case PERMISSION_STORAGE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(context, "Ready to record", Toast.LENGTH_LONG).show();
					recorder.stop();
				} else {
					// Permission was denied or request was cancelled
					Toast.makeText(context, "Please accept the permission in order to record to storage", Toast.LENGTH_LONG).show();
					recorder.stop();
				}
				break;
			}
			case PERMISSION_CAMERA: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(context, "Ready to use the Flashlight", Toast.LENGTH_LONG).show();
					// Once the camera permission is granted, the torch turns on immediately.
					flashLightOn();
				} else {
					Toast.makeText(context, "Please accept the permission in order to use the Flashlight", Toast.LENGTH_LONG).show();
				}
				return;
			}

		}
	}
}
