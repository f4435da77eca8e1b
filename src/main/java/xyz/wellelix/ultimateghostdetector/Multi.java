/*
 * Turns live magnetometer and acceleration readings into on-screen values, bars and alerts, and
 * can log the readings or record audio. onResume loads preferences, builds the tone generator,
 * recorders and a one-stream SoundPool, registers the sensors and posts sampling_runnable.
 * onSensorChanged smooths each reading over ten samples when antiJitter is on and updates the text
 * and bars. The alert and logging steps in sensorOperations and sensorOperations_motion run on
 * every sensor event when sampling is off, or every 33 ms from sampling_runnable when it is on.
 * With trigger mode on, alerts start an audio recording instead of sounding; onPause and onDestroy
 * unregister listeners, stop sounds and release the recorders.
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
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

import xyz.wellelix.ultimateghostdetector.dialogs.Dialog_Multi_Limit;
import xyz.wellelix.ultimateghostdetector.dialogs.Dialog_Multi_Sound;
import xyz.wellelix.ultimateghostdetector.utility.CustomBarHelper;
import xyz.wellelix.ultimateghostdetector.utility.CustomLargeBarHelper;
import xyz.wellelix.ultimateghostdetector.utility.Menu;
import xyz.wellelix.ultimateghostdetector.utility.Multi_Graph_Helper;
import xyz.wellelix.ultimateghostdetector.utility.Recorder;
import xyz.wellelix.ultimateghostdetector.utility.Sound_Recorder_Basic;
import xyz.wellelix.ultimateghostdetector.utility.Tone_Generator;

/**
 * Listens to the sensors itself: onSensorChanged receives the magnetic-field and acceleration
 * events registered in onResume, and onAccuracyChanged ignores accuracy changes.
 */
public class Multi extends Activity implements SensorEventListener{

    /**
     * Constants
     */
    public static final int PERMISSION_STORAGE = 0;
    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult; the
     * three values must stay distinct for the switch there to pick the right case.
     */
    public static final int PERMISSION_RECORD = 1;
    private static final int PERMISSION_CAMERA = 100;

    /**
     * Objects
     */
    private Activity mActivity;
    private Context context;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private Vibrator v;
    private SoundPool sp;

    /**
     * Flashlight
     */
    public static Camera cam;
    /**
     * Set by flashLightOn on Android M and later and reused by flashLightOff, which turns the
     * torch off on the same cameraId.
     */
    private CameraManager camManager;
    private String cameraId;

    /**
     * Sensors and Sound
     */
    private SensorManager sensorManager;
    /**
     * Replaced with a new instance in every onResume; onPause, onStop and onDestroy call stopSound
     * on the current one.
     */
    private Tone_Generator generator;
    private boolean screenOn;
    private boolean maxSoundOn;
    private boolean spikeSoundOn;
    /**
     * Spike sensitivity in percent: setSound maps the stored preference p to p / 2 + 50, and a
     * field spike needs strength >= previous * 100 / seekValue.
     */
    private double seekValue = 0;
    /**
     * Motion spike sensitivity, mapped from "spikerange" the same way as seekValue and used as the
     * divisor in the motion spike test.
     */
    private double motionRange;
    private boolean maxSoundOn_motion;
    private boolean spikeSoundOn_motion;
    private boolean generatorSoundOn;
    private boolean click;
    private boolean filters;
    /**
     * True once the tone generator has been started; setSound, onPause, onStop and onDestroy clear
     * it so that sensorOperations can start the generator again.
     */
    private boolean generatorSoundStarted = false;
    /**
     * True while the looping max sound for the field is playing, so playMax starts once per
     * crossing of max_value rather than on every sample.
     */
    private boolean spikeSoundStarted = false;

    /**
     * Bars
     */
    private CustomBarHelper barHelper;
    private CustomLargeBarHelper largebarHelper;
    private Multi_Graph_Helper helper;
    private double tmp_strength;
    /**
     * Field limit from the "srange" preference (default 150); it is the alert threshold and the
     * full-scale value for the large bar and the tone frequency.
     */
    private int max_value;
    /**
     * Motion limit from "rangeMotion" (default 20); it scales the three axis bars and, plus
     * addGravity, is the motion alert threshold.
     */
    private int max_value_motion;
    /**
     * Large-bar fill in percent, capped at 100 before it is passed to largebarHelper.
     */
    private int fieldB;

    /**
     * Values
     */
    private float tone = 1.0f;
    /**
     * Tone frequency computed in onSensorChanged from the smoothed or raw field and passed to the
     * generator as an int.
     */
    private double freq = 200;
    /**
     * Created with the no-argument constructor while the activity is constructed, so it posts
     * sampling_runnable to that thread's looper.
     */
    private Handler mHandler = new Handler();
    /**
     * Gates sampling_runnable, which reposts itself only while this is true; onPause clears it and
     * onResume sets it only when sampling is on.
     */
    private boolean handle = false;
    /**
     * Counts sensorOperations calls before the tone generator starts; onResume resets it to 0, and
     * the generator starts on the first call after it exceeds 10.
     */
    private int startPlaying;
    /**
     * 1993 marks that no stream has been played yet, so callers skip sp.stop until sp.play has
     * returned a real stream id; every sound stores its new stream id here.
     */
    private int spID = 1993;
    /**
     * Sample ids returned by sp.load in onResume; they belong to the SoundPool created there and
     * are loaded again each time that pool is recreated.
     */
    private int beep;
    private int beep_max;
    private int warning;
    private int click_sound;
    DecimalFormat Format = new DecimalFormat("##0.00#");

    /**
     * Menu
     */
    private ImageView menu_btn;
    /**
     * findViews looks up five menu buttons and hands them to Menu; onCreate attaches click
     * handlers to indices 0 to 3.
     */
    private ImageView[] menu_btns = new ImageView[5];
    /**
     * Mirrors whether the menu layout is shown; the menu button flips it and the other menu
     * handlers force it to false.
     */
    private boolean menu_visible = false;
    private View menu_view;
    private RelativeLayout menu;
    private Menu menu_helper;

    /**
     * EMF variables
     */
    private TextView text_field;
    private TextView text_motion;
    private TextView text_x;
    private TextView text_y;
    private TextView text_z;
    private FrameLayout bar;
    /**
     * Recorder
     */
    private boolean rec_data = false;
    /**
     * Built in onResume only when their source is enabled by preference, so either may be null or
     * an instance from an earlier resume; callers check rec_enabled and rec_enabled_motion first.
     */
    private Recorder recorder;
    private Recorder recorder_motion;

