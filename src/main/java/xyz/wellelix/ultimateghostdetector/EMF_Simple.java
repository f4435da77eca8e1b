/*
 * Turns the device magnetometer into a field meter. onSensorChanged computes the field magnitude
 * of each sample and keeps a running sum of the last ten samples. It pushes that smoothed value to
 * the visible bar or needle page, to the text readout and, in tone mode, to the tone generator's
 * pitch. A handler loop started in onResume calls sensorOperations every 33 ms, which compares the
 * latest raw sample with max_value to drive vibration and a looping alarm beep, and starts the
 * tone once. onResume builds the sound pool, tone generator and preference-based settings, and
 * onPause, onStop and onDestroy undo them, while a slide-out menu opens settings, help, the camera
 * app or the torch.
 */
package xyz.wellelix.ultimateghostdetector;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import xyz.wellelix.ultimateghostdetector.fragments.EMF_Simple_Bar;
import xyz.wellelix.ultimateghostdetector.fragments.EMF_Simple_Needle;
import xyz.wellelix.ultimateghostdetector.utility.Menu;
import xyz.wellelix.ultimateghostdetector.utility.Tone_Generator;

public class EMF_Simple extends AppCompatActivity implements SensorEventListener {

    private TextView text_field;
    private RelativeLayout layout;
    private Context context;
    private Activity mActivity;

    private SensorManager sensorManager;
    /**
     * Magnitude of the latest single sample, in microtesla as the magnetic field sensor reports
     * it; colors, vibration and the alarm beep compare against this raw value, while the displayed
     * number uses the ten-sample sum.
     */
    private double strength = 0;
    private double average = 0;
    private boolean b = true;
    /**
     * Pattern gives at least one integer digit and exactly three decimals, e.g. 0.4579 prints as
     * 0.458.
     */
    DecimalFormat Format = new DecimalFormat("##0.000");
    private int background = 1;
    private int unit = 0;
    private Button sound_btn, limit_btn;
    private int sound = 1;
    private boolean soundOn;
    private SoundPool sp;
    /**
     * 1993 marks that no looping beep stream has been started yet, so stop calls are skipped until
     * play has returned a real stream ID.
     */
    private int spID = 1993;
    private Vibrator v;
    private boolean vibReady;
    private boolean vibOn = false;
    private SharedPreferences preferences;
    /**
     * Alert threshold in microtesla, set to 150 on each resume; it is also the top of the tone
     * pitch scale.
     */
    private int max_value;
    private double seekValue = 0;
    private int beep, beep_max;
    private SharedPreferences.Editor editor;
    private double freq = 200, baseFreq = 50;
    /**
     * Used both as the left and right SoundPool volume for the alarm beep and as the tone
     * generator's amplitude; at zero the beep latch still sets but nothing plays.
     */
    private float tone = 0.66f;
    private boolean screen_on = false;
    boolean toneOn;
    boolean toneStarted = false;
    boolean radar;
    private boolean gauss = false;
    private boolean generatorSoundStarted = false;
    /**
     * True while the looping alarm beep should be running; set when strength reaches max_value in
     * beep mode, cleared when it drops below or when beep mode is left.
     */
    private boolean spikeSoundStarted = false;
    private boolean isFlashOn = false;
    public static Camera cam;
    private CameraManager camManager;
    private String cameraId;
    private static final int PERMISSION_CAMERA = 100;
    /**
     * Running sum of the ten values in AJStrengthArray, so dividing by ten gives the smoothed
     * average in microtesla; it starts at 450 to match the ten seed entries of 45.
     */
    private double AJStrength = 450;

    /**
     * Ring buffer of the last ten magnitudes; AJCounter is the slot to overwrite next and wraps
     * from 9 back to 0.
     */
    private double[] AJStrengthArray = {45, 45, 45, 45, 45, 45, 45, 45, 45, 45};

