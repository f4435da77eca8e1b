/*
 * Robolectric tests for the advanced EMF screen, which is always opened from Intro's emf_advanced
 * button. Before that, device registers magnetometer and gravity sensors, marks the checks and the
 * tutorial as done, grants storage and camera permission, and mounts external storage. Each
 * reading goes in through Sensors.send followed by a 34 ms looper idle. The tests read back the
 * text, the bars, pager pages found by fragment type, the vibrator and SoundPool shadows,
 * AudioTrack writes, the torch, started intents, and the log files written under the external
 * storage directory. Tests that count beeps or log rows set the sampling preference to false
 * first.
 */
package xyz.wellelix.ultimateghostdetector;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.camera2.CameraManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import xyz.wellelix.ultimateghostdetector.fragments.EMF_Screen_Compass;
import xyz.wellelix.ultimateghostdetector.fragments.EMF_Screen_Graph;
import xyz.wellelix.ultimateghostdetector.fragments.EMF_Screen_Graph_XYZ;
import xyz.wellelix.ultimateghostdetector.fragments.EMF_Screen_Radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** EMF opened from Intro after the sensor check, fed through Sensors. */
@RunWith(RobolectricTestRunner.class)
public class EmfTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * open sets both fields, and tests that rebuild the activity replace emf.
     */
    private ActivityController<EMF> controller;
    private EMF emf;

    @Before
    public void device() {
        // The compass page starts a needle animation every cycle; paused frames keep idling finite.
        ShadowChoreographer.setPaused(true);
        Sensors.add(Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GRAVITY);
        // commit writes synchronously, so the values are stored before open builds any activity.
        prefs.edit().putBoolean("sensor_check", false).putBoolean("magnet_check", true)
                .putBoolean("gravity_check", true).putBoolean("tutorial_emf", false).commit();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // With storage mounted and write permission granted, a recording can create its files
        // under the external storage directory that log reads.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private void open() {
        ActivityController<Intro> intro = Robolectric.buildActivity(Intro.class).setup();
        intro.get().findViewById(R.id.emf_advanced).performClick();
        Intent intent = shadowOf(intro.get()).getNextStartedActivity();
        // Intro is paused and stopped, as it would be when EMF covers it, before EMF is built.
        intro.pause().stop();
        controller = Robolectric.buildActivity(EMF.class, intent).setup();
        emf = controller.get();
        // One idle lets EMF's first posted updates run before a test reads any views.
        idle(34);
    }

    /**
     * The idle after each reading lets that sample's posted UI work finish before the next reading
     * arrives.
     */
    private void field(float x, float y, float z, int times) {
        for (int i = 0; i < times; i++) {
            Sensors.send(Sensor.TYPE_MAGNETIC_FIELD, x, y, z);
            idle(34);
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Alternates a gravity vector in the y-z plane with a field of 36, 48, 80, whose magnitude is
     * 100 uT; twelve rounds give the tilt readout repeated samples.
     */
    private void tilt(float gy, float gz) {
        for (int i = 0; i < 12; i++) {
            Sensors.send(Sensor.TYPE_GRAVITY, 0, gy, gz);
            field(36, 48, 80, 1);
        }
    }

    private View page(Class<?> type) {
        // get() throws if no fragment of that type is attached, which makes a missing page fail
        // the test.
        return emf.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get().getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String next() {
        // Takes the next queued start and returns its class name, or null when nothing was
        // started.
        Intent intent = shadowOf(emf).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private String reading() {
        return text(emf.findViewById(R.id.magnetometer_layout), R.id.text_field);
    }

    private ShadowVibrator vibrator() {
        return shadowOf(app.getSystemService(Vibrator.class));
    }

    private ShadowSoundPool pool() throws Exception {
        // sp is private in EMF, so it is read by reflection to shadow its SoundPool.
        Field sp = EMF.class.getDeclaredField("sp");
        sp.setAccessible(true);
        return shadowOf((SoundPool) sp.get(emf));
    }

    private List<String> log() throws Exception {
        // The first day folder and the first file in it are used, so callers rely on exactly one
        // recording existing; the toast must name that same folder.
        File day = new File(Environment.getExternalStorageDirectory(), "Ultimate Ghost Detector/EMF").listFiles()[0];
        assertEquals("Saved to /Ultimate Ghost Detector/EMF/" + day.getName(), ShadowToast.getTextOfLatestToast());
        return Files.readAllLines(day.listFiles()[0].toPath());
    }

    @Test
    public void readingMovesTextBarsAndTheVisiblePage() {
        // color_emf 0 picks the red theme, which is checked below through the radar_red pager
        // background.
        prefs.edit().putInt("color_emf", 0).commit();
        open();
        View bar = emf.findViewById(R.id.bar_red), large = emf.findViewById(R.id.bar_field);
        int barEmpty = bar.getPaddingRight(), largeEmpty = large.getPaddingRight();
        // 36, 48, 80 has magnitude sqrt(1296 + 2304 + 6400) = 100, so the text reads 100 uT and
        // the x label shows 36; smaller right padding means the bars grew.
        field(36, 48, 80, 10);
        assertEquals("100 uT", reading());
        assertEquals("36", text(bar.getRootView(), R.id.text_x));
        assertTrue(bar.getPaddingRight() < barEmpty && large.getPaddingRight() < largeEmpty);
        ViewPager pager = emf.findViewById(R.id.pager);
        assertEquals(R.drawable.radar_red, shadowOf(pager.getBackground()).getCreatedFromResId());
        View graph = page(EMF_Screen_Graph.class);
        assertEquals("Max: 100", text(graph, R.id.text_max));
        field(60, 0, 0, 2);
        // After two 60 uT readings, confirming text_min's dialog resets the graph, so one more 60
        // uT reading gives Max: 60 instead of the earlier 100.
        graph.findViewById(R.id.text_min).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        field(60, 0, 0, 1);
        assertEquals("Max: 60", text(graph, R.id.text_max));

        GraphView xyz = page(EMF_Screen_Graph_XYZ.class).findViewById(R.id.graph);
        assertTrue(xyz.getSeries().get(0).isEmpty());
        pager.setCurrentItem(0);
        field(36, 48, 80, 1);
        // The XYZ graph stays empty while another page is shown and only gets points once the
        // pager shows page 0.
        assertFalse(xyz.getSeries().get(0).isEmpty());

        pager.setCurrentItem(2);
        tilt(5, 8);
        // Gravity (0, 5, 8) gives a pitch of about 32 degrees, since atan(5/8) is 32.0, shown here
        // with a negative sign.
        assertEquals("Pitch: -32°\nRoll: 0°", text(page(EMF_Screen_Compass.class), R.id.extras));

        pager.setCurrentItem(3);
        View radar = page(EMF_Screen_Radar.class), dot = radar.findViewById(R.id.radar_back);
        int centre = dot.getPaddingTop();
        field(36, 48, 80, 10);
        int xy = dot.getPaddingTop();
        radar.findViewById(R.id.xz).performClick();
        field(36, 48, 80, 1);
        // Ten readings move the radar dot up from centre, and switching to the xz view with the
        // same field moves it further up, so the two views plot different axes.
        assertTrue(xy < centre && dot.getPaddingTop() < xy);
    }

    @Test
    public void dialogsApplyOnDismissAndToneFollowsTheField() throws Exception {
        open();
        emf.limit_btn.performClick();
        Dialog limit = ShadowDialog.getLatestDialog();
        SeekBar range = limit.findViewById(R.id.seekBar);
        range.setProgress(50);
        // A seek bar's listener does not get onStopTrackingTouch from a programmatic setProgress,
        // so it is called directly.
        shadowOf(range).getOnSeekBarChangeListener().onStopTrackingTouch(range);
        limit.dismiss();
        field(0, 0, 180, 2);
        // srange is the progress plus 150: 50 gives 200 here, and 350 gives 500 in the settings
        // test. 180 uT then stays below the limit and does not vibrate.
        assertEquals(200, prefs.getInt("srange", 0));
        assertFalse(vibrator().isVibrating());

        // 100 uT under a limit of 200: 650 Hz, one period of 296 samples * 2 bytes
        CountDownLatch tone = new CountDownLatch(1);
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            if (data.length == 592) tone.countDown();
        });
        emf.sound_btn.performClick();
        Dialog sound = ShadowDialog.getLatestDialog();
        // The tone switch in the sound dialog turns the tone on, and the choice takes effect when
        // the dialog is dismissed.
        sound.findViewById(R.id.tone_switch).performClick();
        sound.dismiss();
        field(0, 0, 100, 12);
        // The tone is written on another thread, so the latch waits up to 30 s; the pause comes
        // before the assertion so the tone stops either way.
        boolean played = tone.await(30, TimeUnit.SECONDS);
        controller.pause();
        assertTrue(played);
    }

    @Test
    public void limitCrossingStartsAndStopsVibrationAndMaxBeep() throws Exception {
        open();
        ShadowSoundPool pool = pool();
        // With default preferences the limit lies between 149 and 150 uT, so three 149 uT readings
        // neither vibrate nor play beep_max.
        field(0, 0, 149, 3);
        assertFalse(vibrator().isVibrating());
        assertTrue(pool.getResourcePlaybacks(R.raw.beep_max).isEmpty());
        field(0, 0, 150, 3);
        assertTrue(vibrator().isVibrating());
        assertEquals(1, pool.getResourcePlaybacks(R.raw.beep_max).size());
        assertEquals(-1, pool.getResourcePlaybacks(R.raw.beep_max).get(0).loop);
        field(0, 0, 149, 1);
        assertFalse(vibrator().isVibrating());
        field(0, 0, 160, 1);
        // Dropping to 149 stops the vibration, and rising to 160 plays beep_max a second time, so
        // each crossing starts a new looped playback.
        assertEquals(2, pool.getResourcePlaybacks(R.raw.beep_max).size());
    }

    @Test
    public void spikeBeepsOnlyOnAJumpOverThePreviousReading() throws Exception {
        prefs.edit().putBoolean("sampling", false).commit();
        open();
        ShadowSoundPool pool = pool();
        field(0, 0, 60, 1);
        field(0, 0, 79, 1);
        // With sampling off, a rise from 60 to 79 (19 uT) does not beep.
        assertTrue(pool.getResourcePlaybacks(R.raw.beep).isEmpty());
        field(0, 0, 106, 1);
        // The rise from 79 to 106 (27 uT) beeps once.
        assertEquals(1, pool.getResourcePlaybacks(R.raw.beep).size());
    }

    @Test
    public void tiltDotStaysOnItsSidePastEightyDegrees() {
        open();
        ((ViewPager) emf.findViewById(R.id.pager)).setCurrentItem(2);
        View compass = page(EMF_Screen_Compass.class), dot = compass.findViewById(R.id.radar_back);
        int centre = dot.getPaddingTop();
        tilt(-10, 0.5f);
        // Gravity (0, -10, 0.5) is a tilt of about 87 degrees, since atan(10/0.5) is 87.1; past 80
        // degrees the dot must stay below centre and not jump to the other side.
        assertEquals("Pitch: 87°\nRoll: 0°", text(compass, R.id.extras));
        assertTrue(dot.getPaddingTop() > centre);
    }

    @Test
    public void compassNeedleFollowsTheHeadingAcrossNorth() throws Exception {
        open();
        ((ViewPager) emf.findViewById(R.id.pager)).setCurrentItem(2);
        View compass = page(EMF_Screen_Compass.class);
        ImageView needle = compass.findViewById(R.id.compass);
        Field to = RotateAnimation.class.getDeclaredField("mToDegrees");
        to.setAccessible(true);
        for (float x : new float[]{4.4f, -4.4f}) {
            for (int i = 0; i < 12; i++) {
                Sensors.send(Sensor.TYPE_GRAVITY, 0, 0, 9.8f);
                // An x of plus or minus 4.4 against a y of 50 is about atan(4.4/50) = 5 degrees
                // off north, so the headings are 355 and 5.
                field(x, 50, 0, 1);
            }
            Animation turn = needle.getAnimation();
            // The shown angle is the needle's rotation plus the end angle of any running
            // animation.
            float shown = needle.getRotation() + (turn == null ? 0 : to.getFloat(turn));
            int heading = Integer.parseInt(text(compass, R.id.orientation).replace("°", ""));
            assertEquals(x > 0 ? 355 : 5, heading);
            // The shown angle plus the heading must be a multiple of 360, so the needle points
            // north on both sides of 0.
            assertEquals(0, Math.floorMod(Math.round(shown) + heading, 360));
        }
    }

    @Test
    public void recreatedEmfFeedsThePagesThePagerShows() {
        open();
        Bundle state = new Bundle();
        // State is saved and the old instance destroyed before a new one is built from it, and the
        // graph page in the new fragments must then receive readings.
        controller.saveInstanceState(state).pause().stop().destroy();
        emf = Robolectric.buildActivity(EMF.class, emf.getIntent()).setup(state).get();
        idle(34);
        field(36, 48, 80, 10);
        assertEquals("Max: 100", text(page(EMF_Screen_Graph.class), R.id.text_max));
    }

    @Test
    public void quickPauseAndResumeLeaveOneSamplingLoop() {
        open();
        controller.pause().resume();
        Runnable loop = ReflectionHelpers.getField(emf, "sampling_runnable");
        int runs = 0;
        // Walks the main looper's message queue by reflection and counts messages whose callback
        // is sampling_runnable; a quick pause and resume must leave exactly one.
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
            if (m.getCallback() == loop) runs++;
        }
        assertEquals(1, runs);
    }

    @Test
    public void recButtonWritesTheEmfLogUntilPressedAgain() throws Exception {
        prefs.edit().putBoolean("sampling", false).commit();
        open();
        emf.rec_btn.performClick();
        // Three readings are recorded before the second click stops the recording, and the reading
        // sent after the stop must not be written.
        field(36, 48, 80, 3);
        emf.rec_btn.performClick();
        field(36, 48, 80, 1);
        List<String> lines = log();
        assertEquals("Unit is microTesla", lines.get(0));
        assertEquals("#\tValue \tX \tY \tZ \tTime", lines.get(2));
        // Seven lines are the four heading lines plus three rows; the rows start at index 4 with
        // sample 1 at 100.00 and x, y, z of 36, 48, 80.
        assertEquals(7, lines.size());
        assertTrue(lines.get(4).startsWith("1\t100.00\t36.0\t48.0\t80.0\t"));
    }

    @Test
    public void radarClampsOnlyItsDotAndTheLogKeepsTheRealField() throws Exception {
        prefs.edit().putBoolean("sampling", false).putBoolean("antiJitter", false).commit();
        open();
        ((ViewPager) emf.findViewById(R.id.pager)).setCurrentItem(3);
        View dot = page(EMF_Screen_Radar.class).findViewById(R.id.radar_back);
        emf.rec_btn.performClick();
        // sqrt(250² + 300² + 400²) is 559.02 uT, and the log row keeps that value and the raw
        // components.
        field(250, -300, 400, 1);
        emf.rec_btn.performClick();
        int top = dot.getPaddingTop(), right = dot.getPaddingRight();
        field(90, -90, 90, 1);
        assertEquals(top, dot.getPaddingTop());
        // The smaller 90, -90, 90 field leaves both paddings where the large one put them, so the
        // dot is clamped at its edge; anti-jitter is off, so no smoothing accounts for the equal
        // padding.
        assertEquals(right, dot.getPaddingRight());
        assertTrue(log().get(4).startsWith("1\t559.02\t250.0\t-300.0\t400.0\t"));
    }

    @Test
    public void gaussShowsAndLogsGaussAndTheTimerEndsTheRecording() throws Exception {
        prefs.edit().putBoolean("sampling", false).putBoolean("gauss", true)
                .putBoolean("timer", true).putInt("timeout", 1).commit();
        open();
        emf.rec_btn.performClick();
        field(36, 48, 80, 1);
        assertEquals("0.505 G", reading());
        assertEquals("Max: 1.00", text(page(EMF_Screen_Graph.class), R.id.text_max));
        idle(60_000);
        field(36, 48, 80, 1);
        List<String> lines = log();
        assertEquals("Unit is Gauss", lines.get(0));
        assertEquals(5, lines.size());
        // In Gauss the components are divided by 100, so 36, 48, 80 uT log as 0.36, 0.48, 0.8 and
        // the magnitude as 1.00. The reading sent after the timer fired is not logged, which
        // leaves five lines with a single row.
        assertTrue(lines.get(4).startsWith("1\t1.00\t0.36\t0.48\t0.8\t"));
    }

    @Test
    public void aStoppedTimedRecordingsTimerLeavesTheNextRecordingRunning() throws Exception {
        prefs.edit().putBoolean("sampling", false).putBoolean("timer", true).putInt("timeout", 1).commit();
        open();
        emf.rec_btn.performClick();
        // Starting and stopping at once leaves the first recording's timer behind.
        emf.rec_btn.performClick();
        idle(30_000);
        emf.rec_btn.performClick();
        // The second recording starts 30 s later and must still be running after another 40 s,
        // when the first timer would have fired.
        idle(40_000);
        field(36, 48, 80, 1);
        emf.rec_btn.performClick();
        int rows = 0;
        for (File day : new File(Environment.getExternalStorageDirectory(), "Ultimate Ghost Detector/EMF").listFiles()) {
            for (File part : day.listFiles()) {
                rows += Files.readAllLines(part.toPath()).stream().filter(l -> l.startsWith("1\t")).count();
            }
        }
        // Rows starting with sample 1 are counted across every day folder and file, and only the
        // second recording's one reading may appear.
        assertEquals(1, rows);
    }

    @Test
    public void settingsStoreEveryControlAndEmfAppliesThemOnReturn() {
        open();
        emf.findViewById(R.id.menu_btn).performClick();
        emf.findViewById(R.id.menu_btn2).performClick();
        controller.pause().stop();
        EMF_Settings settings = Robolectric.buildActivity(EMF_Settings.class, shadowOf(emf).getNextStartedActivity()).setup().get();
        for (int id : new int[]{R.id.sound_switch, R.id.spike_switch, R.id.tone_switch, R.id.vibration_switch,
                R.id.sampling_switch, R.id.AJ_switch, R.id.screen_switch, R.id.recorder_switch, R.id.unit_btn}) {
            // Each switch and the unit button is clicked once from its default, which flips every
            // stored value.
            settings.findViewById(id).performClick();
        }
        SeekBar range = settings.findViewById(R.id.seekBar);
        range.setProgress(350);
        shadowOf(range).getOnSeekBarChangeListener().onStopTrackingTouch(range);
        NumberPicker hours = settings.findViewById(R.id.timer_hours);
        hours.setValue(2);
        // NumberPicker.setValue does not notify the value listener, so onValueChange is called
        // directly; hours of 2 is stored as timeout 121.
        shadowOf(hours).getOnValueChangeListener().onValueChange(hours, 0, 2);
        ((Spinner) settings.findViewById(R.id.spinner_back)).setSelection(3);
        idle(34);
        String stored = "";
        for (String key : "sound2 spike radar svibration sampling antiJitter screen timer gauss srange timeout background".split(" ")) {
            stored += prefs.getAll().get(key) + " ";
        }
        // The keys are read in a fixed order and joined, so one assertion shows every stored
        // value.
        assertEquals("false false true false false false true true true 500 121 3 ", stored);

        controller.restart().resume();
        field(0, 0, 200, 1);
        assertEquals("2.00 G", reading());
        assertFalse(vibrator().isVibrating());
        assertTrue((emf.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // On return EMF applies the settings: 200 uT shows as 2.00 G, vibration stays off, the
        // screen stays on, and the graph's maximum y follows srange 500.
        assertEquals(500, ((GraphView) page(EMF_Screen_Graph.class).findViewById(R.id.graph)).getViewport().getMaxY(false), 0);
    }

    @Test
    public void menuOpensSettingsTorchCameraHelpAndTutorialOnFirstOpen() {
        prefs.edit().putBoolean("tutorial_emf", true).commit();
        open();
        assertEquals(Tutorial_EMF.class.getName(), next());
        // With tutorial_emf true the tutorial is queued first, and closing it stores the flag, so
        // the second open below queues nothing.
        Robolectric.buildActivity(Tutorial_EMF.class).setup().get().findViewById(R.id.close_btn).performClick();
        controller.pause().stop().destroy();
        open();
        assertNull(next());

        CameraManager cameras = app.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = camera.activityInfo.name = "org.example.camera";
        // An activity is registered to resolve image capture, so menu_btn4 has a camera app to
        // start, and next returns its name.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        emf.findViewById(R.id.menu_btn).performClick();
        assertEquals(View.VISIBLE, emf.findViewById(R.id.menu).getVisibility());
        emf.findViewById(R.id.menu_btn2).performClick();
        assertEquals(EMF_Settings.class.getName(), next());
        emf.findViewById(R.id.menu_btn3).performClick();
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        emf.findViewById(R.id.menu_btn3).performClick();
        // A second press of menu_btn3 turns the torch back off, so the button toggles it.
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        emf.findViewById(R.id.menu_btn4).performClick();
        assertEquals("org.example.camera", next());
        emf.findViewById(R.id.menu_btn5).performClick();
        assertEquals(Help_EMF.class.getName(), next());
    }
}
