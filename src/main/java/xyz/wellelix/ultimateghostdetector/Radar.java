/*
 * Runs a magnetometer radar screen. Sensor callbacks keep ten-sample running sums of the magnetic
 * field and of gravity (or accelerometer) readings. A handler loop reposted every 33 ms turns
 * those sums into a compass heading, a field-strength readout and bar, radar dot updates and
 * status text. Pressing zero stores the current averaged field as a baseline, and while zeroed
 * each check passes the difference from that baseline to the dot helper. onResume reads
 * preferences, registers sensors and starts the loop, and onPause unregisters and stops it. A side
 * menu opens settings, help, the camera app and a flashlight, the last behind a camera permission
 * request.
 */
package xyz.wellelix.ultimateghostdetector;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

import xyz.wellelix.ultimateghostdetector.dialogs.Dialog_Radar;
import xyz.wellelix.ultimateghostdetector.dialogs.Dialog_Radar_Cali;
import xyz.wellelix.ultimateghostdetector.utility.Menu;
import xyz.wellelix.ultimateghostdetector.utility.Radar_Compass_Helper;
import xyz.wellelix.ultimateghostdetector.utility.Radar_Helper;

public class Radar extends Activity implements SensorEventListener {

    /**
     * The pattern ends in 000, so three decimals always print: 0.5 gauss shows as 0.500.
     */
    DecimalFormat Format = new DecimalFormat("##0.000");//format to 3 decimal places

    private Context context;
    private Activity mActivity;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private SensorManager sensorManager;
    private Radar_Helper radar_helper;
    private Radar_Compass_Helper radar_compass_helper;
    private RotateAnimation rotateAnimation;
    private CameraManager camManager;
    private String cameraId;

    private TextView radar_emf_strength;
    private Button radar_zero, radar_stop, radar_cali;
    private TextView radar_lcd;
    private View radar_compass, radar_spinner;
    private RelativeLayout menu;
    private ImageView menu_btn;
    private View menu_view;
    public Button unit_btn, radar_btn;

    private int lcd_counter;
    private int lcd_status;
    private int lowFieldCounter, highFieldCounter;
    /**
     * emf_check and gravity_check are read from preferences on each resume and pick which sensors
     * get registered; boost, spinner, back and compass are display preferences read in setStuff.
     */
    private boolean emf_check, gravity_check, gauss, spinner, back, compass, boost, screenOn;
    /**
     * Ticks to wait between dot checks while zeroed; setDetectionRate replaces this value from
     * preferences on every resume.
     */
    private int detection_rate = 20;

    /**
     * Running sum of the last ten field magnitudes, not an average. It starts at 450 to match the
     * ten seeded 45 values below, so the readout shows 45 uT before any sample arrives and every
     * slot swap keeps the sum equal to the slots.
     */
    private double AJStrength = 450;
    /**
     * Ring of the last ten magnitudes, indexed by AJCounter.
     */
    private double[] AJStrengthArray = {45,45,45,45,45,45,45,45,45,45};

    public static final int PERMISSION_STORAGE = 0;
    public static final int PERMISSION_RECORD = 1;
    private static final int PERMISSION_CAMERA = 100;

    /**
     * Holds the opened camera below Android 6.0 so flashLightOff can stop and release the same
     * instance.
     */
    public static Camera cam = null;

    private final float[] mOrientationAngles = new float[3];
    /**
     * Null until the first gravity or accelerometer event, which keeps the compass math from
     * running early; afterwards it holds the ten-sample sums, ten times the average.
     */
    float[] mGravity;
    /**
     * Per-axis field averaged over the last ten samples, in uT (the AJXYZ sums divided by 10).
     */
    float[] mGeomagnetic = new float[3];
    /**
     * Baseline per axis captured by the zero button and subtracted on each tick while zero is
     * true.
     */
    float[] data_zero = new float[3];
    private float[] data = new float[3];
    private double strength;
    /**
     * Per-axis running sums of the last ten magnetic samples, kept in step with AJXYZArray.
     */
    private double[] AJXYZ = {0,0,0};
    /**
     * Per-axis running sums of the last ten gravity or accelerometer samples, kept in step with
     * AJGravityArray.
     */
    private double[] AJG = {0,0,0};
    /**
     * One ten-slot ring per axis; each new sample replaces the oldest slot and is swapped into the
     * matching sum.
     */
    private double[][] AJXYZArray = {
            {0,0,0,0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0,0,0,0}};
    private double[][] AJGravityArray = {
            {0,0,0,0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0,0,0,0}};
    /**
     * Shared slot index for the magnitude ring and the three axis rings, cycling 0 to 9.
     */
    private int AJCounter = 0;
    private int AJGCounter = 0;