    private int AJCounter = 0;
    /**
     * Counts sampling ticks before the tone may start; it is never reset, so after the first delay
     * later resumes can start the tone on the next tick.
     */
    private int startPlaying;
    private ViewPager viewPager;
    private EMF_Simple_Bar emf_simple_bar;
    private EMF_Simple_Needle emf_simple_needle;
    /**
     * Created on the thread that builds the activity and runs sampling_runnable there; handle
     * decides whether each run reposts itself.
     */
    private Handler mHandler = new Handler();
    private boolean handle = false;
    private RelativeLayout menu;
    private boolean menu_visible = false;
    private ImageView menu_btn, menu_btns[] = new ImageView[5];
    private View menu_view;
    private Menu menu_helper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emf_simple);

        init();
        findViews();

        limit_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only switches the text readout between microtesla and Gauss; the pages and
                // alerts are unaffected.
                gauss = !gauss;
            }
        });


        sound_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cycles three modes in order: off, looping alarm beep, continuous tone, then back
                // to off. They are stored as "sound2_simple" and "radar_simple" so onResume
                // restores the same mode.
                if (!soundOn && !toneOn) {
                    soundOn = true;
                    editor.putBoolean("sound2_simple", true);
                    editor.apply();
                    sound_btn.setText(R.string.sound_btnD1);
                    Toast.makeText(context, getString(R.string.settingsound1), Toast.LENGTH_LONG).show();
                } else if (soundOn) {
                    // Leaving beep mode stops any looping beep and clears its latch; the tone is
                    // not started here but by sensorOperations, once startPlaying has passed 10,
                    // because generatorSoundStarted is false.
                    spikeSoundStarted = false;
                    if (spID != 1993)
                        sp.stop(spID);
                    toneOn = true;
                    soundOn = false;
                    editor.putBoolean("sound2_simple", false);
                    editor.putBoolean("radar_simple", true);
                    editor.apply();
                    sound_btn.setText(R.string.sound_btnD2);
                    Toast.makeText(context, getString(R.string.settingsound2), Toast.LENGTH_LONG).show();
                } else if (toneOn) {
                    editor.putBoolean("radar_simple", false);
                    editor.apply();
                    toneOn = false;
                    // Clearing the latch lets sensorOperations start the generator again if tone
                    // mode is entered later.
                    generatorSoundStarted = false;
                    generator.stopSound();
                    sound_btn.setText(R.string.sound_btnD);
                    Toast.makeText(context, getString(R.string.sound_btnD), Toast.LENGTH_LONG).show();
                }
            }
        });

        viewPager = (ViewPager) findViewById(R.id.pager);
        setupViewPager(viewPager);

        menu_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same button opens and closes the menu; the other handlers reset menu_visible
                // to false when they hide the menu, so the next tap here opens it again.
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
        // Tapping the area outside the menu only dismisses it.
        menu_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menu_visible = false;
                if (!menu_visible) {
                    menu.setVisibility(View.GONE);
                    menu_helper.closeAnimate();
                }
            }
        });
        // Each entry hides the menu before acting so it is closed on return; this one opens the
        // settings screen.
        menu_btns[0].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                menu_visible = false;
                if (!menu_visible) {
                    menu.setVisibility(View.GONE);
                    menu_helper.closeAnimate();
                }
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), EMF_Simple_Settings.class);
                startActivity(intent);
            }
        });

        menu_btns[1].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                menu_visible = false;
                if (!menu_visible) {
                    menu.setVisibility(View.GONE);
                    menu_helper.closeAnimate();
                }
                // Requests the camera permission if needed, otherwise toggles the torch.
                getPermissionCamera();
            }
        });

        menu_btns[2].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                menu_visible = false;
                if (!menu_visible) {
                    menu.setVisibility(View.GONE);
                    menu_helper.closeAnimate();
                }
                // The torch is switched off first so the camera is free for the camera app.
                if (isFlashOn) {
                    flashLightOff();
                }
                // Finds which app handles photo capture, then launches that app's launcher
                // activity by component instead of the capture action, so it opens as a normal
                // camera app and returns no image here. If no app resolves, info is null, the
                // resulting exception is caught and a toast is shown.
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                try {
                    ResolveInfo info = context.getPackageManager().resolveActivity(cameraIntent, 0);
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(context, "Unable to launch camera", Toast.LENGTH_LONG).show();
                }
            }
        });
        menu_btns[3].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), Help_EMF_Simple.class);
                startActivity(intent);
            }
        });

        //show tutorial if first run
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // The flag defaults to true, so the tutorial opens on every create until that key is
        // stored as false.
        if (preferences.getBoolean("tutorial_emf_simple", true)) {
            //start tutorial activity
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), Tutorial_EMF_Simple.class);
            startActivity(intent);
        }
    }

    private void init() {
        //get context
        mActivity = EMF_Simple.this;
        context = mActivity.getApplicationContext();

        preferences = PreferenceManager.getDefaultSharedPreferences(context);


        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // One editor is kept for the activity's lifetime; the sound button writes mode changes
        // through it with apply.
        editor = preferences.edit();
    }

    private void findViews() {
        text_field = (TextView) findViewById(R.id.text_field);
        layout = (RelativeLayout) findViewById(R.id.magnetometer_layout);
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
        // The click handlers call this helper's animate and closeAnimate whenever they show or
        // hide the menu.
        menu_helper = new Menu(mActivity, menu_btn, menu_btns, menu_view, menu);
    }

    private void setupViewPager(ViewPager viewPager) {
        // The bar page is position 0 and the needle page is position 1; onSensorChanged relies on
        // these positions to decide which page gets data.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        emf_simple_bar = new EMF_Simple_Bar();
        emf_simple_needle = new EMF_Simple_Needle();
        // After a recreation the pager shows the pages the fragment manager restored, so the fields
        // must point at those.
        for (Fragment page : getSupportFragmentManager().getFragments()) {
            if (page instanceof EMF_Simple_Bar) emf_simple_bar = (EMF_Simple_Bar) page;
            if (page instanceof EMF_Simple_Needle) emf_simple_needle = (EMF_Simple_Needle) page;
        }
        adapter.addFragment(emf_simple_bar, "0");
        adapter.addFragment(emf_simple_needle, "1");
        viewPager.setAdapter(adapter);
    }

    private void setVibrator() {
        // Vibration defaults to on. vibReady is true only when the preference is on and the device
        // reports a vibrator, and sensorOperations checks it before every vibrate or cancel.
        boolean vibration = preferences.getBoolean("svibration_simple", true);
        if (vibration) {
            v = (Vibrator) getSystemService(EMF_Simple.VIBRATOR_SERVICE);
            vibReady = v.hasVibrator();
        } else
            vibReady = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Get the field values
        synchronized (this) {
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                // Euclidean length of the three axis readings, e.g. x 30, y 40, z 0 gives 50.
                strength = Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1]
                        + event.values[2] * event.values[2]);
                // Swaps the oldest slot's contribution in the running sum instead of re-adding all
                // ten; e.g. with every slot at 45, a new reading of 55 moves the sum from 450 to
                // 460, an average of 46.
                AJStrength -= AJStrengthArray[AJCounter];
                AJStrengthArray[AJCounter] = (float) strength;
                AJStrength += strength;
                AJCounter++;
                if (AJCounter > (AJStrengthArray.length - 1)) {
                    AJCounter = 0;
                }
                // Color bands use the single raw sample, not the average: e.g. 55 falls in the 50
                // to 60 band and shows the yellow-green, and 149 or more shows red.
                if (strength < 50) {
                    text_field.setTextColor(Color.parseColor("#00ff00"));
                } else if (strength < 60) {
                    text_field.setTextColor(Color.parseColor("#88ff00"));
                } else if (strength < 90) {
                    text_field.setTextColor(Color.parseColor("#ffff00"));
                } else if (strength < 120) {
                    text_field.setTextColor(Color.parseColor("#ff8800"));
                } else if (strength < 149) {
                    text_field.setTextColor(Color.parseColor("#ff4400"));
                } else {
                    text_field.setTextColor(Color.parseColor("#ff0000"));
                }
                // Only the page being shown is updated; the bar receives the ten-sample sum and
                // the needle receives the average.
                if (viewPager.getCurrentItem() == 0) {
                    emf_simple_bar.updateData(AJStrength);
                } else if (viewPager.getCurrentItem() == 1) {
                    emf_simple_needle.updateData(AJStrength / 10);
                }

                if (gauss) {
                    // The sum over 1000 equals the average in microtesla divided by 100, which is
                    // Gauss since 1 Gauss is 100 microtesla; e.g. a sum of 457.9 shows 0.458
                    // Gauss.
                    text_field.setText(Format.format((AJStrength / 1000)) + " Gauss");
                } else {
                    // The cast applies to the sum before the integer division, so a sum of 457.9
                    // becomes 457 and shows 45 uT.
                    text_field.setText((int) AJStrength / 10 + " uT");
                }

                if (toneOn) {

                    // Maps the average to a pitch. Above max_value it is capped at max_value,
                    // otherwise 40 is subtracted, and anything under 20 is raised to 20; then freq
                    // = tmp * 100 / max_value * 20 + 50. E.g. an average of 100 gives 60, then 40,
                    // then 850 Hz; the floor of 20 gives about 316 Hz and the cap gives 2050 Hz.
                    if ((AJStrength / 10) > max_value) tmp_strength = max_value;
                    else tmp_strength = ((int) (AJStrength / 10) - 40);
                    if (tmp_strength < 20) tmp_strength = 20;
                    freq = tmp_strength * 100 / max_value;
                    freq = freq * 20 + 50;

                    generator.setFrequency((int) freq);

                }

            }
        }

    }

    private double tmp_strength;

    private void sensorOperations() {
        // Runs every 33 ms (about 30 Hz). The tone generator starts only after startPlaying has
        // counted past 10 ticks (roughly 0.4 s), and then only once until the tone is stopped,
        // because generatorSoundStarted latches.
        if (startPlaying > 10 && !generatorSoundStarted) {
            if (toneOn) {
                generator.setAmplitude(tone);
                generator.playSound();
                generatorSoundStarted = true;
            }
        } else if (startPlaying <= 10 && !generatorSoundStarted)
            startPlaying = startPlaying + 1;

        //Handle the vibration
        if (strength >= max_value) {
            if (vibReady && !vibOn) {
                vibOn = true;
                v.vibrate(5000);
            }
        }
        if (strength < max_value) {
            if (vibReady && vibOn) {
                vibOn = false;
                v.cancel();
            }
        }
        //Handle the sound spike

        if (strength >= max_value) {

            if (soundOn && !spikeSoundStarted) {
                spikeSoundStarted = true;
                if (tone > 0f) {
                    playMax();
                }
            }
        }
        if (strength < max_value) {
            if (soundOn && spikeSoundStarted) {
                spikeSoundStarted = false;
                if (spID != 1993) {
                    sp.stop(spID);
                }
            }
        }
    }

    /**
     * Does nothing unless the spike latch is set. Otherwise it stops any earlier stream so at most
     * one loop runs, then plays beep_max looping without end (loop -1) at the tone volume, keeping
     * the stream ID in spID for the later stop.
     */
    public void playMax() {


        if (spikeSoundStarted) {
            if (spID != 1993) {
                sp.stop(spID);
            }

            spID = sp.play(beep_max, tone, tone, 1, -1, 1f);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int arg1) {
        // we do nothing here
    }


    @Override
    protected void onDestroy() {

        if (screen_on) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
        // Any exception from releasing the sound pool is swallowed so the rest of the teardown
        // still runs.
        try {
            sp.release();
        } catch (Exception e) {
        }

        if (screen_on) {
            screen_on = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        generator.stopSound();
        generatorSoundStarted = false;

        // Frees the torch, and on older devices the camera, for other apps.
        if (isFlashOn) {
            flashLightOff();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Sampling stops in two ways: clearing handle makes a run already underway skip its
        // repost, and removeCallbacks drops the one still queued.
        sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
        handle = false;
        mHandler.removeCallbacks(sampling_runnable);
        // The pool is released here and onResume builds a new one, loading beep and beep_max into
        // it again.
        try {
            sp.release();
        } catch (Exception e) {
        }

        if (screen_on) {
            screen_on = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Stopping the generator with the latch cleared lets sensorOperations start it again after
        // resume if tone mode is still on.
        generator.stopSound();
        generatorSoundStarted = false;

        super.onPause();
    }

    @Override
    protected void onResume() {


        // Fastest delivery rate; onSensorChanged does all smoothing itself.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
        sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        beep = sp.load(context, R.raw.beep, 1);
        beep_max = sp.load(context, R.raw.beep_max, 1);

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The threshold is fixed here rather than read from preferences, so vibration, the beep
        // and the tone scale all use 150 microtesla.
        max_value = 150;
        background = preferences.getInt("background_simple", 1);

        // Values 0 to 3 pick one of four backgrounds; any other stored value leaves the layout's
        // current background.
        if (background == 0)
            layout.setBackgroundResource(R.drawable.back);
        else if (background == 1)
            layout.setBackgroundResource(R.drawable.back2);
        else if (background == 2)
            layout.setBackgroundResource(R.drawable.back3);
        else if (background == 3)
            layout.setBackgroundResource(R.drawable.back4);

        screen_on = preferences.getBoolean("screen_simple", false);
        if (screen_on) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // With max_value fixed at 150 this always takes the first branch.
        if (max_value < 400) baseFreq = 50;
        else if (max_value < 1000) baseFreq = 100;
        else baseFreq = 150;

        setVibrator();

        // Defaults to beep mode with the tone off when nothing is stored; the button label is then
        // set to match the active mode.
        soundOn = preferences.getBoolean("sound2_simple", true);
        toneOn = preferences.getBoolean("radar_simple", false);

        if (!soundOn && !toneOn)
            sound_btn.setText(R.string.sound_btnD);
        else if (soundOn)
            sound_btn.setText(R.string.sound_btnD1);
        else if (toneOn)
            sound_btn.setText(R.string.sound_btnD2);


        // A fresh generator is made on every resume; it stays silent until sensorOperations plays
        // it.
        generator = new Tone_Generator();

        // handle must be set before posting, or the first run would do nothing and never repost.
        handle = true;
        mHandler.post(sampling_runnable);

        super.onResume();
    }

    @Override
    protected void onStop() {
        // Repeats the pause teardown for the sensor, the keep-screen-on flag and the tone.
        sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
        if (screen_on) {
            screen_on = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        generator.stopSound();
        generatorSoundStarted = false;
        super.onStop();
    }

    Tone_Generator generator;

    /**
     * Serves the pages built once in setupViewPager. Positions follow the order of the addFragment
     * calls, and the titles sit in a parallel list at the same indices.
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
     * From API level M on, it switches on the torch of the first listed camera through
     * CameraManager and resets isFlashOn if that fails. Older versions open the camera with the
     * legacy API, set torch flash mode and start a preview, keeping the Camera in cam.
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
                if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    // kept in the static field so flashLightOff can release it
                    cam = Camera.open();
                    Camera.Parameters p = cam.getParameters();
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    cam.setParameters(p);
                    cam.startPreview();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getBaseContext(), "Flashlight Error", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Callers check isFlashOn first, so this runs after flashLightOn has set camManager and
     * cameraId, or opened cam on older versions.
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

    private void getPermissionCamera() {
        // Without the permission, the request is made and onRequestPermissionsResult turns the
        // torch on if it is granted; with the permission, each call toggles the torch.
        if (ContextCompat.checkSelfPermission(EMF_Simple.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(EMF_Simple.this, new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA);

        } else {
            if (isFlashOn) {
                flashLightOff();
            } else {
                flashLightOn();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_CAMERA: {
                // An empty grantResults means the request was interrupted, which is handled like a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, "Ready to use the Flashlight", Toast.LENGTH_LONG).show();
                    flashLightOn();
                } else {
                    Toast.makeText(context, "Please accept the permission in order to use the Flashlight", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    /**
     * Reposts itself every 33 ms while handle is true; onResume starts the chain and onPause ends
     * it.
     */
    private final Runnable sampling_runnable = new Runnable() {
        public void run() {
            if (handle) {
                sensorOperations();
                mHandler.postDelayed(sampling_runnable, 33);
            }
        }
    };
}
