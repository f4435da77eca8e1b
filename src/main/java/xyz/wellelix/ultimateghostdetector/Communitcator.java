/*
 * Runs a letter-board screen alongside a basic sound recorder, a torch toggle, a camera launcher
 * and a slide-out menu. onCreate sets things up in a fixed order: init loads preferences,
 * findViews builds the letter grid, menu and recorder helpers, and setStuff applies the background
 * and keep-screen-on choice. Only after that are the click listeners attached. Recording, playback
 * and the torch are shared state that several listeners and the lifecycle methods read and stop;
 * onPause and onDestroy stop whatever is active and free resources, while onResume rebuilds the
 * click SoundPool and reapplies the click and filter preferences. Before a recording starts, the
 * permission requests run in a chain: record audio first, then storage.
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
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import xyz.wellelix.ultimateghostdetector.utility.Letter_Board_Helper;
import xyz.wellelix.ultimateghostdetector.utility.Menu;
import xyz.wellelix.ultimateghostdetector.utility.Sound_Recorder_Basic;

public class Communitcator extends Activity {
    //Special UI features
    private ImageView record_btn;
    private ImageView play_btn;
    private ImageView stop_btn;
    private TextView timer;
    private ImageView player_status;
    private ImageView trigger_btn;
    private Letter_Board_Helper letter_board_helper;

    /**
     * Board cells in rows of six: the letters, then space, backspace, yes and no, then the digits
     * 0 to 9. findViews fills 40 of the 42 slots, so letters[6][4] and letters[6][5] stay null.
     */
    private TextView[][] letters = new TextView[7][6];
    private Button start;
    private Button stop;
    private Button clear;
    private TextView output;

    private Sound_Recorder_Basic sound_recorder;

    //For Sounds
    private boolean filters;
    /**
     * Whether clickDown plays a sound. onResume reads it from the "click" preference, which
     * defaults to true.
     */
    private boolean click;
    private int click_sound;
    private SoundPool sp;
    /**
     * clickDown stops the stream ID held here before playing a new click, unless the field still
     * holds 1993.
     */
    private int spID = 1993; //A special # to tell me when or if no sound has been played at all.
    /**
     * These are local copies of the recorder's state. Several handlers re-read them from
     * sound_recorder before acting, so that a stale copy does not decide which toggle to call.
     */
    boolean mStartRecording;
    boolean mStartPlaying;
    /**
     * Only changes how the trigger button looks. The trigger listener toggles it and the stop
     * button clears it.
     */
    private boolean trigger_on = false;

    private Activity mActivity;
    private Context context;

    private ImageView menu_btn;
    private ImageView[] menu_btns = new ImageView[5];
    private RelativeLayout menu;
    private View menu_view;
    private boolean menu_visible = false;
    private Menu menu_helper;

    //Storage and flashlight Permission Code
    private static final int PERMISSION_CAMERA = 100;
    private boolean isFlashOn = false;
    /**
     * Used only on the pre-M path: flashLightOn opens it and flashLightOff stops its preview and
     * releases it.
     */
    public static Camera cam;
    /**
     * flashLightOn sets camManager and cameraId on M and later, and flashLightOff reads them, so
     * turning the torch off depends on an earlier call to turn it on.
     */
    private CameraManager camManager;
    private String cameraId;

    //Permission Storage Code
    private boolean rec_data = false;
    public static final int PERMISSION_STORAGE = 0;
    //Permission Record Audio Code
    public static final int PERMISSION_RECORD = 1;

    //Preferences
    private boolean screenOn;
    private SharedPreferences preferences;

    //Other Sensors
    private SensorManager sensorManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coms);
        // init must run first, because findViews reads preferences for the refresh rate and passes
        // context to the recorder, and setStuff also reads preferences.
        init();
        findViews();
        setStuff();
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                letter_board_helper.start();
            }
        });
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                letter_board_helper.stop();
            }
        });
        // The clear button is wired to the helper's select().
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                letter_board_helper.select();
            }
        });
        menu_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the menu's visibility. When opening, the menu is made visible
                // before it animates in; when closing, it is hidden before the close animation
                // runs.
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
                // Tapping menu_view always closes the menu, whatever state it was in.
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
                // Before leaving for the settings screen, this stops an active recording, or else
                // active playback. It does so by calling the same toggle that started it, and
                // keeps the flag that comes back.
                if (sound_recorder.ismStartRecording()) {
                    mStartRecording = sound_recorder.onRecord();
                } else if (sound_recorder.ismStartPlaying()) {
                    mStartPlaying = sound_recorder.onPlay();
                }
                Intent intent = new Intent();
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
                // If CAMERA is granted, the torch toggles right away. Otherwise the permission is
                // requested, and a grant turns the torch on in onRequestPermissionsResult.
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
                // The torch is switched off before control passes to the camera app.
                if (isFlashOn) {
                    flashLightOff();
                }

                // resolveActivity finds the app that would handle an image capture. That app's
                // launcher activity is then started by component name, as a plain launch and not
                // as a capture request. If no app resolves, res is null and the resulting
                // NullPointerException is caught below, which shows the toast.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                try {
                    PackageManager packageManager = context.getPackageManager();
                    ResolveInfo res = packageManager.resolveActivity(intent, 0);
                    Intent inte = new Intent();
                    inte.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                    inte.setAction(Intent.ACTION_MAIN);
                    inte.addCategory(Intent.CATEGORY_LAUNCHER);
                    startActivity(inte);
                } catch (Exception e) {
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
        record_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If this screen believes it is recording, the toggle stops the recording.
                // Otherwise it re-reads the playback state and stops any playback first. Then the
                // permission chain runs, and once both permissions are held, getPermission starts
                // the recording.
                if (mStartRecording) {
                    mStartRecording = sound_recorder.onRecord();
                } else {
                    mStartPlaying = sound_recorder.ismStartPlaying();
                    if (mStartPlaying) {
                        mStartPlaying = sound_recorder.onPlay();
                    }
                    getPermissionRecord();
                }
                // The click sound plays after the action, whichever branch ran.
                clickDown();
            }
        });
        play_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickDown();
                // Does nothing while recording. A paused player is passed to onPlayerPause and the
                // buttons are redrawn. Otherwise playback toggles if a recording file exists, and
                // if there is none a toast says so.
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
                // The state is re-read from the recorder so that stop acts on what is actually
                // running. Recording takes priority, and playback is stopped only when nothing is
                // recording.
                mStartPlaying = sound_recorder.ismStartPlaying();
                mStartRecording = sound_recorder.ismStartRecording();
                if (mStartRecording) {
                    mStartRecording = sound_recorder.onRecord();
                } else if (mStartPlaying) {
                    mStartPlaying = sound_recorder.onPlay();
                    sound_recorder.setButtons();
                }
                // Stop also clears the trigger and resets its look.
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
                // Switches trigger_on and the matching drawable only; no recorder call is made
                // here.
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

    private void init() {
        mActivity = this;
        // The application context is used for preferences, toasts, the recorder and the camera
        // launcher.
        context = mActivity.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        //Other Sensors
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    }

    private void findViews() {
        //To start
        start = (Button) findViewById(R.id.start_board);
        stop = (Button) findViewById(R.id.stop_board);
        clear = (Button) findViewById(R.id.clear_board);
        output = (TextView) findViewById(R.id.coms_output);
        // Lets the output view scroll once the chosen text grows past its height.
        output.setMovementMethod(new ScrollingMovementMethod());
        //Letters
        letters[0][0] = (TextView) findViewById(R.id.a);
        letters[0][1] = (TextView) findViewById(R.id.b);
        letters[0][2] = (TextView) findViewById(R.id.c);
        letters[0][3] = (TextView) findViewById(R.id.d);
        letters[0][4] = (TextView) findViewById(R.id.e);
        letters[0][5] = (TextView) findViewById(R.id.f);
        letters[1][0] = (TextView) findViewById(R.id.g);
        letters[1][1] = (TextView) findViewById(R.id.h);
        letters[1][2] = (TextView) findViewById(R.id.i);
        letters[1][3] = (TextView) findViewById(R.id.j);
        letters[1][4] = (TextView) findViewById(R.id.k);
        letters[1][5] = (TextView) findViewById(R.id.l);
        letters[2][0] = (TextView) findViewById(R.id.m);
        letters[2][1] = (TextView) findViewById(R.id.n);
        letters[2][2] = (TextView) findViewById(R.id.o);
        letters[2][3] = (TextView) findViewById(R.id.p);
        letters[2][4] = (TextView) findViewById(R.id.q);
        letters[2][5] = (TextView) findViewById(R.id.r);
        letters[3][0] = (TextView) findViewById(R.id.s);
        letters[3][1] = (TextView) findViewById(R.id.t);
        letters[3][2] = (TextView) findViewById(R.id.u);
        letters[3][3] = (TextView) findViewById(R.id.v);
        letters[3][4] = (TextView) findViewById(R.id.w);
        letters[3][5] = (TextView) findViewById(R.id.x);
        letters[4][0] = (TextView) findViewById(R.id.y);
        letters[4][1] = (TextView) findViewById(R.id.z);
        letters[4][2] = (TextView) findViewById(R.id.space);
        letters[4][3] = (TextView) findViewById(R.id.backspace);
        letters[4][4] = (TextView) findViewById(R.id.yes);
        letters[4][5] = (TextView) findViewById(R.id.no);
        letters[5][0] = (TextView) findViewById(R.id.n0);
        letters[5][1] = (TextView) findViewById(R.id.n1);
        letters[5][2] = (TextView) findViewById(R.id.n2);
        letters[5][3] = (TextView) findViewById(R.id.n3);
        letters[5][4] = (TextView) findViewById(R.id.n4);
        letters[5][5] = (TextView) findViewById(R.id.n5);
        letters[6][0] = (TextView) findViewById(R.id.n6);
        letters[6][1] = (TextView) findViewById(R.id.n7);
        letters[6][2] = (TextView) findViewById(R.id.n8);
        letters[6][3] = (TextView) findViewById(R.id.n9);
        //Set the letters and letter board up.
        letter_board_helper = new Letter_Board_Helper(letters, output);
        letter_board_helper.update(preferences.getInt("coms_refresh_rate", 300));

        menu_btn = (ImageView) findViewById(R.id.menu_btn);

        menu_btns[0] = (ImageView) findViewById(R.id.menu_btn2);
        menu_btns[1] = (ImageView) findViewById(R.id.menu_btn3);
        menu_btns[2] = (ImageView) findViewById(R.id.menu_btn4);
        menu_btns[3] = (ImageView) findViewById(R.id.menu_btn5);
        menu_btns[4] = (ImageView) findViewById(R.id.menu_btn6);
        menu_view = findViewById(R.id.menu_view);
        menu = (RelativeLayout) findViewById(R.id.menu);

        // The Menu helper is given all five menu buttons together with the toggle, the overlay
        // view and the layout.
        menu_helper = new Menu(mActivity, menu_btn, menu_btns, menu_view, menu);

        record_btn = (ImageView) findViewById(R.id.record_btn);
        play_btn = (ImageView) findViewById(R.id.play_btn);
        stop_btn = (ImageView) findViewById(R.id.stop_btn);
        timer = (TextView) findViewById(R.id.timer);
        player_status = (ImageView) findViewById(R.id.player_status);
        trigger_btn = (ImageView) findViewById(R.id.trigger_btn);
        // The views are passed in this order: record, play, trigger, stop, player status.
        ImageView[] buttons = {record_btn, play_btn, trigger_btn, stop_btn, player_status};
        sound_recorder = new Sound_Recorder_Basic(context, buttons, timer);
        // filters still holds its default of false at this point. onResume passes the saved value
        // before the screen becomes interactive.
        sound_recorder.setSource(filters);
    }

    private void setStuff() {
        //Set the Background
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.coms_layout);
        // The background index defaults to 1, which selects back2. A value outside 0 to 3 leaves
        // the layout's own background in place.
        int back = preferences.getInt("background_coms", 1);
        try {
            if (back == 0) {
                relativeLayout.setBackgroundResource(R.drawable.back);
            } else if (back == 1) {
                relativeLayout.setBackgroundResource(R.drawable.back2);
            } else if (back == 2) {
                relativeLayout.setBackgroundResource(R.drawable.back3);
            } else if (back == 3) {
                relativeLayout.setBackgroundResource(R.drawable.back4);
            }
        } catch (Exception e) {
            Toast.makeText(context, getString(R.string.failed), Toast.LENGTH_LONG).show();
        }
        //Set Screen on preference
        screenOn = preferences.getBoolean("screen_coms", false);
        //Screen On or Off Feature
        if (!screenOn) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Plays only when the click preference is on. The previous stream is stopped first, unless
     * spID still holds 1993, which means nothing has played yet; the new stream ID then replaces
     * it. This relies on sp, which onResume creates before any click can arrive.
     */
    public void clickDown() {
        if (click) {
            if (spID != 1993) {
                sp.stop(spID);
            }
            spID = sp.play(click_sound, 1f, 1f, 0, 0, 1f);
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the keep-screen-on flag, then stops recording or else playback in the same way as
        // the stop button. It then turns the torch off and finally releases the recorder, before
        // calling the superclass.
        if (screenOn) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        mStartPlaying = sound_recorder.ismStartPlaying();
        mStartRecording = sound_recorder.ismStartRecording();
        if (mStartRecording) {
            mStartRecording = sound_recorder.onRecord();
        } else if (mStartPlaying) {
            mStartPlaying = sound_recorder.onPlay();
            sound_recorder.setButtons();
        }
        if (isFlashOn) {
            flashLightOff();
        }
        sound_recorder.releaseAll();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Stops recording or playback and the torch each time the screen leaves the foreground.
        // The recorder and the pool are then released, so onResume has to rebuild the pool.
        mStartPlaying = sound_recorder.ismStartPlaying();
        mStartRecording = sound_recorder.ismStartRecording();
        if (mStartRecording) {
            mStartRecording = sound_recorder.onRecord();
        } else if (mStartPlaying) {
            mStartPlaying = sound_recorder.onPlay();
            sound_recorder.setButtons();
        }
        if (isFlashOn) {
            flashLightOff();
        }
        sound_recorder.releaseAll();
        // onResume builds a new pool, so this one is freed here.
        sp.release();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // init always sets preferences, so this only guards against the field being unset.
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // Both preferences are read again on each resume, so changes made in the settings screen
        // take effect on return.
        click = preferences.getBoolean("click", true);
        filters = preferences.getBoolean("filters", true);
        sound_recorder.setSource(filters);

        //Only one stream at a time
        sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        // click_sound is the sample ID that clickDown plays. SoundPool loads it asynchronously, so
        // a click right after resume can be silent.
        click_sound = sp.load(context, R.raw.btn_down, 1);
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void flashLightOn() {
        // isFlashOn becomes true before the attempt. On M and later a failure sets it back; before
        // M it stays true even when turning the torch on fails.
        isFlashOn = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            camManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            cameraId = null;
            try {
                // Uses the first camera ID and stores it for flashLightOff.
                cameraId = camManager.getCameraIdList()[0];
                camManager.setTorchMode(cameraId, true);
            } catch (CameraAccessException | IllegalArgumentException e) {
                // IllegalArgumentException: the first camera has no flash unit.
                e.printStackTrace();
                isFlashOn = false;
                Toast.makeText(getBaseContext(), "Flashlight Error", Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                // Without a flash unit this branch does nothing and shows no error, yet isFlashOn
                // remains true.
                if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    cam = Camera.open();
                    final Camera.Parameters p = cam.getParameters();
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    cam.setParameters(p);
                    // On this API the torch mode is set through the camera parameters before the
                    // preview starts.
                    cam.startPreview();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getBaseContext(), "Flashlight Error", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Clears isFlashOn first. Every caller shown checks isFlashOn before calling, which keeps the
     * M path from reading a camManager and cameraId that were never set.
     */
    public void flashLightOff() {
        isFlashOn = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // Only CameraAccessException is caught on this path.
                camManager.setTorchMode(cameraId, false);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        } else {
            try {
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    // Releasing the camera means the next flashLightOn opens a fresh instance.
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
     * When CAMERA is held, the torch flips according to isFlashOn. Otherwise only the request is
     * made, and the result handler turns the torch on.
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
     * This is reached only once RECORD_AUDIO is held. With storage granted and rec_data false, it
     * sets a new file path and then toggles recording on, keeping the returned flag.
     */
    private void getPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_STORAGE);
        } else {
            if (rec_data) {
                rec_data = false;
            } else {
                sound_recorder.setFilePath();
                mStartRecording = sound_recorder.onRecord();
            }
        }
    }

    /**
     * First link of the record chain: without RECORD_AUDIO it asks and stops here; with it, the
     * chain moves on to the storage check.
     */
    private void getPermissionRecord() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_RECORD);
        } else {
            getPermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, "Ready to record", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "Please accept the permission in order to record to storage", Toast.LENGTH_LONG).show();
                }
                return;
            }
            case PERMISSION_RECORD: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, "Ready to record EVP", Toast.LENGTH_LONG).show();
                    getPermission();
                } else {
                    Toast.makeText(context, "Please accept the permission in order to record EVP", Toast.LENGTH_LONG).show();
                }
                return;
            }
            case PERMISSION_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, "Ready to use the Flashlight", Toast.LENGTH_LONG).show();
                    flashLightOn();
                } else {
                    Toast.makeText(context, "Please accept the permission in order to use the Flashlight", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

}
