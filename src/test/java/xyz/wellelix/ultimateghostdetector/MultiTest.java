/*
 * Exercises the Multi screen under Robolectric, which shows magnetic field and motion together and
 * also records EVP audio. The @Before method fakes four sensors, the permissions, mounted storage
 * and a media duration, then each test opens Multi through Intro. Tests feed readings with ticks
 * of the main looper, then check the readouts, bar padding, graph viewports, the SoundPool,
 * vibrator and MediaRecorder shadows, the stored preferences and the log files. The EVP recorder
 * is reached by reflection through Multi's sound_recorder field, and the controller is paused and
 * resumed whenever stored settings must be picked up.
 */
package xyz.wellelix.ultimateghostdetector;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.camera2.CameraManager;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.SeekBar;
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
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Multi: combined readout, alarms, data recording, mini EVP recorder with trigger, settings. */
@RunWith(RobolectricTestRunner.class)
public class MultiTest {

    /**
     * The same default preferences Multi reads; tests that need other settings commit them before
     * start or before a pause and resume.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private ActivityController<Multi> controller;
    private Multi m;

    @Before
    public void device() {
        // All four sensor types Multi listens to are registered, magnetic as well as the three
        // motion kinds.
        Sensors.add(Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GRAVITY, Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Any media Multi plays reports a 3000 ms duration with no delay, so EVP playback can
        // start in the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // sensor_check false keeps the sensor check out of the way, and linear_check true lets the
        // gravity switch work in the limit dialog.
        prefs.edit().putBoolean("sensor_check", false).putBoolean("linear_check", true).commit();
    }

    /** Opens Multi from the launcher's multi button, as the app does. */
    private void start() {
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        intro.findViewById(R.id.multi).performClick();
        Intent intent = shadowOf(intro).getNextStartedActivity();
        assertEquals(Multi.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(Multi.class, intent).setup();
        m = controller.get();
    }

    /** Ten readings of one sensor, each followed by one 33 ms sampling tick. */
    private void feed(int type, float x, float y, float z) {
        // Ten readings, each followed by a 33 ms tick, so with sampling on every reading is taken,
        // and with anti-jitter on the mean of the last ten equals the reading sent.
        for (int i = 0; i < 10; i++) {
            Sensors.send(type, x, y, z);
            tick();
        }
    }

    private void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
    }

