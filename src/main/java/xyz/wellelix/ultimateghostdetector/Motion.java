/*
 * Turns accelerometer readings into a live motion meter. Each accepted sensor event yields a
 * magnitude in strength and three axis values in data; accelerationOperations shows them as text
 * and bars, raw or averaged over ten samples. motionOperations then feeds the visible graph,
 * vibration, alarm sounds and the recorder. It runs either on every event or from a 33 ms handler
 * loop, depending on the sampling preference. Sensors are registered and the limit, units, sound
 * pool and other settings loaded in onResume, so no per-sample code runs before it; onPause tears
 * these down again.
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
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

import xyz.wellelix.ultimateghostdetector.dialogs.Dialog_Motion_Limit;
import xyz.wellelix.ultimateghostdetector.dialogs.Dialog_Motion_Sound;
import xyz.wellelix.ultimateghostdetector.fragments.Motion_Screen_Graph;
import xyz.wellelix.ultimateghostdetector.fragments.Motion_Screen_Graph_XYZ;
import xyz.wellelix.ultimateghostdetector.utility.CustomBarHelper;
import xyz.wellelix.ultimateghostdetector.utility.CustomLargeBarHelper;
import xyz.wellelix.ultimateghostdetector.utility.Menu;
import xyz.wellelix.ultimateghostdetector.utility.Recorder;

/**
 * One activity holds all meter state; the sensor callback, the handler loop, the dialogs and the
 * click listeners all read and write these fields.
 */
@SuppressWarnings("deprecation")
public class Motion extends AppCompatActivity implements SensorEventListener {
    /**
     * Set only by the pre-API-23 torch path in flashLightOn and released in flashLightOff.
     */
    public static Camera cam;
    private Activity mActivity;
    /**
     * Application context, used for preferences, toasts, sound loading, the Recorder and the
     * camera lookup.
     */
    private Context context;
    /**
     * Magnitude of the latest accepted sample, sqrt(x²+y²+z²) in m/s²; e.g. (0, 0, 9.81) gives
     * 9.81.
     */
    private double strength;
    private SensorManager sensorManager;
    public Button rec_btn, sound_btn, ads_btn, limit_btn;
    private boolean isRecording, vibOn, soundOn, motionSpike, vibReady, soundPlaying;
    private Boolean screenOn;
    /**
     * fieldB is the big bar's percent (0 to 100). warning and beep_max are SoundPool sample ids
     * loaded in onResume. max_value is the limit in m/s² (default 20); it scales every bar and
     * triggers the vibration and looping alarm.
     */
    private int fieldB, warning, beep_max, max_value;
    private Vibrator v;
    private Recorder recorder;
    private CustomBarHelper barHelper;
    private CustomLargeBarHelper largebarHelper;
    private TextView text_x, text_y, text_z, text_field;
    /**
     * Red, green and blue bars for x, y and z; bar_progress holds their percents, each capped at
     * 100 before being passed to barHelper.
     */
    private RelativeLayout[] bars = new RelativeLayout[3];
    private int[] bar_progress = new int[3];
    private Handler mHandler = new Handler();
    /**
     * handle keeps the 33 ms loop reposting itself; antiJitter chooses the ten-sample average over
     * the raw reading for display.
     */
    private boolean handle = false,  antiJitter = true;
    private SoundPool sp;
    /**
     * spID keeps the id of the last stream started; its initial value means nothing has played
     * yet, so the stop calls skip it. unit is 0, 1 or 2 for m/s², ft/s² or g.
     */
    private int spID = 1993, unit;
    /**
     * Volume of the looping limit alarm; the alarm is not started when this is 0 or less.
     */
    private float tone = 1f;
    private boolean sampling;
    /**
     * motionRange is the spike threshold percent and previous_strength the last spike-check value.
     * AJStrength is the sum of the ten smoothing slots: ten 45s give 450, so it starts in step
     * with AJStrengthArray. operator converts m/s² to the chosen unit; operator10 is that over
     * ten, turning a ten-sample sum into an average.
     */
    private double motionRange, previous_strength = -1, AJStrength = 450, operator = 1, operator10 = .1;
    /**
     * Ring buffer of the last ten magnitudes behind AJStrength, indexed by AJCounter. Its values
     * must add up to AJStrength, since each step subtracts the slot being overwritten.
     */
    private double[] AJStrengthArray = new double[]{45,45,45,45,45,45,45,45,45,45};
    private double[] AJXYZ = new double[]{0,0,0};
    /**
     * Per-axis ring buffers, three rows of ten, sharing AJCounter with the magnitude buffer; their
     * running sums live in AJXYZ.
     */
    private double[][] AJXYZArray = new double[][]{
            {0,0,0,0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0,0,0,0}};
    private int AJCounter = 0;
    /**
     * Format keeps two decimals for the magnitude text; decFormat keeps at most one for the axes,
     * e.g. 9.81 becomes "9.8".
     */
    DecimalFormat Format = new DecimalFormat("##0.00");
    DecimalFormat decFormat = new DecimalFormat("##0.#");
    private float[] data = new float[3];

