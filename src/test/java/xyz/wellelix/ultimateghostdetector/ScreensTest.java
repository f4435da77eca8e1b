/*
 * Drives Communitcator, StatusBar, Promo_Terms and Dialog_Promo under Robolectric. The letter
 * board is watched only through view backgrounds: board renders each cell as '#' when it shows the
 * green light drawable, steps moves the clock until that picture changes, and pick counts steps
 * from the row in lit to choose a row, then a cell, with the same clear_board button. The recorder
 * tests reach the sound recorder and its MediaRecorder and MediaPlayer by reflection and check
 * shadow states, while two nested shadows make stopping a recording or switching the torch throw.
 * Each test builds its activity into coms before any helper uses it.
 */
package xyz.wellelix.ultimateghostdetector;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import xyz.wellelix.ultimateghostdetector.dialogs.Dialog_Promo;
import xyz.wellelix.ultimateghostdetector.utility.Sound_Recorder_Basic;
import xyz.wellelix.ultimateghostdetector.utility.StatusBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens nothing opens: Communitcator, StatusBar, Promo_Terms and Dialog_Promo. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Set by each test before click, output, isLit, board or steps, which all read from it.
     */
    private Communitcator coms;
    /**
     * Row that pick counts forward from; it starts at 0, the row lit when the scan starts, and
     * becomes the picked row after each pick.
     */
    private int lit;

    /**
     * Moves the main looper clock by ms, running every task due by then.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void click(int id) {
        coms.findViewById(id).performClick();
    }

    private String output() {
        return ((TextView) coms.findViewById(R.id.coms_output)).getText().toString();
    }

    private boolean isLit(int id) {
        // A cell counts as lit when its background was created from the green light drawable; any
        // other background counts as dark.
        return shadowOf(coms.findViewById(id).getBackground()).getCreatedFromResId() == R.drawable.rectangle_green_light;
    }

    private String board() {
        // Rows of coms_board are read top to bottom and cells left to right, so equal strings mean
        // the same cells are lit.
        StringBuilder lights = new StringBuilder();
        ViewGroup rows = coms.findViewById(R.id.coms_board);
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                lights.append(isLit(row.getChildAt(c).getId()) ? '#' : '.');
            }
        }
        return lights.toString();
    }

    /** Lets the scan take n steps, each seen as a change of the lit cells. */
    private void steps(int n) {
        for (int i = 0; i < n; i++) {
            String before = board();
            // Waits in 50 ms slices until the picture changes, giving up after 100 slices (5 s),
            // so a stopped scan makes steps return instead of hanging.
            for (int wait = 0; wait < 100 && board().equals(before); wait++) {
                idle(50);
            }
        }
    }

    /** Steps to the row, selects it, steps to the cell, selects it. */
    private void pick(int row, int cell) {
        // Six rows are scanned in a cycle: from lit 4 to row 0 takes (0 - 4 + 6) % 6 = 2 steps;
        // adding 6 keeps the left side of % from going negative.
        steps((row - lit + 6) % 6);
        click(R.id.clear_board);
        // The first step after a row is chosen lights cell 0, so cell c needs c + 1 steps.
        steps(cell + 1);
        click(R.id.clear_board);
        // The next pick counts from this row.
        lit = row;
    }

    @Test
    public void letterBoardScansRowsThenCellsAndSelectAppendsTheLetter() {
        coms = Robolectric.buildActivity(Communitcator.class).setup().get();
        click(R.id.start_board);
        idle(100);
        assertTrue(isLit(R.id.a) && isLit(R.id.f) && !isLit(R.id.g));
        // At 400 ms the scan has moved one row at the default pace, to the row starting with g.
        idle(300);
        assertTrue(isLit(R.id.g) && !isLit(R.id.a));
        steps(1);
        assertTrue(isLit(R.id.m) && !isLit(R.id.g));
        // Selecting the row starting with m switches the scan to its cells; two steps reach the
        // second cell, n.
        click(R.id.clear_board);
        steps(2);
        assertTrue(isLit(R.id.n) && !isLit(R.id.m));
        click(R.id.clear_board);
        // Output keeps the '>' prompt in front of chosen letters.
        assertEquals(">N", output());
    }

    @Test
    public void letterBoardCommandsWideRowRateAndStop() {
        // The stored rate is written before the activity is built, so the scan is set up with it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("coms_refresh_rate", 1000).commit();
        coms = Robolectric.buildActivity(Communitcator.class).setup().get();
        click(R.id.start_board);
        idle(100);
        // At 700 ms the first row is still lit; at the default 300 ms it would have moved on.
        idle(600);
        assertTrue("the stored refresh rate paces the scan", isLit(R.id.a));
        // Row 4, cell 3 is backspace; on the bare prompt it leaves '>'.
        pick(4, 3);
        assertEquals("backspace keeps the prompt", ">", output());
        // Row and cell pairs fed to pick in order; together they produce the output checked below.
        int[][] picks = {{4, 0}, {0, 4}, {3, 0}, {4, 2}, {5, 7}, {5, 2}, {4, 5}, {4, 3}, {4, 4}};
        for (int[] p : picks) {
            pick(p[0], p[1]);
        }
        assertEquals(">YES 72 NO YES ", output());

        // After stop, 5 s idles and selects change nothing: the text stays and no cell is lit.
        click(R.id.stop_board);
        idle(5000);
        click(R.id.clear_board);
        idle(5000);
        click(R.id.clear_board);
        assertEquals(">YES 72 NO YES ", output());
        assertFalse(board().contains("#"));
    }

    @Test
    public void letterBoardRestartedBeforeTheNextTickScansAtItsRate() {
        coms = Robolectric.buildActivity(Communitcator.class).setup().get();
        click(R.id.start_board);
        idle(100);
        // Stopping and restarting inside the first 300 ms leaves a single scan loop: at 500 ms it
        // has moved one row, where a second loop would have moved it further.
        click(R.id.stop_board);
        click(R.id.start_board);
        idle(400);
        assertTrue("one scan loop: one row step per 300 ms", isLit(R.id.g) && !isLit(R.id.m));
    }

    @Test
    public void recorderRecordsStopsAndPlays() {
        // Every media source reports 3000 ms with no preparation delay, so playback ends 3 s after
        // it starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        coms = Robolectric.buildActivity(Communitcator.class).setup().get();
        TextView timer = coms.findViewById(R.id.timer);
        // Before permissions are granted, record leaves the timer at Ready.
        click(R.id.record_btn);
        idle(1000);
        assertEquals("without the microphone permission nothing records", "Ready", timer.getText().toString());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Play with nothing recorded shows the norecord toast.
        click(R.id.play_btn);
        assertEquals(coms.getString(R.string.norecord), ShadowToast.getTextOfLatestToast());

        click(R.id.record_btn);
        idle(1000);
        assertEquals("Recording", timer.getText().toString());
        // The recorder comes from the activity's sound_recorder field and its mRecorder field by
        // reflection.
        MediaRecorder recorder = ReflectionHelpers.getField(ReflectionHelpers.getField(coms, "sound_recorder"), "mRecorder");
        assertEquals("filters is on by default", MediaRecorder.AudioSource.UNPROCESSED, shadowOf(recorder).getAudioSource());
        // One folder under Ultimate Ghost Detector/EVP is created for the recording.
        File[] days = new File(Environment.getExternalStorageDirectory(), "Ultimate Ghost Detector/EVP").listFiles();
        assertEquals(1, days.length);
        click(R.id.stop_btn);
        assertEquals("Recording stopped", ShadowToast.getTextOfLatestToast());
        assertEquals("Ready", timer.getText().toString());

        click(R.id.play_btn);
        idle(1000);
        assertEquals("Playing", timer.getText().toString());
        // The play button stays disabled while the 3000 ms clip plays and is enabled again once it
        // ends.
        assertFalse(coms.findViewById(R.id.play_btn).isEnabled());
        idle(3000);
        assertTrue("playback ended", coms.findViewById(R.id.play_btn).isEnabled());
    }

    private void grantRecording() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void recorderPlaysTheNewRecordingAfterAChosenFileAndFreesReplacedPlayers() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        grantRecording();
        coms = Robolectric.buildActivity(Communitcator.class).setup().get();
        Sound_Recorder_Basic recorder = ReflectionHelpers.getField(coms, "sound_recorder");
        // Choosing a file creates a player; choosing another releases the first, which ends in
        // state END.
        recorder.setCurrentFile("day/EVP_010101.3gp");
        MediaPlayer first = ReflectionHelpers.getField(recorder, "mPlayer");
        recorder.setCurrentFile("day/EVP_020202.3gp");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        click(R.id.record_btn);
        idle(1000);
        // Output path of the recording just made, to compare with the player's source.
        String recording = shadowOf((MediaRecorder) ReflectionHelpers.getField(recorder, "mRecorder")).getOutputPath();
        click(R.id.stop_btn);
        click(R.id.play_btn);
        MediaPlayer player = ReflectionHelpers.getField(recorder, "mPlayer");
        // Play after a new recording uses that recording, not the file chosen earlier.
        assertEquals("the new recording plays", DataSource.toDataSource(recording), shadowOf(player).getDataSource());
    }

    /** MediaRecorder.stop() right after start(), before any audio came: it throws. */
    @Implements(MediaRecorder.class)
    public static class StopTooSoon extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            throw new RuntimeException("stop failed");
        }
    }

    @Test
    @Config(shadows = StopTooSoon.class)
    public void recorderStoppedRightAfterStartIsReleasedAndReady() {
        grantRecording();
        coms = Robolectric.buildActivity(Communitcator.class).setup().get();
        click(R.id.record_btn);
        idle(100);
        MediaRecorder recorder = ReflectionHelpers.getField(ReflectionHelpers.getField(coms, "sound_recorder"), "mRecorder");
        click(R.id.stop_btn);
        // Although stop throws, the recorder ends released and the timer returns to Ready.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertEquals("Ready", ((TextView) coms.findViewById(R.id.timer)).getText().toString());
    }

    /** A device whose first camera has no flash unit: setTorchMode throws. */
    @Implements(CameraManager.class)
    public static class NoFlash extends ShadowCameraManager {
        /**
         * Every torch switch on any camera id throws, as on a device without a flash unit.
         */
        @Implementation
        @Override
        protected void setTorchMode(String cameraId, boolean enabled) {
            throw new IllegalArgumentException("no flash unit");
        }
    }

    @Test
    @Config(shadows = NoFlash.class)
    public void torchWithoutAFlashUnitCrashesNeitherTheTapNorLeaving() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Activity.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        ActivityController<Communitcator> screen = Robolectric.buildActivity(Communitcator.class).setup();
        coms = screen.get();
        click(R.id.menu_btn3);
        // No assertions: the test passes when the tap and the teardown both complete without an
        // exception escaping.
        screen.pause().stop().destroy();
    }

    @Test
    public void menuOpensSettingsHelpTorchAndCamera() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Activity.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // A resolvable camera app so menu_btn4 has something to start.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        coms = Robolectric.buildActivity(Communitcator.class).setup().get();

        click(R.id.menu_btn);
        assertEquals(View.VISIBLE, coms.findViewById(R.id.menu).getVisibility());
        click(R.id.menu_btn2);
        // Choosing a menu entry hides the menu again.
        assertEquals(View.GONE, coms.findViewById(R.id.menu).getVisibility());
        assertEquals(Multi_Settings.class.getName(), shadowOf(coms).getNextStartedActivity().getComponent().getClassName());
        click(R.id.menu_btn3);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        // A second tap switches the torch off.
        click(R.id.menu_btn3);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        click(R.id.menu_btn4);
        assertEquals("camera.app.Main", shadowOf(coms).getNextStartedActivity().getComponent().getClassName());
        click(R.id.menu_btn5);
        assertEquals(Help_Multi.class.getName(), shadowOf(coms).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void statusBarTermsAndPromoDialog() {
        // StatusBar's content root shows the app name as its first child.
        Activity status = Robolectric.buildActivity(StatusBar.class).setup().get();
        ViewGroup content = status.findViewById(android.R.id.content);
        assertEquals(status.getString(R.string.app_name), ((TextView) content.getChildAt(0)).getText().toString());
        Activity terms = Robolectric.buildActivity(Promo_Terms.class).setup().get();
        content = terms.findViewById(android.R.id.content);
        // Promo_Terms nests its text two groups deep; the first text view is the title.
        ViewGroup text = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals("Promotion terms", ((TextView) text.getChildAt(0)).getText().toString());

        // Dialog_Promo fills a plain dialog owned by the terms activity.
        Dialog dialog = new Dialog(terms);
        new Dialog_Promo().showDialog(terms, dialog);
        // Without the terms box ticked, the promo button only shows a toast: nothing starts and
        // the dialog stays open.
        dialog.findViewById(R.id.promo_btn).performClick();
        assertEquals(terms.getString(R.string.emf_promo_6), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(terms).getNextStartedActivity());
        assertTrue(dialog.isShowing());

        // The terms link opens Promo_Terms.
        dialog.findViewById(R.id.terms).performClick();
        assertEquals(Promo_Terms.class.getName(), shadowOf(terms).getNextStartedActivity().getComponent().getClassName());

        ((CheckBox) dialog.findViewById(R.id.terms_check)).performClick();
        // With the box ticked, the button starts one mailto send intent and closes the dialog;
        // since getNextStartedActivity consumes the intent, the second call returning null shows
        // only one start.
        dialog.findViewById(R.id.promo_btn).performClick();
        Intent mail = shadowOf(terms).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertNull(shadowOf(terms).getNextStartedActivity());
        assertFalse(dialog.isShowing());
        // The default true makes this pass only if false was written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("show_promo", true));
    }
}
