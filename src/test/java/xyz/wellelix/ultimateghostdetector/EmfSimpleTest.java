/*
 * Robolectric tests for the simple EMF screen, which is always opened through Intro's emf_simple
 * button and fed magnetometer readings carried wholly on the z axis. The tests read back the shown
 * text and colour, bar padding, LED drawable and needle angle, the state of the vibrator and the
 * private SoundPool, the preferences written by the settings screen, and the torch on a shadow
 * camera manager. They also count AudioTrack instances through a ShadowAudioTrack listener to
 * follow the tone, and one test drives Tone_Generator directly without the screen. device runs
 * before each test, so the sensor and preference setup is in place before open builds any
 * activity.
 */
package xyz.wellelix.ultimateghostdetector;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.camera2.CameraManager;
import android.media.AudioTrack;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import xyz.wellelix.ultimateghostdetector.utility.Tone_Generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** EMF simple: the reading, bar, needle/LEDs, unit, sound and alarm; the settings, tutorial and menu. */
@RunWith(RobolectricTestRunner.class)
public class EmfSimpleTest {

    /**
     * The screens under test read and write this same default store, so tests seed keys here and
     * assert on the values the screens write.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void device() {
        // Registers a magnetometer before any activity is built; field later sends its readings
        // through this sensor type.
        Sensors.add(Sensor.TYPE_MAGNETIC_FIELD);
        // With sensor_check false and magnet_check true, the first activity started by Intro's
        // emf_simple click is EMF_Simple, which open asserts, rather than Check_Sensors.
        prefs.edit().putBoolean("sensor_check", false).putBoolean("magnet_check", true).apply();
    }

    /** Opens EMF_Simple the way the menu does: Intro's emf_simple button. */
    private ActivityController<EMF_Simple> open() {
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        intro.findViewById(R.id.emf_simple).performClick();
        // getNextStartedActivity takes the oldest queued start, so this intent must be EMF_Simple
        // and not something Intro started during setup.
        Intent intent = shadowOf(intro).getNextStartedActivity();
        assertEquals(EMF_Simple.class.getName(), intent.getComponent().getClassName());
        // The menu's own intent is passed, so EMF_Simple receives exactly what Intro sends.
        return Robolectric.buildActivity(EMF_Simple.class, intent).setup();
    }

    /**
     * Putting the whole field on z makes the magnitude equal uT; repeated sends give the screen
     * several identical samples before a test asserts.
     */
    private static void field(float uT, int times) {
        for (int i = 0; i < times; i++) Sensors.send(Sensor.TYPE_MAGNETIC_FIELD, 0, 0, uT);
    }