    /**
     * Vibration
     */
    private boolean vibReady = false;
    /**
     * True while a 5000 ms field vibration is running, so the vibrator is started once when
     * strength reaches max_value and cancelled once when it drops below.
     */
    private boolean vibOn = false;
    private boolean vibEnabled = false;

    /**
     * Buttons
     */
    private Button limit_btn;
    private Button sound_btn;
    private Button rec_btn;

    /**
     * Values
     */
    private boolean gauss = true;
    /**
     * When true, the displays use a running sum of the last ten readings instead of the newest
     * single reading; onResume reads it from "antiJitter_multi".
     */
    private boolean antiJitter = true;

    /**
     * Values
     */
    private double previous_strength = -1;
    /**
     * After the first magnetic event this refers to that event's values array, not to a copy;
     * sensorOperations reads its three axes when recording.
     */
    private float data[] = new float[3];
    private double strength;
    /**
     * From "sampling_multi": true moves the alert and logging steps to the 33 ms
     * sampling_runnable, and false runs them from each sensor event.
     */
    private boolean sampling;

    /**
     * Recorder Information
     */
    private boolean isRecording = false;
    /**
     * Set by getPermission from the recorders' startRecording results; while either flag is true,
     * each sensorOperations or sensorOperations_motion call appends a row to its recorder.
     */
    private boolean isRecording_motion = false;
    /**
     * Tracks the torch state: menu button 1 toggles on it, and onPause, onDestroy and the camera
     * shortcut turn the torch off when it is set.
     */
    private boolean isFlashOn = false;
    private boolean rec_enabled = true;
    private boolean rec_enabled_motion = false;

    /**
     * Acceleration Information
     */
    private double strength_motion;
    /**
     * Starts at 450, the sum of the ten initial entries of 45 in AJStrengthArray, so the running
     * sum matches the array total from the first sample on.
     */
    private double AJStrength = 450;
    /**
     * Ring buffer of the last ten field magnitudes; AJCounter points at the slot to overwrite
     * next.
     */
    private double[] AJStrengthArray = {45, 45, 45, 45, 45, 45, 45, 45, 45, 45};
    private double[] AJXYZ = {0.0, 0.0, 0.0};
    /**
     * Per-axis ring buffers, one row per axis; AJXYZ holds the running sum of each row.
     */
    private double[][] AJXYZArray = {{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0}, {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0}, {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0}};
    private int AJCounter = 0;
    /**
     * Red, green and blue axis bars, filled by barHelper from bar_progress.
     */
    private RelativeLayout[] bars = new RelativeLayout[3];
    private boolean vibOn_motion = false;
    private boolean vibEnabled_motion = false;
    /**
     * True while the looping max sound for motion is playing; it plays the role that
     * spikeSoundStarted plays for the field.
     */
    private boolean soundPlaying = false;

    /**
     * From the "gravity" preference: true takes motion from the linear-acceleration sensor and
     * false from the accelerometer; onSensorChanged ignores the other sensor type.
     */
    private boolean linear = false;
    /**
     * 9.85 when linear is true and 0 otherwise; it is added to max_value_motion in every motion
     * threshold and to the readings in the motion spike test.
     */
    private double addGravity = 0;
    /**
     * -1 marks that no motion baseline has been stored yet.
     */
    private double previous_strength_motion = -1;

    /**
     * Variables for Decimal Format
     */
    private int unit = 0;
    /**
     * Uses the same ring-buffer scheme as AJStrength, for acceleration magnitudes.
     */
    private double AJStrength_motion = 450;
    /**
     * Factor applied to raw acceleration for the chosen unit: onResume sets it to 1, 3.2808 or
     * 0.10197162129779283 for unit 0, 1 or 2.
     */
    private double operator = 1;
    /**
     * operator / 10, recomputed in onResume.
     */
    private double operator10 = 0.1;
    private double[] AJStrengthArray_motion = {45, 45, 45, 45, 45, 45, 45, 45, 45, 45};
    private double[] AJXYZ_motion = {0.0, 0.0, 0.0};
    private double[][] AJXYZArray_motion = {{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0}, {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0}, {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0}};
    private int AJCounter_motion = 0;
    private float data_motion[] = new float[3];
    /**
     * Format_motion always shows two decimals; decFormat shows at most one and drops a trailing
     * zero.
     */
    DecimalFormat Format_motion = new DecimalFormat("##0.00");
    DecimalFormat decFormat = new DecimalFormat("##0.#");

    /**
     * Data for the bars
     */
    private int bar_progress[] = new int[3];

    /**
     * Media recorder
     */
    private Sound_Recorder_Basic sound_recorder;
    private ImageView record_btn;
    private ImageView play_btn;
    private ImageView stop_btn;
    private TextView timer;
    private ImageView trigger_btn;
    private ImageView player_status;
    /**
     * Cached copies of the audio recorder's state; handlers refresh them from sound_recorder
     * before acting where that state may have changed.
     */
    boolean mStartRecording;
    boolean mStartPlaying;
    /**
     * Trigger mode: when it is set, playSound, playMax, playMax_motion and playWarning start an
     * audio recording instead of playing, and field vibration does not start.
     */
    private boolean trigger_on = false;