    private String text(int id) {
        return ((TextView) m.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        m.findViewById(id).performClick();
        // The tick lets work the click posts on the main looper run before the test checks its
        // effect.
        tick();
    }

    private ShadowSoundPool sounds() {
        return shadowOf((SoundPool) ReflectionHelpers.getField(m, "sp"));
    }

    private boolean played(int sound) {
        return sounds().wasResourcePlayed(sound);
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) m.getSystemService(Vibrator.class)).isVibrating();
    }

    private MediaRecorder evp() {
        // Reads the MediaRecorder held inside Multi's sound_recorder by reflection; it is null
        // once the EVP recording has been stopped.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(m, "sound_recorder"), "mRecorder");
    }

    private void drag(Dialog d, int id, int progress) {
        SeekBar bar = d.findViewById(id);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private String log(String part) throws Exception {
        // Expects exactly one day folder under the given part's folder and reads the first file in
        // it as one string.
        File[] days = new File(Environment.getExternalStorageDirectory(), "Ultimate Ghost Detector/" + part).listFiles();
        assertEquals(1, days.length);
        return new String(Files.readAllBytes(days[0].listFiles()[0].toPath()));
    }

    @Test
    public void readoutGraphsDialogsAndAlarms() {
        start();
        feed(Sensor.TYPE_MAGNETIC_FIELD, 30, 40, 0);
        feed(Sensor.TYPE_ACCELEROMETER, 3, 4, 0);
        assertEquals("50 uT", text(R.id.text_field));
        assertEquals("5.00 m/s²", text(R.id.text_motion));
        assertEquals("3", text(R.id.text_x));
        assertEquals("4", text(R.id.text_y));
        // 50 uT fills 33 % of the 280 dp bar, and 33 × 280 / 100 is 92 in integer division, so 188
        // dp is empty.
        assertEquals(280 - 33 * 280 / 100, m.findViewById(R.id.bar_field).getPaddingRight());
        assertTrue(m.findViewById(R.id.bar_red).getPaddingRight() > m.findViewById(R.id.bar_green).getPaddingRight());
        GraphView graph = m.findViewById(R.id.graph);
        GraphView graphMotion = m.findViewById(R.id.graph_motion);
        assertEquals(50, graph.getSeries().get(0).getHighestValueY(), 0);
        assertEquals(5, graphMotion.getSeries().get(0).getHighestValueY(), 0.01);
        sounds().clearPlayed();
        // A jump from 5 to 10 m/s² is a spike, so the warning sound plays.
        Sensors.send(Sensor.TYPE_ACCELEROMETER, 0, 0, 10);
        tick();
        assertTrue(played(R.raw.warning));

        click(R.id.limit_btn);
        Dialog limit = ShadowDialog.getLatestDialog();
        drag(limit, R.id.seekBar, 50);
        drag(limit, R.id.seekBar_motion, 10);
        limit.findViewById(R.id.gravity_switch).performClick();
        limit.dismiss();
        tick();
        // Dragging the field bar to 50 stores srange 200 and the motion bar at 10 stores
        // rangeMotion 30, and the graph viewports follow, the motion one at 20 with gravity
        // removed.
        assertEquals(200, prefs.getInt("srange", 0));
        assertEquals(30, prefs.getInt("rangeMotion", 0));
        assertEquals(200, graph.getViewport().getMaxY(false), 0);
        assertEquals(20, graphMotion.getViewport().getMaxY(false), 0);
        feed(Sensor.TYPE_MAGNETIC_FIELD, 30, 40, 0);
        // 50 of 200 is 25 %, so 280 × 25 / 100 = 70 dp is filled and 210 is empty.
        assertEquals(280 - 25 * 280 / 100, m.findViewById(R.id.bar_field).getPaddingRight());
        feed(Sensor.TYPE_LINEAR_ACCELERATION, 0, 0, 2);
        // With gravity removed, the motion readout shows the linear acceleration, here 2.
        assertEquals("2.00 m/s²", text(R.id.text_motion));

        click(R.id.sound_btn);
        Dialog sound = ShadowDialog.getLatestDialog();
        sound.findViewById(R.id.sound_switch).performClick();
        sound.findViewById(R.id.click_switch).performClick();
        sound.findViewById(R.id.filters_switch).performClick();
        sound.dismiss();
        tick();
        assertTrue(prefs.getBoolean("sound2", false));
        assertFalse(prefs.getBoolean("click", true));
        // Turning sound on in the dialog plays no max beep by itself; it only plays once a reading
        // passes the limit.
        assertFalse(played(R.raw.beep_max));
        assertFalse(vibrating());
        // 300 uT is over the 200 limit, so the max beep and vibration start.
        feed(Sensor.TYPE_MAGNETIC_FIELD, 300, 0, 0);
        assertTrue(played(R.raw.beep_max));
        assertTrue(vibrating());
        click(R.id.record_btn);
        // The click switch is off, so the press plays no button sound, and the filters switch
        // makes the recorder use the MIC source.
        assertFalse(played(R.raw.btn_down));
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(evp()).getAudioSource());
    }

    @Test
    public void recordsTheFieldToItsFolder() throws Exception {
        start();
        click(R.id.rec_btn);
        feed(Sensor.TYPE_MAGNETIC_FIELD, 30, 40, 0);
        click(R.id.rec_btn);
        String log = log("EMF");
        // The field log starts with its unit line, a blank, the tab-separated column header and
        // another blank, before the rows.
        assertTrue(log, log.startsWith("Unit is microTesla\n\n#\tValue \tX \tY \tZ \tTime\n\n"));
        assertTrue(log, log.contains("\t50.00\t30.0\t40.0\t0.0\t"));
    }

    @Test
    public void recordPlayAndStopTheEvp() {
        start();
        click(R.id.record_btn);
        MediaRecorder recorder = evp();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        // Without the filters switch the EVP uses the UNPROCESSED audio source.
        assertEquals(MediaRecorder.AudioSource.UNPROCESSED, shadowOf(recorder).getAudioSource());
        // The file goes to a day folder under EVP and is named EVP_ with six digits and a .3gp
        // extension.
        assertTrue(shadowOf(recorder).getOutputPath().matches(".*/Ultimate Ghost Detector/EVP/[^/]+/EVP_\\d{6}\\.3gp"));
        assertEquals("Recording", text(R.id.timer));
        assertTrue(played(R.raw.btn_down));

        click(R.id.stop_btn);
        assertNull(evp());
        assertEquals("Ready", text(R.id.timer));
        click(R.id.play_btn);
        assertEquals("Playing", text(R.id.timer));
        // The play button stays disabled while playing and is enabled again by stop.
        assertFalse(m.findViewById(R.id.play_btn).isEnabled());
        click(R.id.stop_btn);
        assertTrue(m.findViewById(R.id.play_btn).isEnabled());
    }

    @Test
    public void settingsStoredAndAppliedThroughTheMenu() {
        start();
        click(R.id.menu_btn);
        assertEquals(View.VISIBLE, m.findViewById(R.id.menu).getVisibility());
        click(R.id.menu_btn5);
        assertEquals(Help_Multi.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        CameraManager cameras = m.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // The camera permission is granted only here, just before menu_btn3 turns the torch on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(R.id.menu_btn3);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        click(R.id.menu_btn);
        click(R.id.menu_btn2);
        // Opening the settings also hides the menu, which menu_btn had shown again just before.
        assertEquals(View.GONE, m.findViewById(R.id.menu).getVisibility());
        Intent intent = shadowOf(m).getNextStartedActivity();
        assertEquals(Multi_Settings.class.getName(), intent.getComponent().getClassName());
        // Multi is paused while the settings activity is in front, so the later resume makes it
        // read the new values.
        controller.pause();

        Multi_Settings s = Robolectric.buildActivity(Multi_Settings.class, intent).setup().get();
        for (int id : new int[]{R.id.vibration_switch, R.id.sampling_switch, R.id.AJ_switch, R.id.screen_switch,
                R.id.rec_motion_switch, R.id.recorder_switch}) {
            s.findViewById(id).performClick();
        }
        NumberPicker hours = s.findViewById(R.id.timer_hours);
        hours.setValue(2);
        // setValue does not call the listener, so it is called by hand with the old and new hour,
        // as a scroll would.
        shadowOf(hours).getOnValueChangeListener().onValueChange(hours, 0, 2);
        ((android.widget.Spinner) s.findViewById(R.id.spinner_back)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        s.findViewById(R.id.cali_btn).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        s.findViewById(R.id.about).performClick();
        assertEquals(About.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs.getBoolean("svibration_multi", true));
        assertFalse(prefs.getBoolean("sampling_multi", true));
        assertFalse(prefs.getBoolean("antiJitter_multi", true));
        assertTrue(prefs.getBoolean("screen_multi", false));
        assertTrue(prefs.getBoolean("rec_motion", false));
        assertFalse(prefs.getBoolean("rec_emf", true));
        assertTrue(prefs.getBoolean("timer", false));
        // Two hours are stored as timeout 121, with timer turned on.
        assertEquals(121, prefs.getInt("timeout", 0));
        assertEquals(2, prefs.getInt("background_multi", 0));

        controller.resume();
        assertTrue((m.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Spinner position 2 is shown as the back3 drawable.
        assertEquals(R.drawable.back3, shadowOf(m.findViewById(R.id.magnetometer_layout).getBackground()).getCreatedFromResId());
        Sensors.send(Sensor.TYPE_MAGNETIC_FIELD, 300, 0, 0);
        assertEquals("300 uT", text(R.id.text_field));
        // The text shows the raw 300 uT while the graph series peaks at 150.
        assertEquals(150, ((GraphView) m.findViewById(R.id.graph)).getSeries().get(0).getHighestValueY(), 0);
        assertFalse(vibrating());
        click(R.id.rec_btn);
        // With the timer on, starting a recording shows a toast naming the two hours.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("2 " + m.getString(R.string.hour)));
    }

    @Test
    public void triggerTurnsAlarmsIntoRecordingAndTheFirstSampleIsNoSpike() {
        prefs.edit().putBoolean("spike", true).putBoolean("sound2", true).putBoolean("sampling_multi", false).commit();
        start();
        Sensors.send(Sensor.TYPE_MAGNETIC_FIELD, 50, 0, 0);
        tick();
        // The first reading has no previous one to compare with, so it plays no spike beep;
        // doubling from 50 to 100 does.
        assertFalse(played(R.raw.beep));
        Sensors.send(Sensor.TYPE_MAGNETIC_FIELD, 100, 0, 0);
        tick();
        assertTrue(played(R.raw.beep));

        click(R.id.trigger_btn);
        // With the trigger on, a reading that would raise the max alarms starts an EVP recording
        // instead, so no max beep and no vibration follow.
        Sensors.send(Sensor.TYPE_MAGNETIC_FIELD, 200, 0, 0);
        tick();
        assertFalse(played(R.raw.beep_max));
        assertFalse(vibrating());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(evp()).getState());
    }

    @Test
    public void recordSourceFollowsTheSettings() throws Exception {
        prefs.edit().putBoolean("rec_emf", false).commit();
        start();
        click(R.id.rec_btn);
        // With both EMF and motion recording off, the record button only shows this toast.
        assertEquals(m.getString(R.string.norecordsource), ShadowToast.getTextOfLatestToast());

        prefs.edit().putBoolean("rec_motion", true).commit();
        // Pausing and resuming makes Multi read rec_motion again before the next press.
        controller.pause().resume();
        click(R.id.rec_btn);
        feed(Sensor.TYPE_ACCELEROMETER, 3, 4, 0);
        click(R.id.rec_btn);
        assertTrue(log("Motion").startsWith("Unit is m/s²\n\n"));
        assertTrue(log("Motion").contains("\t5.00\t3.0\t4.0\t0.0\t"));

        // Without storage access the press asks for it; the callback leaves the EVP button its own.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.rec_btn);
        // With storage denied the press only asks for the permission, under Multi's
        // PERMISSION_STORAGE request code.
        assertEquals(Multi.PERMISSION_STORAGE, shadowOf(m).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is delivered by hand, since the shadow never calls back on its own.
        m.onRequestPermissionsResult(Multi.PERMISSION_STORAGE, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // After the callback the EVP button still starts its own recording, rather than the data
        // recording having been started.
        click(R.id.record_btn);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(evp()).getState());
    }

    @Test
    public void fieldAndMotionRecordTogetherAndStopTogether() throws Exception {
        prefs.edit().putBoolean("rec_motion", true).commit();
        start();
        click(R.id.rec_btn);
        feed(Sensor.TYPE_MAGNETIC_FIELD, 30, 40, 0);
        feed(Sensor.TYPE_ACCELEROMETER, 3, 4, 0);
        click(R.id.rec_btn);
        // Both logs get their rows from the same recording session, each in its own folder.
        assertTrue(log("EMF").contains("\t50.00\t30.0\t40.0\t0.0\t"));
        assertTrue(log("Motion").contains("\t5.00\t3.0\t4.0\t0.0\t"));
    }

    @Test
    public void timeoutUnderAnHourKeepsTheOneMinuteFloor() {
        prefs.edit().putBoolean("timer", true).putInt("timeout", 30).commit();
        NumberPicker minutes = Robolectric.buildActivity(Multi_Settings.class).setup().get().findViewById(R.id.timer_minutes);
        // Setting the picker to its lowest minute with timer on and timeout 30 still stores a
        // timeout of 1, never 0.
        minutes.setValue(minutes.getMinValue()); // scrolled to the lowest minute
        // setValue does not call the listener, so it is called by hand with the old and new value.
        shadowOf(minutes).getOnValueChangeListener().onValueChange(minutes, 30, minutes.getValue());
        assertEquals(1, prefs.getInt("timeout", 0));
    }

    @Test
    public void unitSetInMotionSettingsIsShownAndRecorded() throws Exception {
        prefs.edit().putInt("unit", 1).putBoolean("rec_emf", false).putBoolean("rec_motion", true).commit();
        start();
        click(R.id.rec_btn);
        feed(Sensor.TYPE_ACCELEROMETER, 3, 4, 0);
        click(R.id.rec_btn);
        // The motion unit set in Motion's settings also applies here: 5 m/s² × 3.2808 gives 16.40
        // ft/s², and x = 3 gives 9.84, shown to one decimal as 9.8.
        assertEquals("16.40 ft/s²", text(R.id.text_motion));
        assertEquals("9.8", text(R.id.text_x));
        assertTrue(log("Motion").startsWith("Unit is ft/s²\n\n"));
        // The log keeps two decimals for the components, 9.84 and 13.12, and names the unit in its
        // header.
        assertTrue(log("Motion").contains("\t16.40\t9.84\t13.12\t0.0\t"));
        click(R.id.limit_btn);
        // The limit dialog shows the default motion range in feet as 65 ft/s².
        assertEquals("65 ft/s²", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.range_motion)).getText().toString());
    }
}
