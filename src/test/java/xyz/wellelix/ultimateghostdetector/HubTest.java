/*
 * Robolectric tests cover Intro and the screens it starts: the title flicker and its sounds, the
 * sensor check that stores one flag per sensor, the tool buttons with their warnings and launch
 * count, the rate prompt, About's mail and store links, Main_Settings, and the help lists.
 * Activities are not chained automatically. next() takes the next intent the application recorded
 * and asserts its target class, and open() builds that activity from it. Time moves only through
 * idle(), which advances the main looper, so every delay the screens schedule is reached by
 * explicit waits. Sensor presence and readings are set up with Sensors.add and Sensors.send before
 * a check runs.
 */
package xyz.wellelix.ultimateghostdetector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The hub: Intro, sensor check, tool buttons, rate prompt, About, main settings, help pages. */
@RunWith(RobolectricTestRunner.class)
public class HubTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * The accelerometer covers three of the six marks on the check screen (x, y and z), so these
     * four types account for all six flags.
     */
    private final int[] allSensors = {Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GRAVITY, Sensor.TYPE_LINEAR_ACCELERATION};

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Returns null when nothing was started, which the assertNull checks rely on.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static Intent next(Class<?> expected) {
        Intent intent = started();
        // Compares class names, so starting the wrong screen fails here with both names shown.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type, next(type)).setup().get();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static boolean crossed(Activity activity, int id) {
        // The ex drawable marks a sensor that was missing or did not report.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.ex;
    }

    /** Runs a check of about 1 s (or 2 s for a retest) while the given sensors each report once. */
    private static void sample(Activity check, int button, int... types) {
        click(check, button);
        for (int type : types) {
            Sensors.send(type, 1f, 2f, 3f);
        }
        // The 2100 ms wait is longer than a 2 s retest, so both the first run and a retest have
        // finished before any assertion.
        idle(2100);
    }

    private Check_Sensors checkFromIntro() {
        // A fresh preference store leaves sensor_check unset, so Intro starts Check_Sensors on its
        // own, and open() takes that intent.
        Robolectric.buildActivity(Intro.class).setup();
        return open(Check_Sensors.class);
    }

    @Test
    public void introFlickersTitleWithLampSounds() {
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        idle(3500);
        assertEquals(View.VISIBLE, intro.findViewById(R.id.title_red).getVisibility());
        assertEquals(View.INVISIBLE, intro.findViewById(R.id.title).getVisibility());
        // The two pools are read by field name from Intro, so the test depends on the names sp and
        // sp_tink.
        assertTrue(shadowOf((SoundPool) ReflectionHelpers.getField(intro, "sp")).wasResourcePlayed(R.raw.electric_hum));
        assertTrue(shadowOf((SoundPool) ReflectionHelpers.getField(intro, "sp_tink")).wasResourcePlayed(R.raw.lamp_click));
    }

    @Test
    public void introQuickPauseAndResumeRunsOneFlickerChainFromTheResume() {
        ActivityController<Intro> intro = Robolectric.buildActivity(Intro.class).setup();
        idle(1000);
        // A pause and resume at 1 s must cancel the first chain; 2.5 s later there has been no hum
        // and the red title is still hidden.
        intro.pause().resume();
        idle(2500);
        assertFalse(shadowOf((SoundPool) ReflectionHelpers.getField(intro.get(), "sp")).wasResourcePlayed(R.raw.electric_hum));
        assertEquals(View.INVISIBLE, intro.get().findViewById(R.id.title_red).getVisibility());
        idle(1000);
        // 3.5 s after the resume the red title appears, the same timing as an uninterrupted start.
        assertEquals(View.VISIBLE, intro.get().findViewById(R.id.title_red).getVisibility());
    }

    @Test
    public void sensorCheckStoresFlagsOnContinue() {
        Sensors.add(allSensors);
        Check_Sensors check = checkFromIntro();
        sample(check, R.id.play_btn, allSensors);
        for (int id : new int[]{R.id.magnet_check, R.id.accelx_check, R.id.accely_check, R.id.accelz_check, R.id.grav_check, R.id.linear_check}) {
            assertFalse(crossed(check, id));
        }
        assertEquals(View.INVISIBLE, check.findViewById(R.id.sensors_message).getVisibility());
        click(check, R.id.info_btn);
        // The info button opens Info_Sensors without leaving the check.
        next(Info_Sensors.class);
        click(check, R.id.continue_btn);
        // Continue marks the check done and stores a true flag for every sensor that passed, then
        // finishes.
        assertFalse(prefs.getBoolean("sensor_check", true));
        for (String key : new String[]{"accel_x", "accel_y", "accel_z", "gravity_check", "linear_check", "magnet_check"}) {
            assertTrue(key, prefs.getBoolean(key, false));
        }
        assertTrue(check.isFinishing());
    }

    @Test
    public void missingSensorIsCrossedAndPartlyCompatibleMessageClearsOnRetest() {
        Sensors.add(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GRAVITY, Sensor.TYPE_LINEAR_ACCELERATION);
        Check_Sensors noMagnet = checkFromIntro();
        sample(noMagnet, R.id.play_btn, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GRAVITY, Sensor.TYPE_LINEAR_ACCELERATION);
        assertTrue(crossed(noMagnet, R.id.magnet_check));
        assertFalse(crossed(noMagnet, R.id.grav_check));
        TextView message = noMagnet.findViewById(R.id.sensors_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        // With a sensor missing, a message is shown, but it is not the partly compatible one.
        assertNotEquals(noMagnet.getString(R.string.devicesemicompatible2), message.getText().toString());

        // All four present, gravity silent in the first run: partly compatible; the retest hears it.
        Sensors.add(Sensor.TYPE_MAGNETIC_FIELD);
        // Built directly, without Intro, because this run only needs the check screen.
        Check_Sensors check = Robolectric.buildActivity(Check_Sensors.class).setup().get();
        sample(check, R.id.play_btn, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LINEAR_ACCELERATION);
        message = check.findViewById(R.id.sensors_message);
        assertTrue(crossed(check, R.id.grav_check));
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(check.getString(R.string.devicesemicompatible2), message.getText().toString());
        // The retest hears gravity as well, which clears its cross and hides the message.
        sample(check, R.id.check_btn, allSensors);
        assertFalse(crossed(check, R.id.grav_check));
        assertEquals(View.INVISIBLE, message.getVisibility());
        click(check, R.id.check_btn);
        // Pressing check again after everything has passed only shows the check_no toast.
        assertEquals(check.getString(R.string.check_no), ShadowToast.getTextOfLatestToast());
        click(check, R.id.continue_btn);
        assertTrue(prefs.getBoolean("gravity_check", false));
    }

    @Test
    public void toolButtonsOpenToolsWithSensorWarningsAndCountLaunches() {
        // No magnet_check flag is set, so the EMF tool warns that its sensor is missing, and
        // opening it switches spike off.
        prefs.edit().putBoolean("sensor_check", false).putBoolean("accel_x", true).putBoolean("accel_y", true)
                .putBoolean("accel_z", true).putBoolean("gravity_check", true).putBoolean("linear_check", true)
                .putBoolean("spike", true).apply();
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        assertNull(started());

        click(intro, R.id.emf_advanced);
        next(EMF.class);
        assertEquals(intro.getString(R.string.sensor_not_emf), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("spike", true));
        click(intro, R.id.motion_advanced);
        next(Motion.class);
        // Motion opens with no further toast, because every flag it uses is set.
        assertEquals(1, ShadowToast.shownToastCount());
        click(intro, R.id.emf_simple);
        next(EMF_Simple.class);
        click(intro, R.id.evp_advanced);
        next(EVP.class);
        click(intro, R.id.multi);
        next(Multi.class);
        assertEquals(3, ShadowToast.shownToastCount());
        click(intro, R.id.radar);
        next(Radar_Tutorial.class);
        // radar_tutorial defaults to true, so the first Radar press showed the tutorial; with it
        // cleared, Radar itself opens.
        prefs.edit().putBoolean("radar_tutorial", false).apply();
        click(intro, R.id.radar);
        next(Radar.class);
        // Seven tool launches (EMF, Motion, simple EMF, EVP, Multi, the radar tutorial and Radar)
        // each add one to rate_count.
        assertEquals(7, prefs.getInt("rate_count", 0));

        click(intro, R.id.more_btn);
        assertEquals(Intent.ACTION_VIEW, started().getAction());
        click(intro, R.id.about_btn);
        next(About.class);
        click(intro, R.id.options_btn);
        next(Main_Settings.class);
    }

    @Test
    public void sensorToolsGoToTheCheckWhileItIsPending() {
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        next(Check_Sensors.class);
        // While the check is pending, each of these sensor tools opens Check_Sensors instead and
        // shows no toast.
        for (int id : new int[]{R.id.emf_advanced, R.id.emf_simple, R.id.motion_advanced, R.id.multi}) {
            click(intro, id);
            next(Check_Sensors.class);
        }
        // These redirected presses still count, one for each of the four buttons.
        assertEquals(4, prefs.getInt("rate_count", 0));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void ratePromptOnFifthLaunchStoresLater() {
        prefs.edit().putBoolean("sensor_check", false).putInt("rate_count", 4).apply();
        ActivityController<Intro> intro = Robolectric.buildActivity(Intro.class).setup();
        click(intro.get(), R.id.evp_advanced);
        // The EVP launch raises rate_count from 4 to 5, and the prompt appears on the next resume.
        intro.pause().resume();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Later closes the dialog and sets show_never, so a future prompt also offers a never
        // button.
        dialog.findViewById(R.id.later_btn).performClick();
        assertTrue(prefs.getBoolean("show_never", false));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void ratePromptShowsAtFiveAndTenNotSixToNineAndRateStopsIt() {
        prefs.edit().putBoolean("sensor_check", false).apply();
        ActivityController<Intro> intro = Robolectric.buildActivity(Intro.class).setup();
        int[] counts = {6, 9, 5, 10};
        for (int i = 0; i < counts.length; i++) {
            prefs.edit().putInt("rate_count", counts[i]).apply();
            intro.pause().resume();
            // Expected dialog totals are max(0, i - 1): none at 6 or 9, one at 5 and two at 10.
            assertEquals("count " + counts[i], Math.max(0, i - 1), ShadowDialog.getShownDialogs().size());
        }
        Dialog rate = ShadowDialog.getLatestDialog();
        // show_never is still false, so this prompt has no never button.
        assertNull(rate.findViewById(R.id.never_btn));
        rate.findViewById(R.id.rate_btn).performClick();
        Intent store = started();
        assertEquals("market://details?id=xyz.wellelix.ultimateghostdetector", store.getDataString());
        // Rating opens the store page and clears show_rate_new, so no prompt appears at 15.
        assertFalse(prefs.getBoolean("show_rate_new", true));
        prefs.edit().putInt("rate_count", 15).apply();
        intro.pause().resume();
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        // With show_rate_new set again, 15 shows a prompt, and show_never adds the never button,
        // which clears show_rate_new once more.
        prefs.edit().putBoolean("show_rate_new", true).putBoolean("show_never", true).apply();
        intro.pause().resume();
        Dialog never = ShadowDialog.getLatestDialog();
        never.findViewById(R.id.never_btn).performClick();
        assertFalse(prefs.getBoolean("show_rate_new", true));
        assertFalse(never.isShowing());
    }

    @Test
    public void aboutMailsRateAndProblem() {
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        next(Check_Sensors.class);
        click(intro, R.id.about_btn);
        About about = open(About.class);
        click(about, R.id.contact_idea_btn);
        Intent mail = started();
        // Both mail buttons send ACTION_SENDTO and differ only in the subject they add.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:contact@mail.example", mail.getDataString());
        assertEquals("App :Ultimate Ghost Detector Pro-Bug/Idea", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        click(about, R.id.contact_dev_btn);
        mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("App :Ultimate Ghost Detector Pro", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        click(about, R.id.rate_btn);
        assertEquals("market://details?id=xyz.wellelix.ultimateghostdetector",
                started().getDataString());
        // Rating from About also opens the store page and shows rateus6, while the problem button
        // shows only rateus5.
        assertEquals(about.getString(R.string.rateus6), ShadowToast.getTextOfLatestToast());
        click(about, R.id.problem_btn);
        assertEquals(about.getString(R.string.rateus5), ShadowToast.getTextOfLatestToast());

        // No mail app installed: both mail buttons tell so instead of crashing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (int id : new int[]{R.id.contact_idea_btn, R.id.contact_dev_btn}) {
            click(about, id);
            assertEquals("No mail app found", ShadowToast.getTextOfLatestToast());
            assertNull(started());
        }
        // Four toasts in all: rateus6, rateus5 and two "No mail app found".
        assertEquals(4, ShadowToast.shownToastCount());
    }

    @Test
    public void mainSettingsStoreLampColoursAndRerunCheckOnce() {
        prefs.edit().putBoolean("sensor_check", false).apply();
        ActivityController<Intro> intro = Robolectric.buildActivity(Intro.class).setup();
        click(intro.get(), R.id.options_btn);
        intro.pause();
        Main_Settings settings = open(Main_Settings.class);
        click(settings, R.id.lamp_switch);
        assertFalse(prefs.getBoolean("lamp", true));
        int[] spinners = {R.id.spinner_emf, R.id.spinner_motion, R.id.spinner_multi};
        String[] keys = {"color_emf", "color_motion", "color_multi"};
        for (int i = 0; i < 3; i++) {
            ((Spinner) settings.findViewById(spinners[i])).setSelection(i);
            // The short idle lets the spinner's selection callback run, which stores index i under
            // the matching key.
            idle(10);
            assertEquals(keys[i], i, prefs.getInt(keys[i], -1));
        }
        click(settings, R.id.check_switch);
        next(Check_Sensors.class);
        // The check switch starts exactly one Check_Sensors and finishes the settings screen.
        assertNull(started());
        assertTrue(settings.isFinishing());

        idle(6000);
        intro.resume();
        idle(3500);
        assertEquals(View.VISIBLE, intro.get().findViewById(R.id.title_red).getVisibility());
        // With lamp off, the title still turns red after 3.5 s, but neither the hum nor the click
        // sound plays.
        assertFalse(shadowOf((SoundPool) ReflectionHelpers.getField(intro.get(), "sp")).wasResourcePlayed(R.raw.electric_hum));
        assertFalse(shadowOf((SoundPool) ReflectionHelpers.getField(intro.get(), "sp_tink")).wasResourcePlayed(R.raw.lamp_click));
    }

    @Test
    public void helpPagesListAllTheirQuestionsAndAnswers() {
        Object[][] pages = {
                {Info_Sensors.class, R.array.sensor_questions, R.array.sensor_answers},
                {Help_EMF.class, R.array.emf_questions, R.array.emf_answers},
                {Help_EMF_Simple.class, R.array.emf_simple_questions, R.array.emf_simple_answers},
                {Help_Motion.class, R.array.motion_questions, R.array.motion_answers},
                {Help_EVP.class, R.array.evp_questions, R.array.evp_answers},
                {Help_Multi.class, R.array.multi_questions, R.array.multi_answers},
                {Help_Radar.class, R.array.radar_questions, R.array.radar_answers}};
        // Each row pairs a help screen with its question and answer arrays, and row i of the list
        // must show question i above answer i.
        for (Object[] page : pages) {
            @SuppressWarnings("unchecked")
            Activity help = Robolectric.buildActivity((Class<? extends Activity>) page[0]).setup().get();
            String[] questions = help.getResources().getStringArray((Integer) page[1]);
            String[] answers = help.getResources().getStringArray((Integer) page[2]);
            ListView list = help.findViewById(R.id.help_list);
            ListAdapter adapter = list.getAdapter();
            assertEquals(questions.length, adapter.getCount());
            for (int i = 0; i < questions.length; i++) {
                // A null convertView makes the adapter inflate a new row for every position.
                View row = adapter.getView(i, null, list);
                assertEquals(questions[i], ((TextView) row.findViewById(R.id.question)).getText().toString());
                assertEquals(answers[i], ((TextView) row.findViewById(R.id.answer)).getText().toString());
            }
        }
    }
}