    /**
     * Wires every button. init must run before findViews because findViews hands mActivity and
     * context to the helpers it builds. Sensors, the sampling preference and the SoundPool are set
     * up in onResume, which follows onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi);

        init();
        findViews();

        limit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dialog_Multi_Limit edits the limits in preferences, and the dismiss listener
                // reloads them so the running thresholds and the graph change without waiting for
                // onResume.
                Dialog_Multi_Limit dialog_multi_limit = new Dialog_Multi_Limit();
                final Dialog dialog = new Dialog(mActivity);
                dialog_multi_limit.showDialog(mActivity, dialog);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Uses the same keys and defaults as onResume.
                        max_value = preferences.getInt("srange", 150);
                        helper.setLimit(max_value);
                        max_value_motion = preferences.getInt("rangeMotion", 20);
                        linear = preferences.getBoolean("gravity", false);
                        // The next sensor event switches between the accelerometer and
                        // linear-acceleration branches of onSensorChanged according to this value.
                        if (linear) {
                            addGravity = 9.85;
                        } else {
                            addGravity = 0;
                        }
                        helper.setLimit_motion(max_value_motion, linear);
                    }
                });
            }
        });

        sound_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Silences the tone generator while the sound dialog is open. setSound on dismiss
                // clears generatorSoundStarted, so the next sensorOperations call restarts the
                // tone, because startPlaying is already past 10, provided "radar" is still on.
                generatorSoundOn = false;
                generator.stopSound();
                Dialog_Multi_Sound dialog_multi_sound = new Dialog_Multi_Sound();
                final Dialog dialog = new Dialog(mActivity);
                dialog_multi_sound.showDialog(mActivity, dialog);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        setSound();
                    }
                });
            }
        });

        menu_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the menu and plays the matching open or close animation through Menu.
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

        menu_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the menu background only closes the menu.
                menu_visible = false;
                if (!menu_visible) {
                    menu.setVisibility(View.GONE);
                    menu_helper.closeAnimate();
                }
            }
        });

        menu_btns[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu_visible = false;
                if (!menu_visible) {
                    menu.setVisibility(View.GONE);
                    menu_helper.closeAnimate();
                }

                // Stops an active audio recording, or else playback, before leaving for
                // Multi_Settings; the values returned replace the cached flags.
                if (sound_recorder.ismStartRecording()) {
                    mStartRecording = sound_recorder.onRecord();
                } else if (sound_recorder.ismStartPlaying()) {
                    mStartPlaying = sound_recorder.onPlay();
                }

                Intent intent = new Intent();
                // Settings changed there take effect when this activity's onResume runs again and
                // rereads all preferences.
                intent.setClass(getApplicationContext(), Multi_Settings.class);
                startActivity(intent);
            }
        });

        menu_btns[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu_visible = false;
                if (!menu_visible) {
                    menu.setVisibility(View.GONE);
                    menu_helper.closeAnimate();
                }

                if (sound_recorder.ismStartRecording()) {
                    mStartRecording = sound_recorder.onRecord();
                } else if (sound_recorder.ismStartPlaying()) {
                    mStartPlaying = sound_recorder.onPlay();
                }

                // Toggles the flashlight, asking for camera permission first when it is missing.
                getPermissionCamera();
            }
        });

        menu_btns[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu_visible = false;
                if (!menu_visible) {
                    menu.setVisibility(View.GONE);
                    menu_helper.closeAnimate();
                }

                // The torch is switched off before another app takes the camera.
                if (isFlashOn) {
                    flashLightOff();
                }

                // Finds the activity that handles image capture and launches that component as a
                // launcher main activity. If none resolves, foundResolveInfo is null, and the
                // resulting exception reaches the catch, which shows the toast.
                Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                try {

                    PackageManager pm = context.getPackageManager();
                    ResolveInfo foundResolveInfo = pm.resolveActivity(i, 0);
                    Intent launch = new Intent();
                    launch.setComponent(new ComponentName(foundResolveInfo.activityInfo.packageName, foundResolveInfo.activityInfo.name));
                    launch.setAction(Intent.ACTION_MAIN);
                    launch.addCategory(Intent.CATEGORY_LAUNCHER);
                    startActivity(launch);
                }

                catch (Exception e) {
                    Toast.makeText(context, "Unable to launch camera", Toast.LENGTH_LONG).show();
                }
            }
        });

        menu_btns[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), Help_Multi.class);
                startActivity(intent);
            }
        });

        rec_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // rec_data is set before getPermission, so that once storage access is granted the
                // data recorders start rather than the sound recorder. With both sources, & toggles
                // both recorders on every press, so a stop press stops both.
                if (rec_enabled && rec_enabled_motion) {
                    if (recorder.toggle() & recorder_motion.toggle()) {
                        rec_data = true;
                        getPermission();
                    }
                } else if (rec_enabled) {
                    if (recorder.toggle()) {
                        rec_data = true;
                        getPermission();
                        recorder.reload();
                    }
                } else if (rec_enabled_motion) {
                    if (recorder_motion.toggle()) {
                        rec_data = true;
                        getPermission();
                        recorder_motion.reload();
                    }
                } else {
                    Toast.makeText(context, getString(R.string.norecordsource), Toast.LENGTH_LONG).show();
                }
            }
        });

        record_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A press while recording stops the recording. Otherwise any playback is stopped
                // first, and the chain getPermissionRecord then getPermission starts a new
                // recording once audio and storage access are held.
                if (mStartRecording) {
                    mStartRecording = sound_recorder.onRecord();
                } else {
                    mStartPlaying = sound_recorder.ismStartPlaying();
                    if (mStartPlaying)
                        mStartPlaying = sound_recorder.onPlay();
                    getPermissionRecord();
                }

                // This handler calls clickDown after its action; the play, stop and trigger
                // handlers call it before theirs.
                clickDown();
            }
        });

        play_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickDown();
                // The play button does nothing while a recording runs. A paused player is resumed,
                // otherwise a saved file is played, and with no file a toast is shown.
                if (!mStartRecording) {
                    if (sound_recorder.ismPaused()) {
                        sound_recorder.onPlayerPause();
                        sound_recorder.setButtons();
                    } else if (sound_recorder.hasFile()) {
                        mStartPlaying = sound_recorder.onPlay();
                    } else {
                        Toast.makeText(context, getString(R.string.norecord), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        stop_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickDown();
                // Reads the recorder's own state rather than the cached fields, then stops
                // whichever of recording or playback is active. Leaving trigger mode here means
                // later alerts sound again instead of starting a new recording.
                mStartPlaying = sound_recorder.ismStartPlaying();
                mStartRecording = sound_recorder.ismStartRecording();
                if (mStartRecording) {
                    mStartRecording = sound_recorder.onRecord();
                } else if (mStartPlaying) {
                    mStartPlaying = sound_recorder.onPlay();
                    sound_recorder.setButtons();
                }
                if (trigger_on) {
                    trigger_on = false;
                    trigger_btn.setBackgroundResource(R.drawable.trigger_xml_off);
                }
            }
        });

        trigger_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickDown();
                // Trigger mode is a plain toggle, and the button background shows its state.
                if (!trigger_on) {
                    trigger_on = true;
                    trigger_btn.setBackgroundResource(R.drawable.trigger_xml_on);
                } else {
                    trigger_on = false;
                    trigger_btn.setBackgroundResource(R.drawable.trigger_xml_off);
                }
            }
        });
    }

    /**
     * Sets the activity, application context, preferences and sensor manager that findViews and
     * the later lifecycle methods rely on.
     */
    private void init() {
        mActivity = this;
        context = mActivity.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        /**
         * Field
         */
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Binds the views and builds the bar, graph, menu and audio-recorder helpers; onResume does
     * not rebuild sound_recorder, so the instance created here lasts for the activity's lifetime.
     */
    private void findViews() {
        /* Buttons */
        limit_btn = (Button) findViewById(R.id.limit_btn);
        sound_btn = (Button) findViewById(R.id.sound_btn);
        rec_btn = (Button) findViewById(R.id.rec_btn);

        /* Field */
        text_field = (TextView) findViewById(R.id.text_field);
        bar = (FrameLayout) findViewById(R.id.bar_field);
        final View view = findViewById(R.id.field_view);
        text_motion = (TextView) findViewById(R.id.text_motion);

        /* Views */
        bars[0] = (RelativeLayout) findViewById(R.id.bar_red);
        bars[1] = (RelativeLayout) findViewById(R.id.bar_green);
        bars[2] = (RelativeLayout) findViewById(R.id.bar_blue);
        text_x = (TextView) findViewById(R.id.text_x);
        text_y = (TextView) findViewById(R.id.text_y);
        text_z = (TextView) findViewById(R.id.text_z);

        /* Helper Bar Creator */
        int w = (int) ((getResources().getDimension(R.dimen.bars_width_new) - getResources().getDimension(R.dimen.bars_text)) / getResources().getDisplayMetrics().density);
        barHelper = new CustomBarHelper(bars, 3, getResources().getDisplayMetrics().density, w);

        /* Large Bar */
        int wl = (int) (getResources().getDimension(R.dimen.bars_width_large) / getResources().getDisplayMetrics().density);
        largebarHelper = new CustomLargeBarHelper(bar, view, getResources().getDisplayMetrics().density, wl);

        /* Helper Creator */
        helper = new Multi_Graph_Helper(mActivity, context);

        /* Menu */
        menu_btn = (ImageView) findViewById(R.id.menu_btn);
        menu_btns[0] = (ImageView) findViewById(R.id.menu_btn2);
        menu_btns[1] = (ImageView) findViewById(R.id.menu_btn3);
        menu_btns[2] = (ImageView) findViewById(R.id.menu_btn4);
        menu_btns[3] = (ImageView) findViewById(R.id.menu_btn5);
        menu_btns[4] = (ImageView) findViewById(R.id.menu_btn6);
        menu_view = findViewById(R.id.menu_view);
        menu = (RelativeLayout) findViewById(R.id.menu);

        menu_helper = new Menu(mActivity, menu_btn, menu_btns, menu_view, menu);

        /* Recorder */
        record_btn = (ImageView) findViewById(R.id.record_btn);
        play_btn = (ImageView) findViewById(R.id.play_btn);
        stop_btn = (ImageView) findViewById(R.id.stop_btn);
        timer = (TextView) findViewById(R.id.timer);
        player_status = (ImageView) findViewById(R.id.player_status);
        trigger_btn = (ImageView) findViewById(R.id.trigger_btn);

        ImageView[] list=new ImageView[5];
        list[0]=record_btn;
        list[1]=play_btn;
        list[2]=trigger_btn;
        list[3]=stop_btn;
        list[4]=player_status;

        sound_recorder = new Sound_Recorder_Basic(context, list, timer);
        // filters still holds its field default of false here; setSound in onResume passes the
        // preference value.
        sound_recorder.setSource(filters);
    }

    /**
     * Plays the button click when the "click" preference is on. The SoundPool has one stream and
     * every sound shares spID, so the click first stops whatever stream played last, including a
     * looping max sound.
     */
    public void clickDown() {
        if (click) {
            if (spID != 1993) {
                sp.stop(spID);
            }
            spID = sp.play(click_sound, 1, 1, 0, 0, 1);
        }
    }

    /**
     * Vibrator
     */
    private void setVibrator() {

        // Both flags read the same "svibration_multi" key, so field and motion vibration are
        // switched on or off together.
        vibEnabled = preferences.getBoolean("svibration_multi", true);
        vibEnabled_motion = preferences.getBoolean("svibration_multi", true);

        if (vibEnabled || vibEnabled_motion) {
            v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            try {
                // If the vibrator service is missing, the NullPointerException is swallowed and
                // vibReady keeps its previous value, which starts as false.
                vibReady = v.hasVibrator();
            } catch (NullPointerException e) {
            }
        } else {
            vibReady = false;
        }
    }

    /**
     * Sound
     */
    private void setSound() {
        // Rereads every sound preference; it runs from onResume and after the sound dialog closes.
        // Clearing both started flags lets the generator and the looping max sound start again on
        // the next qualifying sample.
        generatorSoundOn = preferences.getBoolean("radar", false);
        generatorSoundStarted = false;
        spikeSoundStarted = false;
        maxSoundOn = preferences.getBoolean("sound2", false);
        spikeSoundOn = preferences.getBoolean("spike", false);

        seekValue = preferences.getInt("seekValue", 50);
        // Example: the default 50 becomes 50 / 2 + 50 = 75, a stored 100 stays 100, and a stored 0
        // becomes 50.
        seekValue = (seekValue / 2) + 50;

        maxSoundOn_motion = preferences.getBoolean("motionSound2", false);
        spikeSoundOn_motion = preferences.getBoolean("spikeSoundOn_motion", true);
        motionRange = preferences.getInt("spikerange", 85);
        // The default 85 becomes 92.5, so a motion spike needs about 100 / 92.5, roughly 1.08
        // times the previous reading.
        motionRange = (motionRange / 2) + 50;

        click = preferences.getBoolean("click", true);
        filters = preferences.getBoolean("filters", true);

        // The null check covers a call made before findViews has built the recorder.
        if (sound_recorder != null)
            sound_recorder.setSource(filters);

    }

    /**
     * Sensor operations
     */
    private void sensorOperations() {
        // Runs the field alerts and logging for the current strength. The generator waits for
        // startPlaying to exceed 10: after onResume resets it to 0, the first eleven calls only
        // count, and the twelfth starts the tone if "radar" is on.
        if (startPlaying > 10) {
            if (!generatorSoundStarted) {
                if (generatorSoundOn) {
                    generator.setAmplitude(tone);
                    generator.playSound();
                    generatorSoundStarted = true;
                }
            }
        } else {
            if (!generatorSoundStarted)
                startPlaying++;
        }
        // The graph receives the raw magnitude even when the display shows the ten-sample average.
        helper.updateData(strength);

        //Vibration
        if (vibEnabled) {
            // Vibration starts only on the sample that first reaches max_value and lasts up to
            // 5000 ms; it is cancelled on the first sample below the limit. In trigger mode it is
            // not started, but a running vibration is still cancelled.
            if (strength >= max_value && vibReady) {
                if (!trigger_on) {
                    if (vibOn) {
                    } else {
                        vibOn = true;
                        v.vibrate(5000);
                    }
                }
            }
            if (strength < max_value && vibReady) {
                if (vibOn) {
                    vibOn = false;
                    v.cancel();
                }
            }
        }

        // The looping max sound starts once per crossing; tone keeps its initial 1.0 in this
        // class, so the tone > 0 check passes.
        if (strength >= max_value && maxSoundOn) {
            if (!spikeSoundStarted) {
                spikeSoundStarted = true;
                if (tone > 0) {
                    playMax();
                }
            }
        }

        // When max sound is on, spike beeps are tested only below the limit, after the loop has
        // been stopped, and previous_strength is updated only on those samples.
        if (strength < max_value && maxSoundOn) {
            if (spikeSoundStarted) {
                spikeSoundStarted = false;
                if (spID != 1993) {
                    sp.stop(spID);
                }
            }
            if (spikeSoundOn) {
                if (previous_strength == -1) {
                    previous_strength = strength;
                } else {
                    // Spike test against the previous reading. With the default seekValue of 75,
                    // the new reading must reach 100 / 75, about 1.33 times the previous one.
                    if (strength >= (previous_strength * 100 / seekValue)) {
                        playSound();
                    }
                    previous_strength = strength;
                }
            }
        }

        // With max sound off, spike detection runs on every sample, whatever the limit.
        if (spikeSoundOn && !maxSoundOn) {
            if (previous_strength == -1) {
                previous_strength = strength;
            } else {
                if (strength >= (previous_strength * 100 / seekValue)) {
                    playSound();
                }
                previous_strength = strength;
            }
        }

        if (isRecording) {
            // In gauss mode the values are divided by 100, the same scale as the G display of
            // strength / 100; otherwise the raw µT values are logged.
            if (gauss) {
                recorder.appendData(strength / 100.0, data[0] / 100.0f, data[1] / 100.0f, data[2] / 100.0f);
            } else {
                recorder.appendData(strength, data[0], data[1], data[2]);
            }
        }
    }

    /**
     * Motion version of sensorOperations, without the tone generator or the startup delay; every
     * limit here is max_value_motion + addGravity. Example: rangeMotion 20 gives a threshold of
     * 29.85 with linear on and 20 with it off.
     */
    private void sensorOperations_motion() {
        helper.updateData_motion(strength_motion);

        if (vibEnabled_motion) {
            // Unlike the field path, trigger mode does not keep motion vibration from starting.
            if (strength_motion >= max_value_motion + addGravity && vibReady) {
                if (vibOn_motion) {
                } else {
                    vibOn_motion = true;
                    v.vibrate(5000);
                }
            }
            if (strength_motion < max_value_motion + addGravity && vibReady) {
                if (vibOn_motion) {
                    vibOn_motion = false;
                    v.cancel();
                }
            }
        }

        // Shares spID with the field sounds, so a stop here ends whichever stream was played last.
        if (strength_motion >= max_value_motion + addGravity && maxSoundOn_motion) {
            if (!soundPlaying) {
                soundPlaying = true;
                if (tone > 0) {
                    playMax_motion();
                }
            }
        }

        if (strength_motion < max_value_motion + addGravity && maxSoundOn_motion) {
            if (soundPlaying) {
                soundPlaying = false;
                if (spID != 1993) {
                    sp.stop(spID);
                }
            }
            if (spikeSoundOn_motion) {
                // previous_strength_motion starts at -1, so the first motion sample only seeds the
                // baseline.
                // addGravity is added on both sides so the comparison uses the same offset as the
                // thresholds.
                if (previous_strength_motion == -1) {
                    previous_strength_motion = strength_motion + addGravity;
                } else {
                    if (strength_motion + addGravity >= (previous_strength_motion * 100 / motionRange)) {
                        playWarning();
                    }
                    previous_strength_motion = strength_motion + addGravity;
                }
            }
        }

        if (spikeSoundOn_motion && !maxSoundOn_motion) {
            if (previous_strength_motion == -1) {
                previous_strength_motion = strength_motion + addGravity;
            } else {
                if (strength_motion + addGravity >= (previous_strength_motion * 100 / motionRange)) {
                    playWarning();
                }
                previous_strength_motion = strength_motion + addGravity;
            }
        }

        if (isRecording_motion) {
            if (unit == 0) {
                // Unit 0 logs raw m/s² values; other units scale the magnitude and the axes by
                // operator, so unit 2 logs about 0.102 times the raw value.
                recorder_motion.appendData(strength_motion, data_motion[0], data_motion[1], data_motion[2]);
            } else {
                recorder_motion.appendData(strength_motion * operator, (float) operator * data_motion[0], (float) operator * data_motion[1], (float) operator * data_motion[2]);
            }
        }
    }

    /**
     * Updates the motion text and the three axis bars, smoothed over ten samples when antiJitter
     * is on, then runs the motion alerts unless sampling_runnable handles them. With sampling on,
     * each 33 ms tick also calls this method, so the latest reading is pushed into the ring buffer
     * again between sensor events.
     */
    private void accelerationOperations() {
        if (antiJitter) {
            // Running-sum update: subtract the value in the slot being overwritten, store the new
            // value and add it, so the sum stays the buffer total without adding up ten values
            // each time.
            AJStrength_motion -= AJStrengthArray_motion[AJCounter_motion];
            AJStrengthArray_motion[AJCounter_motion] = (float) strength_motion;
            AJStrength_motion += strength_motion;

            AJXYZ_motion[0] -= AJXYZArray_motion[0][AJCounter_motion];
            AJXYZArray_motion[0][AJCounter_motion] = data_motion[0];
            AJXYZ_motion[0] += data_motion[0];

            AJXYZ_motion[1] -= AJXYZArray_motion[1][AJCounter_motion];
            AJXYZArray_motion[1][AJCounter_motion] = data_motion[1];
            AJXYZ_motion[1] += data_motion[1];

            AJXYZ_motion[2] -= AJXYZArray_motion[2][AJCounter_motion];
            AJXYZArray_motion[2][AJCounter_motion] = data_motion[2];
            AJXYZ_motion[2] += data_motion[2];

            // AJCounter_motion cycles from 0 to 9, so the oldest sample is the next one
            // overwritten.
            AJCounter_motion++;
            if (AJCounter_motion > 9) {
                AJCounter_motion = 0;
            }

            for (int w = 0; w < 3; w++) {
                // The sum times 10 over the limit equals the average times 100 over the limit; for
                // example, a limit of 20 and an axis average of 5 give a sum of 50, and 50 * 10 /
                // 20 = 25 percent. Math.abs makes negative axes fill the bar the same way.
                bar_progress[w] = (int) (Math.abs(AJXYZ_motion[w]) * 10 / max_value_motion);
                if (bar_progress[w] > 100) {
                    bar_progress[w] = 100;
                }
            }

            if (unit == 0) {
                // operator10 turns the ten-sample sum back into an average in the unit; unit
                // selects the label.
                text_motion.setText(Format_motion.format((AJStrength_motion * operator10)) + " m/s\u00b2");
            } else if (unit == 1) {
                text_motion.setText(Format_motion.format((AJStrength_motion * operator10)) + " ft/s\u00b2");
            } else if (unit == 2) {
                text_motion.setText(Format_motion.format((AJStrength_motion * operator10)) + " g");
            }

            barHelper.setProgress(bar_progress);

            String tmp1 = decFormat.format(AJXYZ_motion[0] * operator10);
            // Small negative averages such as -0.04 round to "-0" under decFormat, and this shows
            // them as "0"; matches checks the whole string, so here it acts like equals.
            if(tmp1.matches("-0"))
                tmp1 = "0";
            text_x.setText(tmp1);

            String tmp2 = decFormat.format(AJXYZ_motion[1] * operator10);
            if(tmp2.matches("-0"))
                tmp2 = "0";
            text_y.setText(tmp2);

            String tmp3 = decFormat.format(AJXYZ_motion[2] * operator10);
            if(tmp3.matches("-0"))
                tmp3 = "0";
            text_z.setText(tmp3);
        } else {
            if (unit == 0) {
                text_motion.setText(Format_motion.format((strength_motion * operator)) + " m/s\u00b2");
            } else if (unit == 1) {
                text_motion.setText(Format_motion.format((strength_motion * operator)) + " ft/s\u00b2");
            } else if (unit == 2) {
                text_motion.setText(Format_motion.format((strength_motion * operator)) + " g");
            }

            for (int w = 0; w < 3; w++) {
                // Without smoothing, the single reading is scaled directly: an axis value of 5
                // with a limit of 20 gives 25 percent.
                bar_progress[w] = (int) ((Math.abs(data_motion[w]) * 100) / max_value_motion);
                if (bar_progress[w] > 100) {
                    bar_progress[w] = 100;
                }
            }

            barHelper.setProgress(bar_progress);

            String tmp1 = decFormat.format(data_motion[0] * operator);
            if(tmp1.equals("-0"))
                tmp1 = "0";
            text_x.setText(tmp1);

            String tmp2 = decFormat.format(data_motion[1] * operator);
            if(tmp2.equals("-0"))
                tmp2 = "0";
            text_y.setText(tmp2);

            String tmp3 = decFormat.format(data_motion[2] * operator);
            if(tmp3.equals("-0"))
                tmp3 = "0";
            text_z.setText(tmp3);
        }

        // With sampling on, sampling_runnable calls sensorOperations_motion itself, so the call is
        // skipped here.
        if (!sampling) {
            sensorOperations_motion();
        }
    }

    /**
     * Applies background choice 0 to 3 from "background_multi", and any other value leaves the
     * current background; then keeps the screen on or lets it sleep according to "screen_multi".
     */
    private void setStuff() {
        RelativeLayout newLayout = (RelativeLayout) findViewById(R.id.magnetometer_layout);
        int backgroundMulti = preferences.getInt("background_multi", 1);

        try {
            if (backgroundMulti == 0) {
                newLayout.setBackgroundResource(R.drawable.back);
            } else if (backgroundMulti == 1) {
                newLayout.setBackgroundResource(R.drawable.back2);
            } else if (backgroundMulti == 2) {
                newLayout.setBackgroundResource(R.drawable.back3);
            } else if (backgroundMulti == 3) {
                newLayout.setBackgroundResource(R.drawable.back4);
            }
        } catch (Exception e) {
            Toast.makeText(context, getString(R.string.failed), Toast.LENGTH_LONG).show();
        }

        screenOn = preferences.getBoolean("screen_multi", false);
        if (screenOn == false) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * The magnetic branch updates the field text, the large bar and the generator frequency, then
     * runs sensorOperations unless sampling is on. The acceleration branches store the reading and
     * call accelerationOperations, and only the sensor type that matches linear is used.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (this) {

            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                // Magnitude of the three-axis vector, √(x² + y² + z²).
                strength = Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1] + event.values[2] * event.values[2]);
                data = event.values;

                if (antiJitter) {
                    AJStrength -= AJStrengthArray[AJCounter];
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
                    if (AJCounter > 9) {
                        AJCounter = 0;
                    }

                    // AJStrength is a ten-sample sum, so times 10 over max_value equals the
                    // average times 100 over max_value: a limit of 150 and an average of 60 give a
                    // sum of 600, and 600 * 10 / 150 = 40 percent.
                    fieldB = (int) (AJStrength * 10 / max_value);
                    if (fieldB > 100) {
                        fieldB = 100;
                    }
                    largebarHelper.setProgress(fieldB);

                    if (gauss) {
                        // The sum / 1000 is the average / 100, so a sum of 600 shows "0.60 G".
                        text_field.setText(Format.format(AJStrength / 1000.0) + " G");
                    } else {
                        // The cast applies before the division, so a sum of 605.7 becomes 605 and
                        // then 60 by integer division.
                        text_field.setText(String.valueOf(((int) AJStrength / 10)) + " uT");
                    }

                    if (generatorSoundOn) {
                        // The average is capped at max_value, otherwise lowered by 40 and then
                        // floored at 20, so for a limit of at least 20 tmp_strength lies between
                        // 20 and max_value.
                        if (AJStrength / 10 > max_value) {
                            tmp_strength = max_value;
                        } else {
                            tmp_strength = (int) (AJStrength / 10) - 40;
                        }
                        if (tmp_strength < 20) {
                            tmp_strength = 20;
                        }

                        // The frequency is tmp_strength as a percentage of the limit, times 20,
                        // plus 50. With a limit of 150, an average of 100 gives 60, then 40
                        // percent, then 850; the floor of 20 gives 316, and an average above the
                        // limit gives 2050.
                        freq = (tmp_strength * 100 / max_value);
                        freq = freq * 20 + 50;
                        generator.setFrequency((int) freq);
                    }
                } else {
                    // Without smoothing, the single reading is scaled directly: a strength of 75
                    // with a limit of 150 fills 50 percent.
                    fieldB = (int) (strength * 100 / max_value);
                    if (fieldB > 100) {
                        fieldB = 100;
                    }
                    largebarHelper.setProgress(fieldB);

                    if (gauss) {
                        // strength / 100 turns µT into G, so 60 µT shows "0.60 G".
                        text_field.setText(Format.format(strength / 100) + " G");
                    } else {
                        text_field.setText(String.valueOf((int) strength) + " uT");
                    }

                    // Uses the same frequency mapping as the smoothed branch, applied to the raw
                    // reading.
                    if (generatorSoundOn) {
                        if (strength > max_value) {
                            tmp_strength = max_value;
                        } else {
                            tmp_strength = (int) strength - 40;
                        }
                        if (tmp_strength < 20) {
                            tmp_strength = 20;
                        }

                        freq = (tmp_strength * 100 / max_value);
                        freq = freq * 20 + 50;
                        generator.setFrequency((int) freq);
                    }
                }
                if (!sampling) {
                    sensorOperations();
                }
            }

            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && !linear) {
                strength_motion = Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1] + event.values[2] * event.values[2]);
                data_motion = event.values;
                accelerationOperations();
            }

            if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION && linear) {
                strength_motion = Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1] + event.values[2] * event.values[2]);
                data_motion = event.values;
                accelerationOperations();
            }
        }
    }

    /**
     * Sound
     */
    public void playSound() {
        // Plays the spike beep once at full volume. In trigger mode it instead presses record_btn
        // through performClick, which starts an audio recording through the permission chain,
        // unless one is already running.
        if (!trigger_on) {
            if (spID != 1993) {
                sp.stop(spID);
            }
            spID = sp.play(this.beep, 1, 1, 0, 0, 1);
        } else {
            if(!mStartRecording)
                record_btn.performClick();
        }
    }

    /**
     * Starts beep_max looping with loop -1 at volume tone, so it plays until a later sp.stop; the
     * caller sets spikeSoundStarted first, so the else branch runs only in trigger mode.
     */
    public void playMax() {
        if (spikeSoundStarted && !trigger_on) {
            if (spID != 1993) {
                sp.stop(spID);
            }
            spID = sp.play(this.beep_max, tone, tone, 1, -1, 1);
        } else {
            if(!mStartRecording)
                record_btn.performClick();
        }
    }

    /**
     * Does for motion what playMax does for the field, latched by soundPlaying.
     */
    public void playMax_motion() {
        if (soundPlaying && !trigger_on) {
            if (spID != 1993) {
                sp.stop(spID);
            }
            spID = sp.play(this.beep_max, tone, tone, 1, -1, 1);
        } else {
            if(!mStartRecording)
                record_btn.performClick();
        }
    }

    /**
     * Plays the motion spike warning once; in trigger mode it starts a recording, as playSound
     * does.
     */
    public void playWarning() {
        if (!trigger_on) {
            if (spID != 1993) {
                sp.stop(spID);
            }
            spID = sp.play(this.warning, 1, 1, 0, 0, 1);
        } else {
            if(!mStartRecording)
                record_btn.performClick();
        }
    }

    /**
     * The cleanup here repeats that of onPause; the audio recorder is stopped through onRecord or
     * onPlay before releaseAll.
     */
    @Override
    protected void onDestroy() {
        sensorManager.unregisterListener(this);

        try {
            sp.release();
        } catch (Exception e) {
        }

        if (screenOn == true) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        generator.stopSound();
        generatorSoundStarted = false;
        spikeSoundStarted = false;

        // Reads the audio recorder's state afresh rather than trusting the cached flags.
        mStartPlaying = sound_recorder.ismStartPlaying();
        mStartRecording = sound_recorder.ismStartRecording();
        if (mStartRecording) {
            mStartRecording = sound_recorder.onRecord();
        } else if (mStartPlaying) {
            mStartPlaying = sound_recorder.onPlay();
            sound_recorder.setButtons();
        }

        if (isFlashOn)
            flashLightOff();

        sound_recorder.releaseAll();

        super.onDestroy();
    }

    /**
     * Stops all sensor input and the sampling loop first, so no sensor callback or timer tick runs
     * the alert code against the SoundPool and recorders released below.
     */
    @Override
    protected void onPause() {
        sensorManager.unregisterListener(this);
        handle = false;
        mHandler.removeCallbacks(sampling_runnable);

        mStartPlaying = sound_recorder.ismStartPlaying();
        mStartRecording = sound_recorder.ismStartRecording();
        if (mStartRecording) {
            mStartRecording = sound_recorder.onRecord();
        } else if (mStartPlaying) {
            mStartPlaying = sound_recorder.onPlay();
            sound_recorder.setButtons();
        }

        if (isFlashOn)
            flashLightOff();

        sound_recorder.releaseAll();

        try {
            sp.release();
        } catch (Exception e) {

        }

        if (screenOn == true) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Closes open data recordings before the activity leaves the foreground.
        if (isRecording)
            recorder.finishRecording();
        if (isRecording_motion)
            recorder_motion.finishRecording();

        generator.stopSound();
        spikeSoundStarted = false;
        generatorSoundStarted = false;

        super.onPause();
    }

    /**
     * Rebuilds all preference-driven state each time the activity returns, including after
     * Multi_Settings. All four sensors are registered at the fastest rate; onSensorChanged ignores
     * gravity events and the acceleration type that linear does not select.
     */
    @Override
    protected void onResume() {
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_FASTEST);

        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        click = preferences.getBoolean("click", true);
        filters = preferences.getBoolean("filters", true);

        // A fresh generator per resume matches the stopSound calls in onPause and onStop.
        generator = new Tone_Generator();
        antiJitter = preferences.getBoolean("antiJitter_multi", true);
        max_value = preferences.getInt("srange", 150);
        gauss = preferences.getBoolean("gauss", false);
        sampling = preferences.getBoolean("sampling_multi", true);
        rec_enabled_motion = preferences.getBoolean("rec_motion", false);
        rec_enabled = preferences.getBoolean("rec_emf", true);

        // The recorders are rebuilt around the shared rec_btn; a source that is switched off keeps
        // its earlier instance or null.
        if (rec_enabled) {
            recorder = new Recorder(context, rec_btn, true);
        }
        if (rec_enabled_motion) {
            recorder_motion = new Recorder(context, rec_btn, true);
        }

        max_value_motion = preferences.getInt("rangeMotion", 20);
        linear = preferences.getBoolean("gravity", false);
        if (linear) {
            addGravity = 9.85;
        } else {
            addGravity = 0;
        }
        helper.setLimit_motion(max_value_motion, linear);
        helper.setLimit(max_value);
        unit = preferences.getInt("unit", 0);
        if (unit == 0) {
            operator = 1;
        } else if (unit == 1) {
            operator = 3.2808;
        } else if (unit == 2) {
            operator = 0.10197162129779283;
        }
        // Example: for unit 1, operator10 is 0.32808, so a ten-sample sum of 98 shows as 32.15
        // ft/s².
        operator10 = operator / 10;

        // setStuff, setVibrator and setSound run after the limits are loaded; setSound also passes
        // the filters choice to sound_recorder again.
        setStuff();
        setVibrator();
        generatorSoundStarted = false;
        setSound();

        sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0); //no more than 1 at time
        // The four load calls return the sample ids used by the play methods; sp is a new pool on
        // each resume, replacing the one released in onPause.
        beep = sp.load(context, R.raw.beep, 1);
        beep_max = sp.load(context, R.raw.beep_max, 1);
        warning = sp.load(context, R.raw.warning, 1);
        click_sound = sp.load(context, R.raw.btn_down, 1);

        // Restarts the generator delay that sensorOperations counts.
        startPlaying = 0;

        // sampling_runnable is posted either way; with sampling off handle is false, so its first
        // run does nothing and does not repost.
        handle = true;
        if (!sampling)
            handle = false;
        mHandler.post(sampling_runnable);

        if (rec_enabled) {
            recorder.reload();
        }
        if (rec_enabled_motion) {
            recorder_motion.reload();
        }

        super.onResume();
    }

    /**
     * Unregisters only the magnetic sensor and stops the tone; onPause runs before onStop and has
     * already unregistered all four sensors.
     */
    @Override
    protected void onStop() {
        sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
        generator.stopSound();
        generatorSoundStarted = false;
        spikeSoundStarted = false;
        super.onStop();
    }

    @Override
    public void onAccuracyChanged(Sensor arg0, int arg1) {

    }

    /**
     * On M and later the torch of the first listed camera is switched through CameraManager, and
     * isFlashOn is reset on failure. Earlier versions open the legacy Camera, set torch mode and
     * start a preview, keeping the Camera in cam for flashLightOff.
     */
    public void flashLightOn() {
        isFlashOn = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            camManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            cameraId = null;
            try {
                cameraId = camManager.getCameraIdList()[0];
                camManager.setTorchMode(cameraId, true);
            } catch (CameraAccessException | IllegalArgumentException e) {
                e.printStackTrace();
                isFlashOn = false;
            }
        }else{
            try {
                if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {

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

    /**
     * Undoes flashLightOn along the same version split: torch off for the stored cameraId, or stop
     * the preview and release cam.
     */
    public void flashLightOff() {
        isFlashOn = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            try {
                camManager.setTorchMode(cameraId, false);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }else{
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

    /**
     * When the permission is already granted this toggles the torch; otherwise it requests the
     * permission, and a grant in onRequestPermissionsResult turns the torch on.
     */
    private void getPermissionCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA);
        } else {
            if (isFlashOn) {
                flashLightOff();
            } else {
                flashLightOn();
            }
        }
    }

    /**
     * Requests storage access if it is missing. When access is held, rec_data selects the action:
     * true starts the enabled data recorders and clears the flag, false sets a new file path and
     * starts audio recording.
     */
    private void getPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_STORAGE);
        } else {
            if (rec_data) {
                rec_data = false;
                if (rec_enabled && rec_enabled_motion) {
                    isRecording = recorder.startRecording(true, gauss, 0, true);
                    isRecording_motion = recorder_motion.startRecording(false, false, unit, false);
                } else if (rec_enabled) {
                    isRecording = recorder.startRecording(true, gauss, 0, true);
                } else if (rec_enabled_motion) {
                    isRecording_motion = recorder_motion.startRecording(false, false, unit, true);
                }
            } else {
                sound_recorder.setFilePath();
                mStartRecording = sound_recorder.onRecord();
            }
        }
    }

    /**
     * First link of the audio chain: the audio permission is requested, and when it is held
     * getPermission follows to check storage and start recording.
     */
    private void getPermissionRecord() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_RECORD);
        } else {
            getPermission();
        }
    }

    /**
     * Handles the three request codes, and each branch shows a toast with the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_STORAGE: {
                // In both outcomes the data recorders are stopped and rec_data is cleared, so
                // recording never starts from this callback; a further press on a record button
                // starts it.
                rec_data = false;
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, "Ready to record", Toast.LENGTH_LONG).show();
                    if (recorder != null) {
                        recorder.stop();
                    }
                    if (recorder_motion != null) {
                        recorder_motion.stop();
                    }
                } else {
                    Toast.makeText(context, "Please accept the permission in order to record to storage", Toast.LENGTH_LONG).show();
                    if (recorder != null) {
                        recorder.stop();
                    }
                    if (recorder_motion != null) {
                        recorder_motion.stop();
                    }
                }
                return;
            }
            // A granted audio permission continues to getPermission, which may in turn request
            // storage.
            case PERMISSION_RECORD: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, "Ready to record EVP", Toast.LENGTH_LONG).show();
                    getPermission();
                } else {
                    Toast.makeText(context, "Please accept the permission in order to record EVP", Toast.LENGTH_LONG).show();
                }
                return;
            }
            // A grant turns the torch on directly rather than toggling it.
            case PERMISSION_CAMERA: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, "Ready to use the Flashlight", Toast.LENGTH_LONG).show();
                    flashLightOn();
                } else {
                    Toast.makeText(context, "Please accept the permission in order to use the Flashlight", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Polls the sensor operations at a fixed rate while sampling is enabled
     */
    private final Runnable sampling_runnable = new Runnable() {
        @Override
        public void run() {
            // While handle is true, each tick runs the field alerts, the motion alerts and the
            // motion display update, then reposts. accelerationOperations skips its own
            // sensorOperations_motion call because sampling is true, so the motion alerts run once
            // per tick.
            if (handle) {
                if (sampling) {
                    sensorOperations();
                    sensorOperations_motion();
                    accelerationOperations();
                }
                // A 33 ms delay gives about 30 ticks per second; removeCallbacks in onPause,
                // together with handle = false, ends the loop.
                mHandler.postDelayed(sampling_runnable, 33);
            }
        }
    };
}
