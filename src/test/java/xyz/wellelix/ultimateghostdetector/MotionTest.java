/*
 * Drives the Motion screen end to end under Robolectric. Each test stores preferences, opens
 * Motion through Intro's motion button, pushes fake readings through the Sensors helper and
 * advances the main looper in 33 ms ticks. It then checks text views, bar padding, graphs,
 * dialogs, the SoundPool and vibrator shadows, and the text files written to external storage. The
 * helpers share the prefs, controller and motion fields, so open must run before any helper that
 * reads motion. Settings stored later are applied with resume, which pauses and resumes the
 * activity so it reads them again.
 */
package xyz.wellelix.ultimateghostdetector;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.camera2.CameraManager;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import xyz.wellelix.ultimateghostdetector.fragments.Motion_Screen_Graph_XYZ;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Motion opened from Intro, fed through the shadow sensors. */
@RunWith(RobolectricTestRunner.class)
public class MotionTest {

    /**
     * The application context whose default preferences, vibrator and strings every test and
     * helper shares.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Set by open and reused by resume, recreate and the settings test's restart cycle, so it
     * always controls the Motion instance under test.
     */
    private ActivityController<Motion> controller;
    private Motion motion;

    /** Stores the sensor check and the settings (key, value, ...), then taps Intro's Motion button. */
    private void open(Object... settings) {
        // Registers the accelerometer, gravity and linear acceleration sensors, so the readings
        // sent later reach Motion's listeners.
        Sensors.add(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GRAVITY, Sensor.TYPE_LINEAR_ACCELERATION);
        // granted, as Android does once asked; storage mounted
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        // A mounted external storage lets the recording tests write under the public storage
        // directory that recorded reads back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        set("sensor_check", false, "tutorial_motion", false);
        set(settings);
        // Intro is built and clicked rather than Motion started directly, so Motion receives the
        // same intent the app sends it.
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        intro.findViewById(R.id.motion_advanced).performClick();
        // The intent Intro fired is taken from its shadow and used to build Motion, which is then
        // taken through create, start and resume by setup.
        controller = Robolectric.buildActivity(Motion.class, shadowOf(intro).getNextStartedActivity()).setup();
        motion = controller.get();
    }