    /**
     * Request codes that onRequestPermissionsResult switches on.
     */
    private final static int PERMISSION_CAMERA = 100;
    private boolean isFlashOn = false, menu_visible = false;
    public static final int PERMISSION_STORAGE = 0;

    private SharedPreferences.Editor editor;
    private SharedPreferences preferences;

    private Motion_Screen_Graph motion_screen_graph;
    private Motion_Screen_Graph_XYZ motion_screen_graph_xyz;
    private Menu menu_helper;

    private RelativeLayout menu;
    private View menu_view;
    private ImageView menu_btn;
    private ImageView[] menu_btns = new ImageView[5];


    private ViewPager viewPager;

    private CameraManager camManager;
    private String cameraId;

    /**
     * Pager adapter backed by two parallel lists, so a page's fragment and its title share one
     * index. setupViewPager adds the pages in display order.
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

    /**
     * linear selects which sensor stream onSensorChanged accepts. addGravity is 9.85 in linear
     * mode. It is added to every spike-check value, so ratios are taken against a baseline near 1
     * g. Without it they would be taken against values near zero, where the percentage test passes
     * on almost any change.
     */
    private boolean linear = false;
    private double addGravity = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accel);

        // init must run first: findViews builds Menu from mActivity and Recorder from context,
        // both set in init.
        init();
        findViews();

        // motionOperations later picks which graph to feed from this pager's current page.
        viewPager = (ViewPager) findViewById(R.id.pager);
        setupViewPager(viewPager);

        rec_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The permission check and recording start only happen when recorder.toggle()
                // returns true.
                if(recorder.toggle()) {
                    getPermission();
                    recorder.reload();
                }
            }
        });
        limit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialog_Motion_Limit dialog_motion_limit = new Dialog_Motion_Limit();
                Dialog dialog = new Dialog(mActivity);
                dialog_motion_limit.showDialog(mActivity, dialog);
                dialog.setOnDismissListener(new Dialog.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Re-reads the same limit and gravity settings as onResume, so changes
                        // apply without leaving the activity. onSensorChanged checks linear on
                        // every event, so the accepted sensor stream switches at once.
                        max_value = preferences.getInt("rangeMotion", 20);
                        linear = preferences.getBoolean("gravity", false);
                        if (linear) {
                            addGravity = 9.85;
                        } else {
                            addGravity = 0;
                        }
                        motion_screen_graph.setLimit(max_value, linear);
                    }
                });
            }
        });
        sound_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialog_Motion_Sound dialog_motion_sound = new Dialog_Motion_Sound();
                final Dialog dialog = new Dialog(mActivity);
                dialog_motion_sound.showDialog(mActivity, dialog);
                dialog.setOnDismissListener(new Dialog.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Only the sound flags and the spike threshold are reloaded after this
                        // dialog closes.
                        setSound();
                    }
                });
            }
        });
        menu_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same button both opens and closes the menu, with menu_visible tracking which
                // state it is in.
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
            public void onClick(View view) {
                // menu_view only ever closes the menu; it never opens it.
                menu_visible = false;
                if (!menu_visible) {
                    menu.setVisibility(View.GONE);
                    menu_helper.closeAnimate();
                }
            }
        });
        menu_btns[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menu_visible = false;
                if (!menu_visible) {
                    menu.setVisibility(View.GONE);
                    menu_helper.closeAnimate();
                }
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), Motion_Settings.class);
                startActivity(intent);
            }
        });
        menu_btns[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menu_visible = false;
                if (!menu_visible) {
                    menu.setVisibility(View.GONE);
                    menu_helper.closeAnimate();
                }
                getPermissionCamera();
            }
        });
        menu_btns[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menu_visible = false;
                if (!menu_visible) {
                    menu.setVisibility(View.GONE);
                    menu_helper.closeAnimate();
                }
                // The torch is switched off before another app is launched.
                if (isFlashOn) {
                    flashLightOff();
                }
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                try {
                    // Looks up the app that handles image capture and starts that app's launcher
                    // entry instead. If nothing resolves, info is null and the resulting exception
                    // lands in the toast branch.
                    final ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
                    Intent i = new Intent();
                    i.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                    i.setAction(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                    startActivity(i);
                } catch (Exception e) {
                    Toast.makeText(context, "Unable to launch camera", Toast.LENGTH_LONG).show();
                }
            }
        });
        menu_btns[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the other menu items, this one does not change the menu's visibility
                // before opening help.
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), Help_Motion.class);
                startActivity(intent);
            }
        });
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // The tutorial opens on every create while the stored flag is true, which is also its
        // default.
        if (preferences.getBoolean("tutorial_motion", true)) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), Tutorial_Motion.class);
            startActivity(intent);
        }
    }
    /**
     * Page 0 holds the per-axis graph and page 1 the magnitude graph. The pager opens on page 1,
     * which is why motionOperations sends strength when the current item is 1 and data when it is
     * 0.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        motion_screen_graph = new Motion_Screen_Graph();
        motion_screen_graph_xyz = new Motion_Screen_Graph_XYZ();
        // After a recreation the pager shows the pages the fragment manager restored, so the fields
        // must point at those.
        for (Fragment page : getSupportFragmentManager().getFragments()) {
            if (page instanceof Motion_Screen_Graph) motion_screen_graph = (Motion_Screen_Graph) page;
            if (page instanceof Motion_Screen_Graph_XYZ) motion_screen_graph_xyz = (Motion_Screen_Graph_XYZ) page;
        }
        adapter.addFragment(motion_screen_graph_xyz, "0");
        adapter.addFragment(motion_screen_graph, "1");
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(1);
    }

    private void init() {
        mActivity = this;
        context = mActivity.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    }
    private void findViews() {
        text_x = (TextView) findViewById(R.id.text_x);
        text_y = (TextView) findViewById(R.id.text_y);
        text_z = (TextView) findViewById(R.id.text_z);
        text_field = (TextView) findViewById(R.id.text_field);
        bars[0] = (RelativeLayout) findViewById(R.id.bar_red);
        bars[1] = (RelativeLayout) findViewById(R.id.bar_green);
        bars[2] = (RelativeLayout) findViewById(R.id.bar_blue);
        rec_btn = (Button)findViewById(R.id.rec_btn);
        sound_btn = (Button)findViewById(R.id.sound_btn);
        limit_btn = (Button)findViewById(R.id.limit_btn);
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
        // getDimension returns pixels, so dividing by density gives dp. For example, a 200dp width
        // minus 40dp of text on a density-2 screen gives (400 − 80) / 2 = 160.
        int field_bar_sized = (int)((getResources().getDimension(R.dimen.bars_width) - getResources().getDimension(R.dimen.bars_text))/getResources().getDisplayMetrics().density);
        FrameLayout f = (FrameLayout)findViewById(R.id.bar_field);
        View v = findViewById(R.id.field_view);
        barHelper = new CustomBarHelper(bars, 3, getResources().getDisplayMetrics().density, field_bar_sized);
        int field_bar_sized_large = (int)((getResources().getDimension(R.dimen.bars_width_large))/getResources().getDisplayMetrics().density);
        largebarHelper = new CustomLargeBarHelper(f,v,getResources().getDisplayMetrics().density,field_bar_sized_large);
    }

    /**
     * Called from each onResume, so a changed svibration preference takes effect on return to this
     * screen.
     */
    private void setVibrator() {
        if(preferences.getBoolean("svibration",true)) {
            v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // v is assigned only on this path; vibReady is false otherwise, which keeps the
            // vibration code in motionOperations from touching a null v.
            vibReady = v.hasVibrator();
        } else {
            vibReady = false;
        }
    }

    /**
     * Called from onResume and after the sound dialog. The stored spike range is halved and offset
     * by 50; the default 85 gives 50 + 42.5 = 92.5, with the .5 kept because motionRange is a
     * double.
     */
    private void setSound() {
        soundOn = preferences.getBoolean("motionSound2", true);
        motionSpike = preferences.getBoolean("motionSpike", true);
        motionRange = preferences.getInt("spikerange",85);
        motionRange = 50 + (motionRange/2);
    }

    /**
     * Per-sample actions driven by strength and data: the graph update for the visible page,
     * vibration and the looping alarm while strength is at or over max_value, one-shot spike
     * beeps, and recording. vibOn and soundPlaying latch, so each crossing of the limit starts or
     * stops output once rather than on every sample.
     */
    private void motionOperations() {
        if (viewPager.getCurrentItem() == 1) {
            motion_screen_graph.updateData(strength);
        } else if (viewPager.getCurrentItem() == 0) {
            motion_screen_graph_xyz.updateData(data);
        }

        // Vibrates for 5000 ms once per upward crossing. vibOn blocks repeats while strength stays
        // above the limit, so a stay longer than five seconds goes quiet until strength drops
        // below and rises again.
        if (strength >= max_value && vibReady && !vibOn) {
            vibOn = true;
            v.vibrate(5000);
        }

        if (strength < max_value && vibReady && vibOn) {
            vibOn = false;
            v.cancel();
        }

        // soundPlaying is set even when tone is 0, so the alarm state still follows the crossing.
        if (strength >= max_value && soundOn && !soundPlaying) {
            soundPlaying = true;
            if (tone > 0) {
                playMax();
            }
        }

        // Below the limit the looping alarm is stopped and spike checks run. While sound is on and
        // strength is at or above the limit, this branch runs no spike check.
        if(strength < max_value && soundOn) {
            if(soundPlaying) {
                soundPlaying = false;
                if(spID != 1993) {
                    sp.stop(spID);
                }
            }
            if(motionSpike) {
                // -1 marks "no previous sample yet", so the first reading only seeds the baseline.
                if (previous_strength == -1) {
                    previous_strength = strength + addGravity;
                } else {
                    // The current value must reach previous × 100 / motionRange. With motionRange
                    // 92.5 and previous 10, the threshold is 1000 / 92.5 ≈ 10.81, so a rise of
                    // about 8.1% beeps.
                    if (strength + addGravity >= ((100 * previous_strength) / motionRange)) {
                        playSound();
                    }
                    // The baseline moves to every sample, so a spike compares consecutive samples,
                    // not a long-term level.
                    previous_strength = strength + addGravity;
                }
            }
        }

        // With motionSound2 off, spike beeps still play and are checked at any strength, including
        // above the limit.
        if(motionSpike && !soundOn) {
            if (previous_strength == -1) {
                previous_strength = strength + addGravity;
            } else {
                if (strength + addGravity >= ((100 * previous_strength) / motionRange)) {
                    playSound();
                }
                previous_strength = strength + addGravity;
            }
        }

        // Non-metric units are scaled by operator before recording; e.g. 9.81 m/s² is stored as
        // about 32.18 in ft/s² (9.81 × 3.2808).
        if(isRecording) {
            if(unit == 0) {
                recorder.appendData(strength, data[0], data[1], data[2]);
            } else {
                recorder.appendData(strength * operator, data[0] * (float) operator, data[1] * (float) operator, data[2] * (float) operator);
            }
        }
    }
    /**
     * A background index of 0 to 3 picks a drawable; any other stored value leaves the background
     * as it is. The keep-screen-on flag follows the screen preference.
     */
    private void setStuff() {
        RelativeLayout rl = (RelativeLayout)findViewById(R.id.magnetometer_layout);
        int background = preferences.getInt("background_motion",1);
        try {
            if (background == 0) {
                rl.setBackgroundResource(R.drawable.back);
            } else if (background == 1) {
                rl.setBackgroundResource(R.drawable.back2);
            } else if (background == 2) {
                rl.setBackgroundResource(R.drawable.back3);
            } else if (background == 3) {
                rl.setBackgroundResource(R.drawable.back4);
            }
        } catch (Exception e) {
            Toast.makeText(context, getString(R.string.failed), Toast.LENGTH_LONG).show();
        }
        screenOn = preferences.getBoolean("screen",false);
        if(!screenOn) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Only one stream counts at a time: accelerometer events when linear is false,
     * linear-acceleration events when it is true. Gravity events registered in onResume match
     * neither test and are dropped.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (this) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && !linear) {
                strength = Math.sqrt((event.values[0] * event.values[0]) + (event.values[1] * event.values[1]) + (event.values[2] * event.values[2]));
                data = event.values;
                accelerationOperations();
            }
            if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION && linear) {
                strength = Math.sqrt((event.values[0] * event.values[0]) + (event.values[1] * event.values[1]) + (event.values[2] * event.values[2]));
                data = event.values;
                accelerationOperations();
            }
        }
    }

    /**
     * Updates the readout from strength and data, either as ten-sample averages (antiJitter) or
     * raw. When sampling is off it then runs motionOperations directly.
     */
    private void accelerationOperations() {
        if(antiJitter) {
            // running sums over the last 10 samples; shown values are these sums divided by 10
            AJStrength -= AJStrengthArray[AJCounter];
            AJStrengthArray[AJCounter] = (float)strength;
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

            // AJCounter cycles through 0 to 9 and always points at the oldest slot, the next one
            // to be overwritten.
            AJCounter += 1;
            if (AJCounter > 9) {
                AJCounter = 0;
            }
            // AJStrength is ten times the average, so × 10 / max gives a percent: an average of
            // 9.8 with limit 20 gives 980 / 20 = 49. Right after start the seed of 45s dominates;
            // one sample of 9.8 leaves the sum at 450 − 45 + 9.8 = 414.8.
            fieldB = (int)((AJStrength * 10)/max_value);
            if(fieldB > 100) {
                fieldB = 100;
            }
            largebarHelper.setProgress(fieldB);

            if(unit == 0) {
                // operator10 turns the ten-sample sum into an average in the chosen unit; e.g. a
                // sum of 98.1 shown in g gives 98.1 × 0.010197 ≈ 1.00.
                text_field.setText(Format.format(AJStrength * operator10) + " m/s\u00B2" );
            } else if (unit == 1) {
                text_field.setText(Format.format(AJStrength * operator10) + " ft/s\u00B2" );
            } else if (unit == 2) {
                text_field.setText(Format.format(AJStrength * operator10) + " g" );
            }

            for(int i = 0; i < 3; i++){
                // The axis bars use the raw m/s² sums whatever the unit, with the sign dropped.
                bar_progress[i] = (int)((Math.abs(AJXYZ[i]) * 10)/max_value);
                if(bar_progress[i] > 100) {
                    bar_progress[i] = 100;
                }
            }
            barHelper.setProgress(bar_progress);
            String first = decFormat.format(AJXYZ[0] * operator10);
            // decFormat renders small negatives such as -0.04 as "-0"; those are shown as "0". The
            // whole-string regex match has the same effect as the equals test in the raw branch.
            if(first.matches("-0")) {
                first = "0";
            }
            text_x.setText(first);
            String second = decFormat.format(AJXYZ[1] * operator10);
            if(second.matches("-0")) {
                second = "0";
            }
            text_y.setText(second);
            String third = decFormat.format(AJXYZ[2] * operator10);
            if(third.matches("-0")) {
                third = "0";
            }
            text_z.setText(third);
        } else {
            // Raw path: strength × 100 / max_value, e.g. 9.81 with limit 20 gives 49, capped at
            // 100.
            fieldB = (int)((strength * 100)/max_value);
            if(fieldB > 100) {
                fieldB = 100;
            }
            largebarHelper.setProgress(fieldB);

            if(unit == 0) {
                text_field.setText(Format.format(strength * operator ) + " m/s\u00B2");
            } else if (unit == 1) {
                text_field.setText(Format.format(strength * operator ) + " ft/s\u00B2");
            } else if (unit == 2) {
                text_field.setText(Format.format(strength * operator) + " g");
            }

            for(int i = 0; i< 3; i++){
                bar_progress[i] = (int)((Math.abs(data[i])*100)/max_value);
                if(bar_progress[i] > 100) {
                    bar_progress[i] = 100;
                }
            }
            barHelper.setProgress(bar_progress);
            String first = decFormat.format(data[0] * operator);
            if(first.equals("-0")) {
                first = "0";
            }
            text_x.setText(first);
            String second = decFormat.format(data[1] * operator);
            if(second.equals("-0")) {
                second = "0";
            }
            text_y.setText(second);
            String third = decFormat.format(data[2] * operator);
            if(third.equals("-0")) {
                third = "0";
            }
            text_z.setText(third);
        }
        // With sampling off, the graph, alarms and recording follow every accepted sensor event
        // instead of the 33 ms loop.
        if(!sampling) {
            motionOperations();
        }
    }

    /**
     * Stops any current stream, then loops beep_max (loop −1) at volume tone with priority 1. It
     * does nothing unless soundPlaying is set, so a call after the alarm was cleared stays silent.
     */
    public void playMax() {
        if(soundPlaying) {
            if(spID != 1993) {
                sp.stop(spID);
            }
            spID = sp.play(beep_max,tone,tone,1,-1,1f);
        }
    }
    /**
     * Plays the warning sample once (loop 0, full volume, priority 0), first cutting off any
     * current stream, the looping alarm included.
     */
    public void playSound() {
        if(spID != 1993) {
            sp.stop(spID);
        }
        spID = sp.play(warning,1,1,0,0,1f);
    }

    /**
     * Reposts itself every 33 ms while handle is true; clearing handle or removing the callback
     * ends the loop.
     */
    private final Runnable sampling_runnable = new Runnable() {
        @Override
        public void run() {
            if(handle) {
                if(sampling) {
                    motionOperations();
                }
                mHandler.postDelayed(sampling_runnable,33);
            }
        }
    };

    @Override
    protected void onDestroy() {
        sensorManager.unregisterListener(this);
        // The pool may already have been released in onPause; any exception from release is
        // ignored.
        try {
            sp.release();
        } catch (Exception e){}
        if(screenOn) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (isFlashOn) {
            flashLightOff();
        }
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        sensorManager.unregisterListener(this);
        // Stops the 33 ms loop, its pending run too.
        handle = false;
        mHandler.removeCallbacks(sampling_runnable);
        // An active recording is finished here, since the sensor events that feed it stop with the
        // unregister above.
        if (isRecording) {
            recorder.finishRecording();
        }
        try {
            sp.release();
        } catch (Exception e){}
        if(screenOn) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        super.onPause();
    }
    @Override
    protected void onResume() {
        // Three sensors are registered at the fastest rate; onSensorChanged filters their events
        // by type and by linear.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_FASTEST);

        antiJitter = preferences.getBoolean("antiJitter", true);
        max_value = preferences.getInt("rangeMotion", 20);
        linear = preferences.getBoolean("gravity", false);
        if (linear) {
            addGravity = 9.85;
        } else {
            addGravity = 0;
        }
        motion_screen_graph.setLimit(max_value, linear);
        // operator converts from m/s²: 1 for m/s², 3.2808 feet per metre, and 1 / 9.80665
        // (standard gravity) for g; e.g. 19.6 m/s² shows as about 2.0 g.
        unit = preferences.getInt("unit",0);
        if(unit == 0) {
            operator = 1;
        } else if (unit == 1) {
            operator = 3.2808;
        } else if (unit == 2) {
            operator = 0.10197162129779283;
        }
        operator10 = operator/10;
        sampling = preferences.getBoolean("sampling",true);
        setStuff();
        setVibrator();
        setSound();
        // Color index 0 to 3 picks the pager's radar backdrop; the xyz graph is then told to
        // refresh its own color.
        int color = preferences.getInt("color_motion", 2);
        if(color == 0) {
            viewPager.setBackgroundResource(R.drawable.radar_red_accel);
        } else if (color == 1) {
            viewPager.setBackgroundResource(R.drawable.radar_blue_accel);
        } else if (color == 2) {
            viewPager.setBackgroundResource(R.drawable.radar_green_accel);
        } else if (color == 3) {
            viewPager.setBackgroundResource(R.drawable.radar_white_accel);
        }
        motion_screen_graph_xyz.setColor();
        // The pool is rebuilt on every resume because onPause releases it. It must exist before
        // the loop starts, since motionOperations can call sp. It has one stream, so a new play
        // replaces the current sound.
        sp = new SoundPool(1, AudioManager.STREAM_MUSIC,0);
        beep_max = sp.load(context,R.raw.beep_max,1);
        warning = sp.load(context, R.raw.warning,1);

        handle = true;
        if(!sampling) {
            handle = false;
        }
        // With sampling on, motionOperations runs from this loop every 33 ms (about 30 per
        // second) instead of on every sensor event. With sampling off, handle is false, so the
        // single posted run does nothing and does not repost.
        mHandler.post(sampling_runnable);
        // Reloads the recorder on every resume, after the pool and the loop are set up.
        recorder.reload();
        super.onResume();
    }
    @Override
    protected void onStop() {
        sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        super.onStop();
    }

    /**
     * Sets isFlashOn first. On API 23 and up it turns on torch mode for the first camera id from
     * the list, and clears the flag if that fails. Below 23 it opens the legacy Camera, sets torch
     * mode and starts a preview when the device reports a flash.
     */
    public void flashLightOn() {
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
                if (!context.getPackageManager().
                        hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                } else {
                    cam = Camera.open();
                    Camera.Parameters parameters = cam.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    cam.setParameters(parameters);
                    cam.startPreview();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getBaseContext(), "Flashlight Error", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Needs flashLightOn to have run first: it sets camManager and cameraId on API 23 and up, and
     * cam below that. Every caller here checks isFlashOn before calling.
     */
    public void flashLightOff() {
        isFlashOn = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                camManager.setTorchMode(cameraId, false);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        } else {
            try {
                if (!getPackageManager().
                        hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                } else {
                    cam.stopPreview();
                    cam.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getBaseContext(), "Flashlight Error", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Recording starts only when storage permission is already held; otherwise the permission is
     * requested and this tap ends without recording.
     */
    private void getPermission() {
        if(ContextCompat.checkSelfPermission(Motion.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(Motion.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_STORAGE);
        } else {
            isRecording = recorder.startRecording(false, false, unit,true);
        }
    }

    /**
     * With camera permission held, each call toggles the torch; otherwise it only requests the
     * permission.
     */
    private void getPermissionCamera() {
        if(ContextCompat.checkSelfPermission(Motion.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(Motion.this,
                    new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA);
        } else {
            if(isFlashOn) {
                flashLightOff();
            } else {
                flashLightOn();
            }
        }
    }

    /**
     * A storage grant or denial both stop the recorder; recording then starts through
     * getPermission on a later tap of rec_btn. A camera grant switches the torch on at once.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        switch (requestCode) {
            case PERMISSION_STORAGE:
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, "Ready to record", Toast.LENGTH_LONG).show();
                    recorder.stop();
                } else {
                    Toast.makeText(context, "Please accept the permission in order to record to storage", Toast.LENGTH_LONG).show();
                    recorder.stop();
                }
                break;
            case PERMISSION_CAMERA:
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, "Ready to use the Flashlight", Toast.LENGTH_LONG).show();
                    flashLightOn();
                } else {
                    Toast.makeText(context, "Please accept the permission in order to use the Flashlight", Toast.LENGTH_LONG).show();
                }
        }
    }
}
