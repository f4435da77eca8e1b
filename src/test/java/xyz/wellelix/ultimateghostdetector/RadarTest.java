/*
 * Drives the radar screens under Robolectric. Each test reaches Radar_Tutorial or Radar by tapping
 * the radar on Intro, then feeds paired magnetometer and gravity readings through Sensors while
 * moving the main looper 33 ms per reading. Screen text, view visibility, animations, drawables
 * and the default shared preferences are then checked against what the screens showed or stored.
 * The prefs field is the same default preferences the app reads, so values written before an
 * activity is built decide where Intro leads and how Radar behaves. The choreographer is paused
 * before every test, so frames arrive only as feed or idleFor move the clock.
 */
package xyz.wellelix.ultimateghostdetector;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Radar: the tutorial, the scan, the radar dialogs and the radar settings. */
@RunWith(RobolectricTestRunner.class)
public class RadarTest {

    /**
     * Default shared preferences of the test application; writes use commit, which is synchronous,
     * so they are in place before the next activity is built, and the tests read dot_type,
     * detection_rate and radar_tutorial back from here.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Text resources of the eleven tutorial pages in display order, with page i counted from 0
     * showing PAGES[i]; the numbering jumps from 5 to 8, and the length matches the "of 11"
     * progress text.
     */
    private static final int[] PAGES = {R.string.radar_tutorial_text_0, R.string.radar_tutorial_text_1,
            R.string.radar_tutorial_text_2, R.string.radar_tutorial_text_3, R.string.radar_tutorial_text_4,
            R.string.radar_tutorial_text_5, R.string.radar_tutorial_text_8, R.string.radar_tutorial_text_9,
            R.string.radar_tutorial_text_10, R.string.radar_tutorial_text_11, R.string.radar_tutorial_text_12};

    /** Frames come with the clock, as on a phone, not from every frame request (the spinner never stops). */
    @Before
    public void framesFollowTheClock() {
        // Set in @Before so it holds before Intro or Radar is built and before any animation
        // starts.
        ShadowChoreographer.setPaused(true);
    }

    /** Taps the radar on Intro (sensor check done) and starts what it opens. */
    private <T extends Activity> ActivityController<T> openFromIntro(boolean tutorial) {
        // The radar_tutorial flag decides what the tap opens: true leads to Radar_Tutorial, false
        // straight to Radar, which the callers' casts rely on.
        prefs.edit().putBoolean("sensor_check", false).putBoolean("magnet_check", true)
                .putBoolean("gravity_check", true).putBoolean("radar_tutorial", tutorial).commit();
        Sensors.add(Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GRAVITY);
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        click(intro, R.id.radar);
        // The returned controller has already gone through setup, so its activity is created,
        // started and resumed when the tests begin feeding readings.
        return launch(intro);
    }