    private void set(Object... settings) {
        SharedPreferences.Editor editor = prefs.edit();
        // Settings come in key, value pairs, so an odd count makes settings[i + 1] throw; any
        // value that is not a Boolean is cast to Integer and stored as an int.
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i + 1] instanceof Boolean) editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
            else editor.putInt((String) settings[i], (Integer) settings[i + 1]);
        }
        // commit writes synchronously, so Motion reads the new values as soon as it is built or
        // resumed.
        editor.commit();
    }

    private void resume(Object... settings) {
        set(settings);
        // A pause followed by a resume makes Motion read the freshly stored settings again without
        // rebuilding the activity.
        controller.pause().resume();
    }

    /** A reading, then one tick of the 33 ms sampling loop. */
    private void send(float x, float y, float z) {
        Sensors.send(Sensor.TYPE_ACCELEROMETER, x, y, z);
        // Tests that keep sampling on need this tick before the reading shows; tests that turn
        // sampling off send readings with accel, linear or Sensors.send and no tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
    }

    private void accel(float z) {
        Sensors.send(Sensor.TYPE_ACCELEROMETER, 0, 0, z);
    }

    private void linear(float z) {
        Sensors.send(Sensor.TYPE_LINEAR_ACCELERATION, 0, 0, z);
    }

    private void click(int id) {
        motion.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) motion.findViewById(id)).getText().toString();
    }

    /**
     * The empty part of a bar is read from its right padding, so a larger value means a shorter
     * filled part.
     */
    private int empty(int bar) {
        return motion.findViewById(bar).getPaddingRight();
    }

    private static String range(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.range)).getText().toString();
    }

    private static void drag(SeekBar bar, int progress) {
        bar.setProgress(progress);
        // setProgress alone does not persist anything here; the dialogs act on
        // onStopTrackingTouch, which a real drag calls when the finger lifts.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private ShadowSoundPool pool() {
        // Reads Motion's private SoundPool field by reflection so its shadow can tell which sounds
        // were played and how.
        return shadowOf((SoundPool) ReflectionHelpers.getField(motion, "sp"));
    }

    private boolean warned() {
        return pool().wasResourcePlayed(R.raw.warning);
    }

    private int maxBeeps() {
        return pool().getResourcePlaybacks(R.raw.beep_max).size();
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    private static List<String> recorded() throws Exception {
        // The day folder name is checked against two digits, a three-letter month and four digits;
        // only the first folder is read, so each test that calls this must leave one day folder
        // with exactly one text file.
        File[] days = new File(Environment.getExternalStorageDirectory(), "Ultimate Ghost Detector/Motion").listFiles();
        assertTrue(days[0].getName().matches("\\d\\d-\\w{3}-\\d{4}"));
        File[] files = days[0].listFiles();
        assertTrue(files.length == 1 && files[0].getName().endsWith(".txt"));
        return Files.readAllLines(files[0].toPath());
    }

    @Test
    public void readingPagesThemeDialogsAndAlarms() {
        open("antiJitter", false, "color_motion", 0);
        send(3, 4, 12);
        // 3, 4 and 12 give a magnitude of sqrt(9 + 16 + 144) = 13.
        assertEquals("13.00 m/s² 3 4 12", text(R.id.text_field) + " " + text(R.id.text_x) + " " + text(R.id.text_y)
                + " " + text(R.id.text_z));
        // empty part of the 190 dp bars (15 %, 60 % of 20) and of the 280 dp total bar
        assertEquals("162 76 98", empty(R.id.bar_red) + " " + empty(R.id.bar_blue) + " " + empty(R.id.bar_field));
        assertEquals("Max: 13", text(R.id.text_max));
        // With color_motion 0 the maximum is drawn in this red and the pager gets the red radar
        // background checked next.
        assertEquals(0xffaa0000, ((TextView) motion.findViewById(R.id.text_max)).getCurrentTextColor());
        ViewPager pager = motion.findViewById(R.id.pager);
        assertEquals(R.drawable.radar_red_accel, shadowOf(pager.getBackground()).getCreatedFromResId());

        click(R.id.text_max);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("resetDialog", true));
        send(0, 6, 8);
        // 0, 6 and 8 give 10, lower than the earlier 13, so a maximum of 10 shows the reset took
        // effect.
        assertEquals("Max: 10", text(R.id.text_max));

        pager.setCurrentItem(0);
        send(1, 2, 3);
        for (Fragment page : motion.getSupportFragmentManager().getFragments()) {
            if (page instanceof Motion_Screen_Graph_XYZ) {
                // Series 2 is expected to follow z, whose reading was 3.
                assertEquals(3.0, ((Motion_Screen_Graph_XYZ) page).graph_view.getSeries().get(2).getHighestValueY(), 0);
            }
        }

        click(R.id.limit_btn);
        Dialog limit = ShadowDialog.getLatestDialog();
        drag(limit.findViewById(R.id.seekBar), 30);
        assertEquals("50 m/s²", range(limit));
        limit.findViewById(R.id.gravity_switch).performClick();
        // linear_check was never stored here, so turning gravity off is refused with a toast and
        // no gravity key is written.
        assertEquals(app.getString(R.string.sensor_not_accel3), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("gravity"));
        limit.dismiss();
        // Dragging to 30 shows 50 m/s², and that value is stored when the dialog is dismissed.
        assertEquals(50, prefs.getInt("rangeMotion", 0));
        pager.setCurrentItem(1);
        send(0, 0, 45);
        assertFalse(vibrating());
        // A reading of 45 stays under the 50 limit and 50 reaches it, so the limit counts as
        // reached when the reading equals it.
        send(0, 0, 50);
        assertTrue(vibrating());
        // A loop count of -1 makes the max beep repeat until it is stopped, which the reading of
        // 10 on the next line causes.
        assertEquals(-1, pool().getResourcePlaybacks(R.raw.beep_max).get(0).loop);
        send(0, 0, 10);

        click(R.id.sound_btn);
        Dialog sound = ShadowDialog.getLatestDialog();
        drag(sound.findViewById(R.id.seekBar), 99);
        sound.findViewById(R.id.sound_switch).performClick();
        sound.findViewById(R.id.spike_switch).performClick();
        assertFalse(prefs.getBoolean("motionSpike", true));
        // The second click turns the spike alarm back on, so the warning below can still play with
        // the normal sound off.
        sound.findViewById(R.id.spike_switch).performClick();
        sound.dismiss();
        assertEquals(99, prefs.getInt("spikerange", 0));
        assertFalse(prefs.getBoolean("motionSound2", true));
        pool().clearPlayed();
        // With spikerange 99 the step is 100 / 99.5, so after a reading of 10 anything from about
        // 10.05 warns, and 10.1 does.
        send(0, 0, 10.1f);
        assertTrue(warned());
    }

    @Test
    public void recDataWritesMotionFileWithUnitHeaderAndOneRowPerSample() throws Exception {
        // Sampling off lets each send record exactly one row.
        open("antiJitter", false, "sampling", false);
        click(R.id.rec_btn);
        send(3, 4, 12);
        send(0, 6, 8);
        click(R.id.rec_btn);
        List<String> lines = recorded();
        // One header line, a blank, the column header, another blank, then one row per sample, so
        // the two samples sit at indexes 4 and 5.
        assertEquals(6, lines.size());
        assertEquals("Unit is m/s²", lines.get(0));
        // Each row is the sample number, the magnitude to two decimals and x, y and z, all
        // separated by tabs, followed by more fields.
        assertTrue(lines.get(4), lines.get(4).startsWith("1\t13.00\t3.0\t4.0\t12.0\t"));
        assertTrue(lines.get(5), lines.get(5).startsWith("2\t10.00\t0.0\t6.0\t8.0\t"));
    }

    @Test
    public void settingsAreStoredAndAppliedTutorialOnceAndMenu() throws Exception {
        open("tutorial_motion", true);
        Intent tutorial = shadowOf(motion).getNextStartedActivity();
        assertEquals(Tutorial_Motion.class.getName(), tutorial.getComponent().getClassName());
        Robolectric.buildActivity(Tutorial_Motion.class, tutorial).setup().get().findViewById(R.id.close_btn).performClick();

        click(R.id.menu_btn);
        assertEquals(View.VISIBLE, motion.findViewById(R.id.menu).getVisibility());
        click(R.id.menu_btn5);
        assertEquals(Help_Motion.class.getName(), shadowOf(motion).getNextStartedActivity().getComponent().getClassName());
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        click(R.id.menu_btn3);
        // menu_btn3 turns the torch of camera 0 on and menu_btn4 turns it off again, with the
        // toast text asserted after it.
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        click(R.id.menu_btn4);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertEquals("Unable to launch camera", ShadowToast.getTextOfLatestToast());
        click(R.id.menu_btn2);

        Motion_Settings settings = Robolectric.buildActivity(Motion_Settings.class, shadowOf(motion).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.unit_btn).performClick();
        // The unit button switches to feet and the drag stores rangeMotion 30.
        drag(settings.findViewById(R.id.seekBar), 10);
        for (int id : new int[]{R.id.sound_switch, R.id.spike_switch, R.id.vibration_switch, R.id.gravity_switch,
                R.id.sampling_switch, R.id.AJ_switch, R.id.recorder_switch, R.id.screen_switch}) {
            settings.findViewById(id).performClick();
        }
        ((Spinner) settings.findViewById(R.id.spinner_back)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        // The stored 30 is shown as 65 ft/s², about 20 m/s² × 3.28, with the gravity switch now
        // on.
        assertEquals("65 ft/s²", ((TextView) settings.findViewById(R.id.range)).getText().toString());
        assertEquals("1 30 3 1", prefs.getInt("unit", 0) + " " + prefs.getInt("rangeMotion", 0) + " "
                + prefs.getInt("background_motion", 0) + " " + prefs.getInt("timeout", 0));
        for (String key : new String[]{"motionSound2", "motionSpike", "svibration", "sampling", "antiJitter"}) {
            assertFalse(key, prefs.getBoolean(key, true));
        }
        for (String key : new String[]{"gravity", "timer", "screen"}) {
            assertTrue(key, prefs.getBoolean(key, false));
        }

        // A full stop and restart cycle makes Motion take up every new setting, as it would when
        // returning from the settings screen.
        controller.pause().stop().restart().resume();
        linear(10);
        // With gravity on, linear readings are shown; 10 m/s² × 3.2808 gives 32.81 ft/s².
        assertEquals("32.81 ft/s²", text(R.id.text_field));
        assertTrue((motion.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(R.drawable.back4, shadowOf(motion.findViewById(R.id.magnetometer_layout).getBackground()).getCreatedFromResId());
        linear(35);
        // The sound, spike and vibration switches were all turned off, so 35 raises no alarm even
        // above the limit.
        assertFalse(vibrating() || warned() || maxBeeps() > 0);
        // the timer stops the recording after a minute
        click(R.id.rec_btn);
        linear(1);
        // timer is on with timeout 1, so a minute later the recording stops by itself and the file
        // holds the four header lines and the single row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(5, recorded().size());
        // A fresh Motion starts no activity, since the tutorial already ran once.
        assertNull(shadowOf(Robolectric.buildActivity(Motion.class).setup().get()).getNextStartedActivity());
    }

    @Test
    public void recreatedScreenFeedsTheShownGraph() {
        open("antiJitter", false, "sampling", false);
        // After recreate the controller holds a new instance, so motion is fetched again before
        // anything is sent.
        controller.recreate();
        motion = controller.get();
        send(3, 4, 12);
        // A maximum of 13 shows that the recreated screen still updates from the reading.
        assertEquals("Max: 13", text(R.id.text_max));
    }

    @Test
    public void unitConvertsReadingGraphAndRecord() throws Exception {
        open("sampling", false, "antiJitter", false);
        // 10 m/s² is 32.81 ft/s² (× 3.2808) and 1.02 g (÷ 9.80665); y = 6 becomes 19.7 and 0.6;
        // the maximum is shown in the same unit.
        String[] shown = {"10.00 m/s² 6 Max: 10", "32.81 ft/s² 19.7 Max: 32.8", "1.02 g 0.6 Max: 1"};
        for (int unit = 0; unit < 3; unit++) {
            resume("unit", unit);
            Sensors.send(Sensor.TYPE_ACCELEROMETER, 0, 6, 8);
            assertEquals(shown[unit], text(R.id.text_field) + " " + text(R.id.text_y) + " " + text(R.id.text_max));
        }
        // anti-jitter: the mean of the last ten
        resume("antiJitter", true);
        click(R.id.rec_btn);
        for (int i = 0; i < 10; i++) {
            // Ten equal readings fill the averaging window, so the mean equals the reading itself.
            Sensors.send(Sensor.TYPE_ACCELEROMETER, 0, 6, 8);
        }
        assertEquals("1.02 g 0.6", text(R.id.text_field) + " " + text(R.id.text_y));
        click(R.id.rec_btn);
        List<String> lines = recorded();
        assertEquals("Unit is g", lines.get(0));
        // The row keeps two decimals for components in g: 6 ÷ 9.80665 gives 0.61 and 8 ÷ 9.80665
        // gives 0.82.
        assertTrue(lines.get(4), lines.get(4).startsWith("1\t1.02\t0.0\t0.61\t0.82\t"));
    }

    @Test
    public void limitCrossingStartsAndStopsVibrationAndMaxBeep() {
        open("sampling", false, "antiJitter", false, "motionSpike", false);
        accel(19.9f);
        assertFalse(vibrating() || maxBeeps() > 0);
        // The default limit is 20: 19.9 stays silent and 20 starts vibration and one max beep, and
        // 30 keeps the same beep rather than starting another.
        accel(20);
        accel(30);
        assertTrue(vibrating());
        assertEquals(1, maxBeeps());
        accel(19);
        assertFalse(vibrating());
        // Falling to 19 stops both alarms, so the next crossing at 21 plays a second beep.
        accel(21);
        assertTrue(vibrating());
        assertEquals(2, maxBeeps());

        // gravity removed in the limit dialog: linear acceleration counts
        set("linear_check", true);
        click(R.id.limit_btn);
        Dialog limit = ShadowDialog.getLatestDialog();
        limit.findViewById(R.id.gravity_switch).performClick();
        assertEquals("10 m/s²", range(limit));
        limit.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        linear(19);
        accel(25);
        // After gravity is removed, a plain accelerometer reading of 25 no longer triggers; the
        // linear reading of 20 does.
        assertFalse(vibrating());
        linear(20);
        assertTrue(vibrating());
        assertEquals(3, maxBeeps());
    }

    @Test
    public void spikeRuleComparesEachReadingWithThePreviousOne() {
        // spikerange 85: a rise to 100 / 92.5 of the previous reading
        open("sampling", false, "antiJitter", false);
        accel(10);
        // 10 × 100 / 92.5 is about 10.81, so 10.8 stays under it; 10.8 × 100 / 92.5 is about
        // 11.68, so 11.7 warns.
        accel(10.8f);
        assertFalse(warned());
        accel(11.7f);
        assertTrue(warned());
        pool().clearPlayed();
        accel(25);
        assertFalse(warned());

        resume("motionSound2", false, "spikerange", 100);
        accel(30);
        pool().clearPlayed();
        // With spikerange 100 the step is 100 / 100, so an equal reading warns and a slightly
        // lower one does not.
        accel(30);
        assertTrue(warned());
        pool().clearPlayed();
        accel(29.9f);
        assertFalse(warned());

        // linear readings get 9.85 added on both sides
        resume("gravity", true, "spikerange", 85);
        linear(0);
        // 0 + 9.85 becomes 9.85 and 0.5 becomes 10.35, which is under 9.85 × 100 / 92.5, about
        // 10.65; 1.5 becomes 11.35, which is over 10.35 × 100 / 92.5, about 11.19.
        linear(0.5f);
        assertFalse(warned());
        linear(1.5f);
        assertTrue(warned());
    }
}