    /**
     * Advances the main looper's clock, so runnables posted or delayed within ms run.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Compares images by id, using the drawable resource the view's background was created from.
     */
    private static int resId(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void readingBarNeedleUnitAndAlarm() {
        EMF_Simple a = open().get();
        TextView text = a.findViewById(R.id.text_field);
        View bar = a.findViewById(R.id.bar_field);

        field(20, 10);
        // A 20 uT reading first sets a baseline; the bottom padding growing at 100 uT shows that
        // the bar followed the field.
        int low = bar.getPaddingBottom();
        field(100, 10);
        assertEquals("100 uT", text.getText().toString());
        // #ff8800 falls in the 90 to 119 uT band that colourAndLedThresholds checks.
        assertEquals(Color.parseColor("#ff8800"), text.getCurrentTextColor());
        assertTrue(bar.getPaddingBottom() > low);

        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1, false);
        // Page 1 of the pager holds the LEDs and the needle, so one more reading is sent after
        // switching to update that page.
        field(100, 1);
        assertEquals(R.drawable.led_bar_4, resId(a.findViewById(R.id.leds)));
        // RotateAnimation has no getter for its end angle, so mToDegrees is read by reflection; at
        // 100 uT the needle ends at 9 degrees.
        assertEquals(9f, (float) ReflectionHelpers.getField(a.findViewById(R.id.needle).getAnimation(), "mToDegrees"), 0f);

        a.findViewById(R.id.limit_btn).performClick();
        field(100, 1);
        // After limit_btn the same 100 uT reading shows in Gauss, where 100 uT is 1.000 Gauss.
        assertEquals("1.000 Gauss", text.getText().toString());

        // Alarm is the first mode: at 150 µT the vibrator runs and beep_max loops.
        assertEquals(a.getString(R.string.sound_btnD1), ((Button) a.findViewById(R.id.sound_btn)).getText().toString());
        field(150, 1);
        // 150 uT reaches the alarm level, and the idle lets posted work run before the vibrator
        // and the pool are checked.
        idle(100);
        Vibrator vibrator = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(5000, shadowOf(vibrator).getMilliseconds());
        // sp is the activity's private SoundPool; a loop value of -1 means beep_max repeats until
        // it is stopped.
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(a, "sp"));
        assertEquals(-1, pool.getResourcePlaybacks(R.raw.beep_max).get(0).loop);
    }

    @Test
    public void settingsTutorialAndMenu() throws Exception {
        ActivityController<EMF_Simple> c = open();
        EMF_Simple a = c.get();
        // tutorial_emf_simple is not yet stored, so opening the screen queues the tutorial first.
        Intent tutorial = shadowOf(a).getNextStartedActivity();
        assertEquals(Tutorial_EMF_Simple.class.getName(), tutorial.getComponent().getClassName());
        // Closing the tutorial stores tutorial_emf_simple as false, and the last line of this test
        // relies on that.
        Robolectric.buildActivity(Tutorial_EMF_Simple.class, tutorial).setup().get().findViewById(R.id.close_btn).performClick();
        assertFalse(prefs.getBoolean("tutorial_emf_simple", true));
        // back2 is the default background, matching the spinner's default position of 1 checked
        // below.
        assertEquals(R.drawable.back2, resId(a.findViewById(R.id.magnetometer_layout)));

        a.findViewById(R.id.menu_btn).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.menu).getVisibility());
        a.findViewById(R.id.menu_btn2).performClick();
        Intent settings = shadowOf(a).getNextStartedActivity();
        EMF_Simple_Settings s = Robolectric.buildActivity(EMF_Simple_Settings.class, settings).setup().get();
        assertEquals(1, ((Spinner) s.findViewById(R.id.spinner_back)).getSelectedItemPosition());
        s.findViewById(R.id.vibration_switch).performClick();
        s.findViewById(R.id.screen_switch).performClick();
        ((Spinner) s.findViewById(R.id.spinner_back)).setSelection(3);
        // The spinner reports a selection through the looper, so the idle lets its listener write
        // background_simple.
        idle(10);
        assertFalse(prefs.getBoolean("svibration_simple", true));
        assertTrue(prefs.getBoolean("screen_simple", false));
        assertEquals(3, prefs.getInt("background_simple", -1));

        // Cycling the same instance through pause to resume makes it apply the stored settings:
        // position 3 gives back4, keep-screen-on is set, and 150 uT no longer vibrates.
        c.pause().stop().restart().start().resume();
        assertEquals(R.drawable.back4, resId(a.findViewById(R.id.magnetometer_layout)));
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        field(150, 1);
        idle(100);
        assertFalse(shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraManager cm = (CameraManager) a.getSystemService(Context.CAMERA_SERVICE);
        // The torch needs CAMERA permission and a camera id registered with the shadow manager
        // before menu_btn3 can switch torch mode on for camera 0.
        shadowOf(cm).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        a.findViewById(R.id.menu_btn3).performClick();
        assertTrue(shadowOf(cm).getTorchMode("0"));
        a.findViewById(R.id.menu_btn5).performClick();
        assertEquals(Help_EMF_Simple.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // A fresh open now queues nothing, because the tutorial flag was stored as false earlier
        // in this test.
        assertNull(shadowOf(open().get()).getNextStartedActivity());
    }

    @Test
    public void soundCyclesOffAlarmToneAndTonePlaysAgain() throws Exception {
        // The tone is written from a background thread, so a concurrent set collects the tracks;
        // each distinct AudioTrack marks one start of the tone.
        Set<AudioTrack> tracks = ConcurrentHashMap.newKeySet();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> tracks.add(track);
        ShadowAudioTrack.addAudioDataListener(listener);
        ActivityController<EMF_Simple> c = open();
        try {
            Button sound = c.get().findViewById(R.id.sound_btn);
            // The button cycles from alarm (sound_btnD1) to tone (sound_btnD2) to off (sound_btnD)
            // and back to alarm, writing sound2_simple and radar_simple at each step.
            sound.performClick();
            assertEquals(c.get().getString(R.string.sound_btnD2), sound.getText().toString());
            assertFalse(prefs.getBoolean("sound2_simple", true));
            assertTrue(prefs.getBoolean("radar_simple", false));
            assertEquals(c.get().getString(R.string.settingsound2), ShadowToast.getTextOfLatestToast());
            idle(500);
            // The idle lets the screen start its tone thread, and awaitTracks then polls until the
            // first track appears.
            awaitTracks(tracks, 1);

            sound.performClick();
            assertEquals(c.get().getString(R.string.sound_btnD), sound.getText().toString());
            assertFalse(prefs.getBoolean("radar_simple", true));
            sound.performClick();
            assertEquals(c.get().getString(R.string.sound_btnD1), sound.getText().toString());
            assertTrue(prefs.getBoolean("sound2_simple", false));
            sound.performClick();
            idle(500);
            // Picking the tone a second time must create a second track, so the count goes to 2.
            awaitTracks(tracks, 2);

            // The tone also comes back after leaving the screen and returning.
            c.pause().resume();
            idle(500);
            // A pause followed by a resume must start the tone again in a third track.
            awaitTracks(tracks, 3);
        } finally {
            // The activity is destroyed and the static listener removed even on failure, so
            // neither a running tone nor the listener carries over into later tests.
            c.pause().stop().destroy();
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void toneStopsEveryTrackItStarted() throws Exception {
        Set<AudioTrack> tracks = ConcurrentHashMap.newKeySet();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> tracks.add(track);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            // stopped before its thread has made a track: nothing plays
            Tone_Generator early = new Tone_Generator();
            // stopSound comes straight after playSound, before the thread has made a track; the
            // 300 ms sleep gives a late thread time to write if it were going to.
            early.playSound();
            early.stopSound();
            Thread.sleep(300);
            assertTrue(tracks.isEmpty());

            // started twice, then stopped: both tracks end
            Tone_Generator twice = new Tone_Generator();
            twice.playSound();
            awaitTracks(tracks, 1);
            // A second playSound makes a second track, and one stopSound call must then leave both
            // tracks stopped, not just the newest.
            twice.playSound();
            awaitTracks(tracks, 2);
            twice.stopSound();
            Thread.sleep(300);
            for (AudioTrack track : tracks) assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void recreatedScreenFeedsTheShownBarAndClosingTurnsTheTorchOff() {
        ActivityController<EMF_Simple> c = open();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraManager cm = (CameraManager) c.get().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cm).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        c.get().findViewById(R.id.menu_btn3).performClick();
        assertTrue(shadowOf(cm).getTorchMode("0"));

        // recreate saves state and builds a new instance; the torch is expected off afterwards,
        // and readings must move the bar in the new instance's views.
        c.recreate();
        assertFalse(shadowOf(cm).getTorchMode("0"));
        // The bar is looked up again on c.get() because the views of the old instance are gone.
        View bar = c.get().findViewById(R.id.bar_field);
        field(20, 10);
        int low = bar.getPaddingBottom();
        field(100, 10);
        assertTrue(bar.getPaddingBottom() > low);
    }

    /** Waits for the tone thread to write into its n-th AudioTrack. */
    private static void awaitTracks(Set<AudioTrack> tracks, int n) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about ten seconds, and then requires exactly n tracks,
        // so an extra track fails as well.
        for (int i = 0; i < 1000 && tracks.size() < n; i++) Thread.sleep(10);
        assertEquals(n, tracks.size());
    }

    @Test
    public void colourAndLedThresholds() {
        EMF_Simple a = open().get();
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1, false);
        TextView text = a.findViewById(R.id.text_field);
        // Readings sit on either side of each boundary. Colours change at 50, 60, 90, 120 and 149
        // uT, and LEDs at 15, 50, 60, 90, 120 and 149. So 15 uT is still green but lights one LED,
        // and 149 uT is red with led_bar_6.
        float[] uT = {14, 15, 49, 50, 59, 60, 89, 90, 119, 120, 148, 149};
        String[] colour = {"#00ff00", "#00ff00", "#00ff00", "#88ff00", "#88ff00", "#ffff00",
                "#ffff00", "#ff8800", "#ff8800", "#ff4400", "#ff4400", "#ff0000"};
        int[] led = {R.drawable.led_bar_off, R.drawable.led_bar_1, R.drawable.led_bar_1, R.drawable.led_bar_2,
                R.drawable.led_bar_2, R.drawable.led_bar_3, R.drawable.led_bar_3, R.drawable.led_bar_4,
                R.drawable.led_bar_4, R.drawable.led_bar_5, R.drawable.led_bar_5, R.drawable.led_bar_6};
        for (int i = 0; i < uT.length; i++) {
            field(uT[i], 10);
            // The reading is the assertion message, so a failure names the value.
            assertEquals(uT[i] + " µT", Color.parseColor(colour[i]), text.getCurrentTextColor());
            assertEquals(uT[i] + " µT", led[i], resId(a.findViewById(R.id.leds)));
        }
    }
}