    private Handler mHandler = new Handler();
    /**
     * Keeps the sampling loop alive; clearing it stops the runnable from reposting itself.
     */
    private boolean handle = false;
    /**
     * zero marks an active baseline, set records that the default status text is already shown,
     * and compass_visibility records that compass visibility was applied since the last setStuff.
     */
    private boolean zero = false, set = false, compass_visibility = false;
    /**
     * counter counts ticks since the last compass refresh and starts at 10, so the first timed
     * refresh comes five ticks in; previous_angle is the last applied azimuth truncated to whole
     * degrees; updateCounter counts ticks since the last dot check.
     */
    private int counter = 10, previous_angle = 0, updateCounter = 0;
    /**
     * Minimum deviation in uT on x or y before dots move.
     */
    private int buffer = 2;

    private boolean menu_visible = false, isFlashOn = false;
    private ImageView[] menu_btns = new ImageView[5];
    private Menu menu_helper;

    /**
     * Drives one display tick and reposts itself 33 ms later, about 30 ticks a second, for as long
     * as handle stays true.
     */
    private final Runnable sampling_runnable = new Runnable() {
        @Override
        public void run() {
            if (handle) {
                magneticOperations();
                mHandler.postDelayed(sampling_runnable, 33);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);

        init();
        findViews();

        radar_zero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (emf_check) {
                    // Same value as mGeomagnetic at this moment: the ten-sample average per axis
                    // becomes the baseline.
                    data_zero[0] = (float)AJXYZ[0] / 10;
                    data_zero[1] = (float)AJXYZ[1] / 10;
                    data_zero[2] = (float)AJXYZ[2] / 10;
                    zero = true;
                    radar_lcd.setText(getString(R.string.radar_lcd_5));

                    // start rotating animation
                    if (!(boost && spinner)) {
                        // Skipped when performance mode and the spinner preference are both on;
                        // the stop button tests the same pair before fading.
                        radarAnimate();
                    }
                }
            }
        });

        radar_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // rotateAnimation is non-null only once radarAnimate has run, so the fade applies
                // only after a zero has started the spinner.
                if (rotateAnimation != null && zero) {
                    // fade out the spinner
                    if (!(boost && spinner)) {
                        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0.0f);
                        alphaAnimation.setDuration(300);
                        // Fill-after keeps the spinner at zero alpha once the fade ends instead of
                        // snapping back to visible.
                        alphaAnimation.setFillAfter(true);
                        radar_spinner.startAnimation(alphaAnimation);
                    }
                }
                // Cleared in every case, so the next tick stops dot checks and lets compass
                // refreshes resume.
                zero = false;
                radar_lcd.setText(getString(R.string.radar_lcd_4));
            }
        });

        radar_cali.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialog_Radar_Cali dialog_radar_cali = new Dialog_Radar_Cali();
                final Dialog dialog = new Dialog(mActivity);
                dialog_radar_cali.showDialog(mActivity, dialog);
            }
        });

        radar_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialog_Radar dialog_radar = new Dialog_Radar();
                Dialog dialog = new Dialog(mActivity);
                dialog_radar.showDialog(mActivity, dialog);

                // After the radar dialog closes, the rate and dot type are re-read so choices made
                // in it take effect immediately.
                dialog.setOnDismissListener(
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                setDetectionRate();
                                setDotType();
                            }
                        });
            }
        });

        unit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The next tick, about 33 ms later, switches the readout; the value is saved so
                // onResume restores it.
                gauss = !gauss;
                editor.putBoolean("gauss_radar", gauss);
                editor.apply();
            }
        });

        menu_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // One button toggles both ways: it opens the menu with its animation or closes it.
                menu_visible = !menu_visible;

                if (menu_visible) {
                    menu.setVisibility(View.VISIBLE);
                    menu_helper.animate();
                }
                else {
                    menu.setVisibility(View.GONE);
                    menu_helper.closeAnimate();
                }
            }
        });

        menu_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Touching the menu backdrop only ever closes the menu.
                menu_visible = false;

                if (!menu_visible) {
                    menu.setVisibility(View.GONE);
                    menu_helper.closeAnimate();
                }
            }
        });

        // settings
        menu_btns[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu_visible = false;
                if (!menu_visible) {
                    menu.setVisibility(View.GONE);
                    menu_helper.closeAnimate();
                }
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), Radar_Settings.class);
                startActivity(intent);
            }
        });

        // flashlight
        menu_btns[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu_visible = false;
                if (!menu_visible) {
                    menu.setVisibility(View.GONE);
                    menu_helper.closeAnimate();
                }
                // Toggles the torch once camera permission is held; otherwise it asks, and a grant
                // turns the torch on in onRequestPermissionsResult.
                getPermissionCamera();
            }
        });

        // camera
        menu_btns[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu_visible = false;
                if (!menu_visible) {
                    menu.setVisibility(View.GONE);
                    menu_helper.closeAnimate();
                }
                // The torch is switched off before another app is opened.
                if (isFlashOn) {
                    flashLightOff();
                }
                Intent start = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                try {
                    // resolveActivity returns null when no app handles image capture; the null
                    // access below then falls into the catch and shows the toast. The found app is
                    // started as a plain launcher entry, not as a capture request.
                    ResolveInfo info = context.getPackageManager().resolveActivity(start, 0);
                    Intent i = new Intent();
                    i.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                    i.setAction(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                    startActivity(i);
                }
                catch (Exception e) {
                    Toast.makeText(context, "Unable to launch camera", Toast.LENGTH_LONG).show();
                }
            }
        });

        // help
        menu_btns[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), Help_Radar.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Spins the radar sweep forever on a hardware layer; it is started by the zero button and
     * replaced by the fade from the stop button.
     */
    public void radarAnimate() {
        //use gpu to improve performance
        radar_spinner.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // radar rotation animation
        rotateAnimation = new RotateAnimation(
                0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // A full turn about the view centre every 1500 ms at constant speed, which is 240 degrees
        // per second.
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(1500); //milliseconds
        rotateAnimation.setRepeatCount(Animation.INFINITE); //repeat animation indefinitely

        // When already on the UI thread the runnable runs at once; otherwise it is queued there.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // start rotating animation
                radar_spinner.startAnimation(rotateAnimation); //set the animation
            }
        });
    }

    /**
     * The application context is used for preferences, the package manager and toasts, so those
     * calls do not hold the activity.
     */
    private void init() { //onCreate() only
        mActivity = this;
        context = mActivity.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        lowFieldCounter = 0;
        highFieldCounter = 0;
        lcd_counter = 0;
        lcd_status = 0;
    }

    /**
     * Must run after setContentView and after init, since the helpers built here receive
     * mActivity.
     */
    private void findViews() { //onCreate() only
        radar_emf_strength = (TextView) findViewById(R.id.radar_emf_strength);
        RelativeLayout radar_dot_layout = (RelativeLayout) findViewById(R.id.radar_dot_layout);
        RelativeLayout radar_dot_layout_mirror = (RelativeLayout) findViewById(R.id.radar_dot_layout_mirror);
        View radar_dot = findViewById(R.id.radar_dot);
        View radar_dot_mirror = findViewById(R.id.radar_dot_mirror);
        radar_zero = (Button) findViewById(R.id.radar_zero);
        radar_stop = (Button) findViewById(R.id.radar_stop);
        radar_cali = (Button) findViewById(R.id.radar_cali);
        radar_lcd = (TextView) findViewById(R.id.radar_lcd);
        radar_compass = findViewById(R.id.radar_compass);
        radar_spinner = findViewById(R.id.radar_spinner);
        radar_compass_helper = new Radar_Compass_Helper(radar_compass, mActivity);
        FrameLayout radar_bar = (FrameLayout) findViewById(R.id.radar_bar);
        radar_helper = new Radar_Helper(radar_dot, radar_dot_mirror, radar_dot_layout, radar_dot_layout_mirror, radar_bar, mActivity);
        unit_btn = (Button) findViewById(R.id.unit_btn);
        radar_btn = (Button) findViewById(R.id.radar_btn);

        //menu
        menu_btn = (ImageView) findViewById(R.id.menu_btn);
        menu_btns[0] = (ImageView) findViewById(R.id.menu_btn2);
        menu_btns[1] = (ImageView) findViewById(R.id.menu_btn3);
        menu_btns[2] = (ImageView) findViewById(R.id.menu_btn4);
        menu_btns[3] = (ImageView) findViewById(R.id.menu_btn5);
        menu_btns[4] = (ImageView) findViewById(R.id.menu_btn6);
        menu_view = findViewById(R.id.menu_view);
        menu = (RelativeLayout) findViewById(R.id.menu);
        menu_helper = new Menu(mActivity, menu_btn, menu_btns, menu_view, menu);
    }

    /**
     * Maps the saved index to ticks between dot checks: 0 gives 60, 1 (the default) gives 30,
     * about one second at 33 ms, and 5 gives 0, a check on every tick. Any other index keeps the
     * previous rate.
     */
    private void setDetectionRate() {
        int index = preferences.getInt("detection_rate", 1);
        if (index == 0) {
            detection_rate = 60;
        }
        else if (index == 1) {
            detection_rate = 30;
        }
        else if (index == 2) {
            detection_rate = 15;
        }
        else if (index == 3) {
            detection_rate = 6;
        }
        else if (index == 4) {
            detection_rate = 2;
        }
        else if (index == 5) {
            detection_rate = 0;
        }
        // Without this reset a counter already past a newly lowered rate would keep climbing and
        // never equal it again, so dots would stop updating.
        updateCounter = 0;
    }

    /**
     * Passes the saved dot style index to the radar helper, defaulting to 0.
     */
    private void setDotType() {
        int dot_type = preferences.getInt("dot_type", 0);
        radar_helper.setDots(dot_type);
    }

    /**
     * Reapplies display preferences on each resume: background, rate, dot type and keep-screen-on.
     */
    private void setStuff() {
        RelativeLayout radar_layout = (RelativeLayout) findViewById(R.id.radar_layout);

        int background = preferences.getInt("background_radar", 1);
        boost = preferences.getBoolean("radar_performance", false);
        back = preferences.getBoolean("radar_back", true);
        spinner = preferences.getBoolean("radar_spinner", true);
        compass = preferences.getBoolean("radar_compass", false);
        // Cleared so the next tick applies compass visibility again under the freshly read boost
        // and compass values.
        compass_visibility = false;

        // Performance mode together with the back preference gives a plain gray background; an
        // index outside 0 to 3 leaves the current background untouched.
        if (boost && back) {
            radar_layout.setBackgroundResource(R.color.gray);
        }
        else {
            try {
                if (background == 0) {
                    radar_layout.setBackgroundResource(R.drawable.back);
                }
                else if (background == 1) {
                    radar_layout.setBackgroundResource(R.drawable.back2);
                }
                else if (background == 2) {
                    radar_layout.setBackgroundResource(R.drawable.back3);
                }
                else if (background == 3) {
                    radar_layout.setBackgroundResource(R.drawable.back4);
                }
            } catch (Exception e) {
                Toast.makeText(context, getString(R.string.failed), Toast.LENGTH_LONG).show();
            }
        }

        setDetectionRate();
        setDotType();

        // screen on
        screenOn = preferences.getBoolean("screen_radar", true);
        // The keep-screen-on flag follows the preference and is cleared again in onPause and
        // onDestroy.
        if (!screenOn) {
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Runs once per tick on the averaged sensor data: compass heading, then the zeroed dot check,
     * then the strength readout, bar and status text.
     */
    private void magneticOperations() {
        //radar compass
        if (mGravity != null && mGeomagnetic != null) {
            float R[] = new float[9];
            float I[] = new float[9];
            boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
            if (success) {
                SensorManager.getOrientation(R, mOrientationAngles);
                // getOrientation returns azimuth, pitch and roll in radians; all three become
                // degrees for the compass helper.
                mOrientationAngles[0] = (float) Math.toDegrees(mOrientationAngles[0]);
                mOrientationAngles[1] = (float) Math.toDegrees(mOrientationAngles[1]);
                mOrientationAngles[2] = (float) Math.toDegrees(mOrientationAngles[2]);
            }
        }
        // Visibility is applied only once per setStuff, hiding the compass when both performance
        // mode and the compass preference are on.
        if (boost && compass) {
            if (!compass_visibility) {
                compass_visibility = true;
                radar_compass_helper.setVisible(false);
            }
        }
        else {
            if (!compass_visibility) {
                compass_visibility = true;
                radar_compass_helper.setVisible(true);
            }

            counter++;
            // Refreshes only while not zeroed. The count test uses equality with 15; the angle
            // test compares against the truncated previous azimuth, so with previous_angle 90 a
            // reading of 94.5 differs by 4.5, passes, and stores 94.
            if (!zero && (counter == 15 || Math.abs(previous_angle - mOrientationAngles[0]) > 3)) {
                radar_compass_helper.updateRotation(mOrientationAngles);
                previous_angle = (int) mOrientationAngles[0];
                counter = 0;
            }
        }

        if (zero) {
            //zero out a copy of the data, so a tick without a new sample does not subtract twice
            float[] zeroed = new float[3];
            zeroed[0] = mGeomagnetic[0] - data_zero[0];
            zeroed[1] = mGeomagnetic[1] - data_zero[1];
            zeroed[2] = mGeomagnetic[2] - data_zero[2];

            //check
            if (updateCounter == detection_rate) {
                // Only x and y are tested against buffer. With a baseline of (20, -5, 40) a
                // reading of (23, -5, 41) gives x = 3 and moves the dots, while (21, -4, 45) does
                // not, despite z = 5. Without movement updateCounter stays at detection_rate, so
                // the test repeats on every tick.
                if (zeroed[0] >= buffer || zeroed[0] <= -buffer || zeroed[1] >= buffer || zeroed[1] <= -buffer) {
                    //update radar dots on layout
                    radar_helper.updateData(zeroed[0], zeroed[1], zeroed[2]);
                    updateCounter = 0;
                }
            }
            else { //increment dot_counter
                updateCounter++;
            }
        }

        //magnetic strength
        double mStrength = AJStrength;
        // AJStrength is a ten-sample sum, so above 9999 the average tops 999.9 and is capped at
        // 999; otherwise dividing by 10 gives the average in uT.
        if (mStrength > 9999) { //infinity > 9999
            mStrength = 999;
        }
        else {
            mStrength /= 10;
        }
        if (gauss) {
            // 1 G is 100 uT, so an average of 52.3 uT shows as 0.523 G.
            radar_emf_strength.setText(Format.format(mStrength / 100) + " G");
        }
        else {
            // The int cast truncates: 52.9 uT shows as 52 uT.
            radar_emf_strength.setText(String.valueOf((int)mStrength) + " uT"); //no decimals
        }

        radar_helper.updateBar(mStrength);

        // LCD notifications
        if (mStrength < 35) {
            // Status 1 is raised once the field has stayed below 35 uT for 60 ticks, about two
            // seconds, and only when no other status is active.
            lowFieldCounter++;
            if (lowFieldCounter == 60) {
                if (lcd_status == 0) {
                    lcd_status = 1;
                    lcd_counter = 0;
                }
            }
            // Cleared so the default text is written again once the field returns to the 35 to 70
            // band.
            set = false;
        }
        else if (mStrength > 70) {
            // Same as the low branch, but above 70 uT, raising status 2.
            highFieldCounter++;
            if (highFieldCounter == 60) {
                if (lcd_status == 0) {
                    lcd_status = 2;
                    lcd_counter = 0;
                }
            }
            set = false;
        }
        else {
            // A reading in the 35 to 70 band resets both run counters and any status message, and
            // writes the default text once per return to the band.
            lowFieldCounter = 0;
            highFieldCounter = 0;
            lcd_status = 0;
            lcd_counter = 0;
            if (!set) {
                set = true;

                if (zero) {
                    radar_lcd.setText(getString(R.string.radar_lcd_5));
                } else {
                    radar_lcd.setText(getString(R.string.radar_lcd_4));
                }
            }
        }
        // While a status is active, the text cycles every 90 ticks: the status message at tick 1,
        // then two follow-up messages at ticks 30 and 60.
        if (lcd_status > 0) { //not 0
            lcd_counter++;
            if (lcd_counter == 1) {
                if (lcd_status == 1) {
                    radar_lcd.setText(getString(R.string.radar_lcd_1));
                }
                else if (lcd_status == 2) {
                    radar_lcd.setText(getString(R.string.radar_lcd_0));
                }
            }
            else if (lcd_counter == 30) {
                radar_lcd.setText(getString(R.string.radar_lcd_2));
            }
            else if (lcd_counter == 60) {
                radar_lcd.setText(getString(R.string.radar_lcd_3));
            }
            else if (lcd_counter == 90) {
                // Back to 0, so the next tick counts 1 and the cycle of about three seconds
                // repeats.
                lcd_counter = 0;
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Locks on the activity while the shared sums, rings and averaged arrays are updated.
        synchronized (this) {
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                // Magnitude of the field vector: for (30, 0, 40) this is 50 uT.
                strength = Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1] + event.values[2] * event.values[2]);
                data = event.values;// sets data (3 values) for zero function

                // Swaps the oldest slot out of the sum and the new reading in: with a sum of 450,
                // an old slot of 45 and a new reading of 60, the sum becomes 465 and the average
                // 46.5.
                AJStrength = AJStrength - AJStrengthArray[AJCounter];
                AJStrengthArray[AJCounter] = (float)strength;
                AJStrength = AJStrength + strength;

                AJXYZ[0] = AJXYZ[0] - AJXYZArray[0][AJCounter];
                AJXYZArray[0][AJCounter] = data[0];
                AJXYZ[0] = AJXYZ[0] + data[0];

                AJXYZ[1] = AJXYZ[1] - AJXYZArray[1][AJCounter];
                AJXYZArray[1][AJCounter] = data[1];
                AJXYZ[1] = AJXYZ[1] + data[1];

                AJXYZ[2] = AJXYZ[2] - AJXYZArray[2][AJCounter];
                AJXYZArray[2][AJCounter] = data[2];
                AJXYZ[2] = AJXYZ[2] + data[2];
                // Wraps after slot 9, so each ring always holds the ten most recent samples.
                AJCounter++;
                if (AJCounter > 9) AJCounter = 0;
                // Division by 10 turns the sums into the averaged field used by the compass and
                // the zero check.
                mGeomagnetic[0] = (float)AJXYZ[0]/10;
                mGeomagnetic[1] = (float)AJXYZ[1]/10;
                mGeomagnetic[2] = (float)AJXYZ[2]/10;
            }
            // Only used when the gravity sensor was chosen on resume; the accelerometer branch
            // below covers the other case, and both share one ring.
            if (event.sensor.getType() == Sensor.TYPE_GRAVITY && gravity_check) {
                // mGravity is set to the event's own array, whose values are then replaced by the
                // ten-sample sums.
                mGravity = event.values;

                AJG[0] = AJG[0] - AJGravityArray[0][AJGCounter];
                AJGravityArray[0][AJGCounter] = event.values[0];
                AJG[0] = AJG[0] + event.values[0];

                AJG[1] = AJG[1] - AJGravityArray[1][AJGCounter];
                AJGravityArray[1][AJGCounter] = event.values[1];
                AJG[1] = AJG[1] + event.values[1];

                AJG[2] = AJG[2] - AJGravityArray[2][AJGCounter];
                AJGravityArray[2][AJGCounter] = event.values[2];
                AJG[2] = AJG[2] + event.values[2];

                AJGCounter++;
                if (AJGCounter > 9) AJGCounter = 0;
                mGravity[0] = (float)AJG[0];
                mGravity[1] = (float)AJG[1];
                mGravity[2] = (float)AJG[2];
            }
            // Fallback when gravity_check is false, feeding the same sums and ring as the gravity
            // branch.
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && !gravity_check) {
                mGravity = event.values;

                AJG[0] = AJG[0] - AJGravityArray[0][AJGCounter];
                AJGravityArray[0][AJGCounter] = event.values[0];
                AJG[0] = AJG[0] + event.values[0];

                AJG[1] = AJG[1] - AJGravityArray[1][AJGCounter];
                AJGravityArray[1][AJGCounter] = event.values[1];
                AJG[1] = AJG[1] + event.values[1];

                AJG[2] = AJG[2] - AJGravityArray[2][AJGCounter];
                AJGravityArray[2][AJGCounter] = event.values[2];
                AJG[2] = AJG[2] + event.values[2];

                AJGCounter++;
                if (AJGCounter > 9) AJGCounter = 0;
                mGravity[0] = (float)AJG[0];
                mGravity[1] = (float)AJG[1];
                mGravity[2] = (float)AJG[2];
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        //Needs to be implemented, but unused.
    }

    @Override
    protected void onDestroy() {
        // Stops sensor delivery, drops the keep-screen-on flag and switches off a lit torch before
        // the activity goes away.
        sensorManager.unregisterListener(this);

        if (screenOn) {
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The torch (on 6.0-, the opened camera) is let go when the screen closes.
        if (isFlashOn) {
            flashLightOff();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Unregisters the sensors and ends the sampling loop so nothing runs while the screen is
        // in the background.
        sensorManager.unregisterListener(this);

        // Clearing handle stops further reposts, and removeCallbacks drops the tick already
        // queued.
        handle = false;
        mHandler.removeCallbacks(sampling_runnable);

        if (screenOn) {
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        // A guard in case preferences were not set by init.
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
        }

        // The sensor availability flags are read from preferences here, not queried from the
        // hardware.
        emf_check = preferences.getBoolean("magnet_check", false);
        gravity_check = preferences.getBoolean("gravity_check", false);
        gauss = preferences.getBoolean("gauss_radar", false);

        // Without the magnetic flag, the magnetometer is not registered and a notice is shown
        // instead.
        if (emf_check) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
        }
        else {
            TextView noSensor = (TextView) findViewById(R.id.no_magnetic);
            noSensor.setVisibility(View.VISIBLE);
        }
        // Exactly one of gravity or accelerometer is registered, matching the filter in
        // onSensorChanged.
        if (gravity_check) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_FASTEST);
        }
        else {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
        }
        
        // Preferences are applied before the loop starts, so the first tick already uses the
        // current rate, boost and compass settings.
        setStuff();
        handle = true;
        mHandler.post(sampling_runnable);

        super.onResume();
    }

    @Override
    protected void onStop() {
        // Unregistering again here is harmless after onPause has already done it.
        sensorManager.unregisterListener(this);
        super.onStop();
    }

    // flashlight stuff
    public void flashLightOn() {
        // Set before the attempt; the Android 6.0+ path clears it again if the torch cannot be
        // switched.
        isFlashOn = true;

        // Android 6.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            camManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            cameraId = null;
            try {
                // The first listed camera id is used and stored for flashLightOff.
                cameraId = camManager.getCameraIdList()[0];
                camManager.setTorchMode(cameraId, true);
            }
            catch (CameraAccessException | IllegalArgumentException e) {
                e.printStackTrace();
                isFlashOn = false;
            }
        }
        else {
            try {
                // The camera is opened only when the device reports a flash.
                if (context.getPackageManager().hasSystemFeature(
                        PackageManager.FEATURE_CAMERA_FLASH)) {
                    // kept in the static field so flashLightOff can release it
                    cam = Camera.open();
                    Camera.Parameters p = cam.getParameters();
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    cam.setParameters(p);
                    cam.startPreview();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getBaseContext(), "Flashlight Error",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void flashLightOff() {
        // Turns off whichever torch path flashLightOn used, chosen by the same SDK check.
        isFlashOn = false;

        // turn off cameras
        // Android 6.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // Uses the camManager and cameraId stored by the last flashLightOn.
                camManager.setTorchMode(cameraId, false);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
        else {
            try {
                if (getPackageManager().hasSystemFeature(
                        PackageManager.FEATURE_CAMERA_FLASH)) {
                    cam.stopPreview();
                    cam.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getBaseContext(), "Flashlight Error",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    // permissions
    private void getPermissionCamera() {
        // Without permission this only asks; the grant callback then turns the torch on. With
        // permission it toggles the torch.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA);
        }
        else {

            if (isFlashOn) {
                flashLightOff();
            }
            else {
                flashLightOn();
            }
        }
    }
    /**
     * Asks for storage write permission; the result is reported under PERMISSION_STORAGE below.
     */
    private void getPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_STORAGE);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_STORAGE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, "Ready to record", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "Please accept the permission in order to record to storage", Toast.LENGTH_LONG).show();
                }
                break;
            case PERMISSION_CAMERA:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, "Ready to use the Flashlight", Toast.LENGTH_LONG).show();
                    // A grant turns the torch on at once, finishing the tap that triggered the
                    // request.
                    flashLightOn();
                } else {
                    Toast.makeText(context, "Please accept the permission in order to use the Flashlight", Toast.LENGTH_LONG).show();
                }
                break;
        }

    }

}