    /** Starts the activity that this one asked for. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> launch(Activity from) {
        // getNextStartedActivity removes the intent from the recorded queue, so a later call
        // returns the next start, or null once none is left.
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            // The class comes from the intent's component name and is cast to the caller's type
            // without a check; the intent itself is passed on so its extras reach the new
            // activity.
            return Robolectric.buildActivity((Class<T>) Class.forName(next.getComponent().getClassName()), next).setup();
        } catch (ClassNotFoundException e) {
            // A component class that cannot be loaded fails the test instead of being declared by
            // every caller.
            throw new AssertionError(e);
        }
    }

    /** Feeds one magnetometer and gravity reading (phone flat) per 33 ms display tick. */
    private static void feed(int ticks, float x, float y, float z) {
        // Each tick delivers both sensors before the clock moves, so every frame sees a fresh
        // pair; gravity stays (0, 0, 9.81), so only the magnetometer varies. 20 ticks move the
        // clock 660 ms, 35 ticks 1155 ms.
        for (int i = 0; i < ticks; i++) {
            Sensors.send(Sensor.TYPE_MAGNETIC_FIELD, x, y, z);
            Sensors.send(Sensor.TYPE_GRAVITY, 0, 0, 9.81f);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Consumes the next started intent and returns its class name.
     */
    private static String started(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * A count of 0 leaves the page as it is, which the tutorial test uses on its last page.
     */
    private static void next(Activity a, int times) {
        for (int i = 0; i < times; i++) click(a, R.id.radar_tutorial_next);
    }

    /** Angle the compass shows once its last turn has ended: that turn's end plus the view's own rotation, in -180..180. */
    private static float compassAngle(Activity a) {
        View compass = a.findViewById(R.id.radar_compass);
        RotateAnimation turn = (RotateAnimation) compass.getAnimation();
        // Identity default: with no animation, atan2(0, 1) gives 0, so only the view's own
        // rotation counts.
        float[] m = {1, 0, 0, 0};
        if (turn != null) {
            Transformation t = new Transformation();
            // The animation needs sizes before it can produce a transformation; the sizes only
            // place the pivot, which lands in the translation part and not in the angle.
            turn.initialize(10, 10, 10, 10);
            // The first call at time 0 fixes the start time, so the call at 10 000 ms yields the
            // end rotation of any turn shorter than 10 s.
            turn.getTransformation(0, t);
            turn.getTransformation(10_000, t);
            // m becomes the 3×3 matrix, where index 0 holds the cosine and index 3 the sine of the
            // rotation, so atan2(m[3], m[0]) is the angle once turned into degrees.
            t.getMatrix().getValues(m = new float[9]);
        }
        // Adding 540, taking modulo 360 and subtracting 180 wraps the sum: 200 gives 740 % 360 =
        // 20, minus 180 is -160; -20 gives 520 % 360 = 160, minus 180 is -20.
        return (Math.round(Math.toDegrees(Math.atan2(m[3], m[0])) + compass.getRotation()) + 540) % 360 - 180;
    }

    @Test
    public void tutorialStepsThroughItsPagesThenOpensRadar() {
        // true: the tap opens the tutorial.
        Radar_Tutorial tutorial = this.<Radar_Tutorial>openFromIntro(true).get();
        View main = tutorial.findViewById(R.id.radar_tutorial_main);
        // Page 11 (index 10) is checked but not left inside the loop, so the Start press is
        // checked on its own afterwards.
        for (int page = 0; page < 11; page++) {
            assertEquals((page + 1) + " of 11", text(tutorial, R.id.radar_tutorial_progress));
            assertEquals(tutorial.getString(PAGES[page]), text(tutorial, R.id.radar_tutorial_text));
            // The sensor view shows on pages 3 to 6 only, while an animated background runs; pages
            // 2 and 8 have fixed slides.
            assertEquals(page >= 2 && page <= 5 ? View.VISIBLE : View.INVISIBLE,
                    tutorial.findViewById(R.id.radar_tutorial_sensor).getVisibility());
            if (page >= 2 && page <= 5) assertTrue(((AnimationDrawable) main.getBackground()).isRunning());
            if (page == 1 || page == 7) assertEquals(page == 1 ? R.drawable.slide_0 : R.drawable.slide_11,
                    shadowOf(main.getBackground()).getCreatedFromResId());
            next(tutorial, page < 10 ? 1 : 0);
        }
        assertEquals("Start", text(tutorial, R.id.radar_tutorial_next));
        next(tutorial, 1);
        // The default true passed to getBoolean makes this pass only if the last press wrote
        // false.
        assertFalse(prefs.getBoolean("radar_tutorial", true));
        assertTrue(tutorial.isFinishing());
        // Finishing the tutorial starts Radar, which launch builds from the recorded intent.
        assertTrue(launch(tutorial).get() instanceof Radar);
    }

    @Test
    public void tutorialLastPageAndFirstPageBounds() {
        Radar_Tutorial tutorial = this.<Radar_Tutorial>openFromIntro(true).get();
        // Previous on the first page is ignored: progress stays at 1 of 11.
        click(tutorial, R.id.radar_tutorial_previous);
        assertEquals("1 of 11", text(tutorial, R.id.radar_tutorial_progress));
        next(tutorial, 10);
        assertEquals("Start", text(tutorial, R.id.radar_tutorial_next));
        click(tutorial, R.id.radar_tutorial_previous);
        assertEquals("Next", text(tutorial, R.id.radar_tutorial_next));

        // Seen before (reopened from the settings): the last page only closes the tutorial.
        prefs.edit().putBoolean("radar_tutorial", false).commit();
        // The first press goes from page 10 to 11, the second is the Start press; with
        // radar_tutorial now false it finishes without starting Radar.
        next(tutorial, 2);
        assertTrue(tutorial.isFinishing());
        assertNull(shadowOf(tutorial).getNextStartedActivity());
    }

    @Test
    public void scanZeroDotsCompassStrengthAndStop() {
        // false: the tap opens Radar directly.
        Radar radar = this.<Radar>openFromIntro(false).get();
        // (0, 30, -40) has magnitude sqrt(0 + 900 + 1600) = 50 µT, the reading shown.
        feed(20, 0, 30, -40);
        assertEquals("50 uT", text(radar, R.id.radar_emf_strength));
        assertEquals(0f, compassAngle(radar), 0);
        feed(35, -10.26f, 28.19f, -40); // 20° to the right
        // The horizontal part keeps a length of 30 (10.26² + 28.19² ≈ 900), so only the heading
        // changes and the strength stays 50 µT.
        assertEquals(-20f, compassAngle(radar), 0);
        feed(35, 5.21f, 29.54f, -40); // back over north, 10° to the left
        assertEquals(10f, compassAngle(radar), 0);
        feed(35, 30, 0, -40); // phone turned a quarter to the left
        assertEquals(90f, compassAngle(radar), 0);
        // Bar length is read as its left padding, taken at 50 µT so the later check can show it
        // grows with strength.
        int bar = radar.findViewById(R.id.radar_bar).getPaddingLeft();
        click(radar, R.id.unit_btn);
        feed(20, 0, 60, -80);
        // (0, 60, -80) is 100 µT, which after unit_btn is shown in gauss: 100 µT = 1 G, with three
        // decimals.
        assertEquals("1.000 G", text(radar, R.id.radar_emf_strength));
        assertTrue(radar.findViewById(R.id.radar_bar).getPaddingLeft() > bar);

        // Back to the 50 µT reading, so ZERO takes (0, 30, -40) as its baseline.
        feed(20, 0, 30, -40);
        click(radar, R.id.radar_zero);
        assertEquals("Scanning…", text(radar, R.id.radar_lcd));
        assertTrue(radar.findViewById(R.id.radar_spinner).getAnimation() instanceof RotateAnimation);
        View dot = radar.findViewById(R.id.radar_dot);
        assertEquals(View.INVISIBLE, dot.getVisibility());
        // y moves from 30 to 35, 5 µT off the baseline, enough to show the dot.
        feed(40, 0, 35, -40);
        assertEquals(View.VISIBLE, dot.getVisibility());
        // With the default dot type only the plain dot is used, not the mirrored one.
        assertEquals(View.INVISIBLE, radar.findViewById(R.id.radar_dot_mirror).getVisibility());

        click(radar, R.id.radar_stop);
        assertEquals("Press ZERO to start", text(radar, R.id.radar_lcd));
        // Stopping swaps the spinner's rotation for a fading animation.
        assertTrue(radar.findViewById(R.id.radar_spinner).getAnimation() instanceof AlphaAnimation);
        int top = radar.findViewById(R.id.radar_dot_layout).getPaddingTop();
        feed(40, 0, 40, -40);
        // The dot layout's top padding stays put, so readings no longer move the dot after stop.
        assertEquals(top, radar.findViewById(R.id.radar_dot_layout).getPaddingTop());
    }

    @Test
    public void dotNeedsTwoMicroteslaOnXOrYFromTheBaseline() {
        Radar radar = this.<Radar>openFromIntro(false).get();
        feed(20, 0, 30, -40);
        click(radar, R.id.radar_zero);
        View dot = radar.findViewById(R.id.radar_dot);
        // The clock moves without new readings: time alone never shows a dot.
        for (int i = 0; i < 40; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33)); // no new sample
        assertEquals(View.INVISIBLE, dot.getVisibility());
        feed(40, 0, 30, -30);     // z alone never counts
        feed(40, 0, 31.9f, -40);  // below 2 µT
        // x off by 1.9 µT is also below the bound.
        feed(40, 1.9f, 30, -40);
        assertEquals(View.INVISIBLE, dot.getVisibility());
        // x off by 2 µT, in the other direction, is enough: the sign does not matter and 2 µT
        // itself counts.
        feed(40, -2, 30, -40);
        assertEquals(View.VISIBLE, dot.getVisibility());
    }

    @Test
    public void lcdShowsLowAndHighFieldAfterTheirDelay() {
        Radar radar = this.<Radar>openFromIntro(false).get();
        feed(20, 0, 30, -40);
        feed(50, 0, 12, -16); // 20 µT
        // After 50 ticks (1.65 s) at 20 µT the message has not changed yet.
        assertEquals("Press ZERO to start", text(radar, R.id.radar_lcd));
        // 30 more ticks, 2.64 s in all, bring the low-field warning; each further 30 ticks moves
        // on to the next message.
        feed(30, 0, 12, -16);
        assertEquals("Low magnetic field!", text(radar, R.id.radar_lcd));
        feed(30, 0, 12, -16);
        assertEquals(radar.getString(R.string.radar_lcd_2), text(radar, R.id.radar_lcd));
        feed(30, 0, 12, -16);
        assertEquals(radar.getString(R.string.radar_lcd_3), text(radar, R.id.radar_lcd));
        feed(50, 0, 60, -80); // 100 µT, passing the normal band
        // Same delay for the high field: nothing after 50 ticks, the warning after 80.
        assertEquals("Press ZERO to start", text(radar, R.id.radar_lcd));
        feed(30, 0, 60, -80);
        assertEquals("High magnetic field!", text(radar, R.id.radar_lcd));
        // Returning to 50 µT clears the message within 20 ticks.
        feed(20, 0, 30, -40);
        assertEquals("Press ZERO to start", text(radar, R.id.radar_lcd));
    }

    @Test
    public void dialogsStoreRateAndDotTypeAndRadarAppliesThem() {
        Radar radar = this.<Radar>openFromIntro(false).get();
        // Idling first lets the tap's posted work run, so getLatestDialog finds the radar dialog.
        click(radar, R.id.radar_btn);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // 1 Hz is what the dialog shows before anything is stored.
        assertEquals("1 Hz", ((TextView) dialog.findViewById(R.id.radar_detection_text)).getText().toString());
        dialog.findViewById(R.id.radioButton_1).performClick();
        View bar = dialog.findViewById(R.id.seekBar);
        long now = SystemClock.uptimeMillis();
        // A down near the left edge, a move to the full width and an up there drag the seek bar to
        // its end.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, bar.getWidth(), 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth(), 5, 0));
        assertEquals("30 Hz", ((TextView) dialog.findViewById(R.id.radar_detection_text)).getText().toString());
        // The defaults passed to getInt differ from the expected values, so these pass only if the
        // dialog wrote them: dot type 1 for radioButton_1 and rate 5 for the seek bar's end, shown
        // as 30 Hz.
        assertEquals(1, prefs.getInt("dot_type", 0));
        assertEquals(5, prefs.getInt("detection_rate", 1));
        dialog.dismiss();
        // Idling lets the dismissal finish before readings resume.
        shadowOf(Looper.getMainLooper()).idle();

        feed(20, 0, 30, -40);
        click(radar, R.id.radar_zero);
        feed(12, 0, 35, -40); // 30 Hz: a dot on the first tick past 2 µT
        // Dot type 1 shows the mirrored dot and leaves the plain one hidden.
        assertEquals(View.VISIBLE, radar.findViewById(R.id.radar_dot_mirror).getVisibility());
        assertEquals(View.INVISIBLE, radar.findViewById(R.id.radar_dot).getVisibility());

        // radar_cali opens a dialog of its own.
        click(radar, R.id.radar_cali);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void settingsTakeEffectInRadarAndTheMenuWorks() {
        // The controller is kept so Radar can be paused and resumed after the settings change.
        ActivityController<Radar> controller = openFromIntro(false);
        Radar radar = controller.get();
        View layout = radar.findViewById(R.id.radar_layout);
        // The defaults the settings show: background 2 (back2), screen on.
        assertEquals(R.drawable.back2, shadowOf(layout.getBackground()).getCreatedFromResId());
        assertTrue(screenOn(radar));

        click(radar, R.id.menu_btn);
        assertEquals(View.VISIBLE, radar.findViewById(R.id.menu).getVisibility());
        click(radar, R.id.menu_btn2);
        // menu_btn2 starts the settings screen, built from the recorded intent while Radar stays
        // alive behind it.
        Radar_Settings settings = RadarTest.<Radar_Settings>launch(radar).get();
        Spinner back = settings.findViewById(R.id.spinner_back);
        // Spinner position 1 is the default back2 checked above; position 3 turns out as back4.
        assertEquals(1, back.getSelectedItemPosition());
        back.setSelection(3);
        click(settings, R.id.screen_switch);
        // Idling lets the posted selection work run before Radar is resumed.
        shadowOf(Looper.getMainLooper()).idle();
        // Radar picks the new settings up on resume, so it is paused and resumed before the
        // checks.
        controller.pause().resume();
        assertEquals(R.drawable.back4, shadowOf(layout.getBackground()).getCreatedFromResId());
        assertFalse(screenOn(radar));

        // performance_switch replaces the image background with a plain color and drops the
        // spinner animation; compass_switch hides the compass.
        click(settings, R.id.performance_switch);
        click(settings, R.id.compass_switch);
        controller.pause().resume();
        feed(2, 0, 30, -40);
        assertTrue(layout.getBackground() instanceof ColorDrawable);
        assertEquals(View.INVISIBLE, radar.findViewById(R.id.radar_compass).getVisibility());
        click(radar, R.id.radar_zero);
        // With performance mode on, ZERO leaves the spinner without any animation.
        assertNull(radar.findViewById(R.id.radar_spinner).getAnimation());

        click(settings, R.id.help);
        assertEquals(Help_Radar.class.getName(), started(settings));
        // The tutorial switch starts the tutorial and closes the settings screen.
        click(settings, R.id.tutorial_switch);
        assertEquals(Radar_Tutorial.class.getName(), started(settings));
        assertTrue(settings.isFinishing());

        // The rest of the menu: torch, camera app, help.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The torch needs the camera permission and a camera with id 0 in the camera service.
        CameraManager cameras = (CameraManager) radar.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        click(radar, R.id.menu_btn3);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        // A resolvable app for the image capture intent, so the camera button has something to
        // start.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "camera.app";
        app.activityInfo.name = "camera.app.Shoot";
        shadowOf(radar.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), app);
        click(radar, R.id.menu_btn4);
        // Opening the camera app also switches the torch off.
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertEquals("camera.app.Shoot", started(radar));
        click(radar, R.id.menu_btn5);
        assertEquals(Help_Radar.class.getName(), started(radar));
        // Torch on again, so destroying Radar can be seen to switch it off.
        click(radar, R.id.menu_btn3);
        controller.pause().stop().destroy();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    private static boolean screenOn(Activity a) {
        // Keep-screen-on is read from the window's layout flags.
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }
}
