/*
 * Robolectric tests drive the EVP activity through recording, playback, its file-manager dialog,
 * the sound dialog and EVP_Settings, then check MediaRecorder and MediaPlayer shadow states, view
 * texts, toasts and stored preferences. Two shadows registered in @Config replace SoundPool and
 * MediaRecorder: one counts plays made before release, and the other can be told to throw from
 * prepare or stop. setUp clears their static state and installs a MediaPlayer info provider and
 * create listener, so `player` always holds the shadow of the newest player EVP made. Helpers
 * click views and then drain the main looper, read EVP's recorder by reflection, and create empty
 * recordings under day folders for the file manager to list.
 */
package xyz.wellelix.ultimateghostdetector;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** EVP: record, play with the file manager, the sound dialog and EVP_Settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EvpTest.LivePool.class, EvpTest.FlakyRecorder.class})
public class EvpTest {

    /** A SoundPool as on a phone: once released it plays nothing. Counts the sounds heard. */
    @Implements(SoundPool.class)
    public static class LivePool extends ShadowSoundPool {
        /**
         * Static, so it is shared by every pool EVP creates, including one rebuilt after a pause;
         * setUp resets it to zero before each test.
         */
        static int heard;
        /**
         * Per instance and never cleared, so a released pool stays silent; a new pool starts live.
         */
        private boolean released;

        /**
         * Only sets the flag; the pool still accepts plays afterwards, but they are no longer
         * counted.
         */
        @Implementation
        protected void release() {
            released = true;
        }

        @Override
        @Implementation
        protected int _play(int id, float left, float right, int priority, int loop, float rate, int piid) {
            // The parent shadow is still called either way, so play ids and its own records behave
            // as usual; only the count depends on the pool being live.
            if (!released) heard++;
            return super._play(id, left, right, priority, loop, rate, piid);
        }
    }

    /** A MediaRecorder that fails as a phone's does: prepare on a folder it cannot write, stop right after start. */
    @Implements(MediaRecorder.class)
    public static class FlakyRecorder extends ShadowMediaRecorder {
        /**
         * Read by whichever recorder EVP creates next. A test sets a flag before the click that
         * should fail, and setUp clears both.
         */
        static boolean failPrepare, failStop;
        /**
         * Points at the recorder that most recently entered prepare, so a test can inspect a
         * recorder EVP has already dropped or released.
         */
        static FlakyRecorder last;

        @Override
        @Implementation
        protected void prepare() {
            // Assigned before the failure check, so a prepare that throws still leaves its
            // recorder reachable.
            last = this;
            // MediaRecorder.prepare declares IOException, but this override does not; sneak lets
            // EVP's code receive the same checked exception a phone would raise.
            if (failPrepare) EvpTest.<RuntimeException>sneak(new IOException("read-only"));
            super.prepare();
        }

        @Override
        @Implementation
        protected void stop() {
            // Throws before calling super, so the shadow still reports STATE_RECORDING unless EVP
            // releases the recorder itself.
            if (failStop) throw new RuntimeException("stop failed");
            super.stop();
        }
    }

    // The cast to T is erased at run time, so the Throwable is rethrown unchanged and unwrapped;
    // the type argument at the call site only satisfies the compiler.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneak(Throwable t) throws T {
        throw (T) t;
    }

    // The same default preference store EVP, Intro and EVP_Settings read, so keys written here
    // change what those activities do.
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    // Recordings go into one subfolder per day under this folder, named like "01-Jan-2024".
    private final File evpDir = new File(Environment.getExternalStorageDirectory(), "Ultimate Ghost Detector/EVP");
    // Replaced each time a MediaPlayer is created; tests that need an earlier player copy it to a
    // local first.
    private ShadowMediaPlayer player;

    @Before
    public void setUp() {
        LivePool.heard = 0;
        FlakyRecorder.failPrepare = FlakyRecorder.failStop = false;
        // Every data source reports 5000 ms with no preparation delay, which is why a picked file
        // shows "/00:00:05" whatever its content.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Fires for each new player, so after a new pick or recording `player` is the replacement,
        // not the one that was ended.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
    }

    // EVP can record and reach external storage only once both permissions are granted.
    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock and runs everything that falls due, such as the
        // timer's delayed ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void click(Activity root, int id) {
        root.findViewById(id).performClick();
        // idle(0) runs tasks the click posted without letting any time pass.
        idle(0);
    }

    private static String text(Activity root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int image(EVP evp, int id) {
        // Returns the drawable resource id, letting a test tell play_red, pause_red and stop_red
        // apart.
        return shadowOf(((ImageView) evp.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static ShadowMediaRecorder recorder(EVP evp) {
        // Reaches through EVP's sound_recorder field to its mRecorder field, so this breaks if
        // either field is renamed.
        Object soundRecorder = ReflectionHelpers.getField(evp, "sound_recorder");
        return shadowOf((MediaRecorder) ReflectionHelpers.getField(soundRecorder, "mRecorder"));
    }

    private static ListView files() {
        // The list inside the most recently shown dialog; the file-manager dialog must be the
        // latest one when this is called.
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.file_list);
    }

    private static void tap(int position) {
        shadowOf(files()).performItemClick(position);
        idle(0);
    }

    // Creates an empty file; playback never reads it because durations come from the info provider
    // set up earlier.
    private File recording(String day, String name) throws Exception {
        File f = new File(evpDir, day + "/" + name);
        f.getParentFile().mkdirs();
        // Fails if the file already exists, so each test starts with its own recordings.
        assertTrue(f.createNewFile());
        return f;
    }

    @Test
    public void recordsToDayFolderWithRunningTimer() {
        // With the sensor check marked done, Intro starts nothing by itself, so the next started
        // activity is the EVP launched by the button.
        prefs.edit().putBoolean("sensor_check", false).commit();
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        intro.findViewById(R.id.evp_advanced).performClick();
        Intent intent = shadowOf(intro).getNextStartedActivity();
        EVP evp = Robolectric.buildActivity(EVP.class, intent).setup().get();

        click(evp, R.id.record_btn);
        // Without the permission, the first click only requests it with EVP.PERMISSION_RECORD, and
        // recording begins from the result callback.
        assertEquals(EVP.PERMISSION_RECORD, shadowOf(evp).getLastRequestedPermission().requestCode);
        grant();
        // The file name has a resolution of one second, so the start is bracketed by the clock
        // before and after the callback.
        long before = System.currentTimeMillis() / 1000;
        evp.onRequestPermissionsResult(EVP.PERMISSION_RECORD, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        long after = System.currentTimeMillis() / 1000;

        ShadowMediaRecorder rec = recorder(evp);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
        File file = new File(rec.getOutputPath());
        boolean named = false; // <day>/EVP_hhmmss.3gp at a second of the wall clock while it started
        // If before is 100 and after is 101, both candidate names are tried and either one counts
        // as a match.
        for (long s = before; s <= after; s++) {
            Date t = new Date(s * 1000);
            named |= new File(evpDir, new SimpleDateFormat("dd-MMM-yyyy").format(t) + "/EVP_"
                    + new SimpleDateFormat("HHmmss").format(t) + ".3gp").equals(file);
        }
        assertTrue(file.getPath(), named);
        assertTrue(file.getParentFile().isDirectory());
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, rec.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, rec.getAudioEncoder());
        assertEquals(MediaRecorder.AudioSource.UNPROCESSED, rec.getAudioSource()); // filters defaults to on
        assertTrue(((AnimationDrawable) evp.findViewById(R.id.record_btn).getBackground()).isRunning());
        idle(3500); // shown about once a second
        // 3500 ms shows only whole seconds, so the timer reads three.
        assertEquals("00:00:03", text(evp, R.id.timer));

        // A second press on the same button stops recording and releases the recorder.
        click(evp, R.id.record_btn);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());
        assertEquals("Recording stopped", ShadowToast.getTextOfLatestToast());
        assertEquals("Name: " + file.getName(), text(evp, R.id.path));
        assertEquals("/00:00:03", text(evp, R.id.duration));
    }

    @Test
    public void playOpensFileManagerThenPlaysAndStops() throws Exception {
        grant();
        recording("01-Jan-2024", "EVP_120000.3gp");
        EVP evp = Robolectric.buildActivity(EVP.class).setup().get();

        click(evp, R.id.play_btn);
        // The first level of the manager lists day folders; tapping one lists its files, and
        // tapping a file loads it and dismisses the dialog.
        assertEquals("01-Jan-2024", files().getAdapter().getItem(0));
        tap(0);
        assertEquals("EVP_120000.3gp", files().getAdapter().getItem(0));
        tap(0);
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());
        assertEquals("Name: EVP_120000.3gp", text(evp, R.id.path));
        assertEquals("/00:00:05", text(evp, R.id.duration));

        // Pressing play with a file loaded starts it at once and disables the play button until
        // stop or pause.
        click(evp, R.id.play_btn);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(DataSource.toDataSource(new File(evpDir, "01-Jan-2024/EVP_120000.3gp").getAbsolutePath()), player.getDataSource());
        assertEquals(R.drawable.play_red, image(evp, R.id.player_status));
        assertFalse(evp.findViewById(R.id.play_btn).isEnabled());
        idle(2500);
        // 2.5 s of playback shows as two whole seconds.
        assertEquals("00:00:02", text(evp, R.id.timer));

        click(evp, R.id.stop_btn);
        // END means the player was released, and the stop_red icon and the re-enabled play button
        // follow from that.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertEquals(R.drawable.stop_red, image(evp, R.id.player_status));
        assertTrue(evp.findViewById(R.id.play_btn).isEnabled());
    }

    @Test
    public void soundDialogAndSettingsStoreWhatEvpApplies() {
        grant();
        ActivityController<EVP> controller = Robolectric.buildActivity(EVP.class).setup();
        EVP evp = controller.get();
        click(evp, R.id.sound_btn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Both switches start on; turning filters off makes the next recording use MIC instead of
        // UNPROCESSED, and turning click off silences the button sound.
        dialog.findViewById(R.id.filters_switch).performClick();
        dialog.findViewById(R.id.click_switch).performClick();
        assertEquals(evp.getString(R.string.settingevpsound5), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("filters", true));
        assertFalse(prefs.getBoolean("click", true));
        dialog.dismiss();
        idle(0);
        click(evp, R.id.record_btn);
        assertEquals(MediaRecorder.AudioSource.MIC, recorder(evp).getAudioSource());
        click(evp, R.id.stop_btn);
        // With click off, no pool play is made for the record or stop presses.
        assertEquals(0, LivePool.heard);

        click(evp, R.id.menu_btn);
        click(evp, R.id.menu_btn2);
        Intent intent = shadowOf(evp).getNextStartedActivity();
        // EVP is paused and stopped before EVP_Settings opens, as real navigation would do, so
        // resuming it later reloads what the settings stored.
        controller.pause().stop();
        EVP_Settings settings = Robolectric.buildActivity(EVP_Settings.class, intent).setup().get();
        click(settings, R.id.filters_switch);
        click(settings, R.id.click_switch);
        click(settings, R.id.screen_switch);
        ((Spinner) settings.findViewById(R.id.spinner_back)).setSelection(3);
        idle(0);
        assertTrue(prefs.getBoolean("filters", false));
        assertTrue(prefs.getBoolean("click", false));
        assertFalse(prefs.getBoolean("screen_evp", true));
        assertEquals(3, prefs.getInt("background_evp", 1));

        controller.restart().resume();
        click(evp, R.id.record_btn);
        assertEquals(MediaRecorder.AudioSource.UNPROCESSED, recorder(evp).getAudioSource());
        assertEquals(1, LivePool.heard); // btn_down, on a pool made again after the pause
        assertEquals(R.drawable.back4, shadowOf(evp.findViewById(R.id.evp_layout).getBackground()).getCreatedFromResId());
        // screen_evp false leaves FLAG_KEEP_SCREEN_ON cleared on EVP's window.
        assertEquals(0, evp.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void pauseHoldsThePositionAndPlayResumes() throws Exception {
        grant();
        recording("01-Jan-2024", "EVP_120000.3gp");
        EVP evp = Robolectric.buildActivity(EVP.class).setup().get();
        // file_btn opens the same manager that play_btn opens when no file is loaded.
        click(evp, R.id.file_btn);
        tap(0);
        tap(0);
        click(evp, R.id.play_btn);
        idle(2500);

        // Pausing keeps the player in PAUSED, swaps which of play and pause is enabled, and
        // freezes the timer.
        click(evp, R.id.pause_btn);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertEquals(R.drawable.pause_red, image(evp, R.id.player_status));
        assertTrue(evp.findViewById(R.id.play_btn).isEnabled());
        assertFalse(evp.findViewById(R.id.pause_btn).isEnabled());
        idle(1000);
        assertEquals("00:00:02", text(evp, R.id.timer));

        click(evp, R.id.play_btn);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // Playback resumes at 2000 ms, the whole second the timer showed, rather than at 2500.
        assertEquals(2000, player.getCurrentPositionRaw());
        assertEquals(R.drawable.play_red, image(evp, R.id.player_status));
        idle(1500);
        // Two seconds at resume plus 1.5 s of play makes 3.5 s, shown as three.
        assertEquals("00:00:03", text(evp, R.id.timer));
    }

    // Searches by the text of each item; a missing name fails with that name in the message.
    private static int position(String name) {
        ListView list = files();
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i))) return i;
        }
        throw new AssertionError(name + " not listed");
    }

    private static void longPress(String name) {
        // The ListView has no child views until items are populated, and getChildAt needs them to
        // exist.
        shadowOf(files()).populateItems();
        files().getChildAt(position(name)).performLongClick();
        idle(0);
    }

    @Test
    public void longPressInFileManagerDeletesFilesAndFolders() throws Exception {
        grant();
        File first = recording("01-Jan-2024", "EVP_120000.3gp");
        recording("01-Jan-2024", "EVP_120005.3gp");
        File other = recording("02-Jan-2024", "EVP_080000.3gp");
        EVP evp = Robolectric.buildActivity(EVP.class).setup().get();
        click(evp, R.id.file_btn);
        tap(position("01-Jan-2024"));

        // Long-pressing a file deletes it at once and refreshes the list, leaving only the other
        // recording in that day.
        longPress("EVP_120000.3gp");
        assertFalse(first.exists());
        assertEquals("File deleted!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, files().getCount());
        assertEquals("EVP_120005.3gp", files().getItemAtPosition(0));

        ShadowDialog.getLatestDialog().findViewById(R.id.manager_back).performClick();
        // Back returns to the day list, and long-pressing a folder removes it together with its
        // recording.
        longPress("02-Jan-2024");
        assertFalse(other.getParentFile().exists());
        assertEquals("Folder deleted!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, files().getCount());

        ShadowDialog.getLatestDialog().findViewById(R.id.manager_close).performClick();
        idle(0);
        // Closing the manager after these deletions stores "invalid" as the path and shows the
        // no-file text.
        assertEquals("invalid", prefs.getString("path", null));
        assertEquals(evp.getString(R.string.nofile), text(evp, R.id.path));
    }

    @Test
    public void failedStartOrStopFreesTheMicAndShowsNoFile() {
        grant();
        EVP evp = Robolectric.buildActivity(EVP.class).setup().get();
        FlakyRecorder.failPrepare = true;
        // prepare throws, and EVP reports the failure, releases that recorder, stops the button
        // animation and shows no file.
        click(evp, R.id.record_btn);
        FlakyRecorder failed = FlakyRecorder.last;
        assertEquals("Recording failed", ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, failed.getState());
        assertFalse(evp.findViewById(R.id.record_btn).getBackground() instanceof AnimationDrawable);
        assertEquals(evp.getString(R.string.nofile), text(evp, R.id.path));

        FlakyRecorder.failPrepare = false;
        FlakyRecorder.failStop = true;
        click(evp, R.id.record_btn); // a fresh start, not a stop
        FlakyRecorder stopped = FlakyRecorder.last;
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, stopped.getState());
        // stop throws here, but EVP still releases the recorder and shows no file.
        click(evp, R.id.record_btn);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, stopped.getState());
        assertEquals(evp.getString(R.string.nofile), text(evp, R.id.path));
        FlakyRecorder.failStop = false;
        // After a failed stop, the next press starts a new recording rather than trying to stop
        // again.
        click(evp, R.id.record_btn);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, FlakyRecorder.last.getState());
    }

    // Assumes a single day folder holding a single recording, so position 0 at each level is that
    // file.
    private static void pick(EVP evp) {
        click(evp, R.id.file_btn);
        tap(0);
        tap(0);
    }

    @Test
    public void aNewPickOrRecordingReplacesTheLoadedPlayer() throws Exception {
        grant();
        recording("01-Jan-2024", "EVP_120000.3gp");
        EVP evp = Robolectric.buildActivity(EVP.class).setup().get();
        pick(evp);
        ShadowMediaPlayer first = player;
        pick(evp);
        // A second pick of the same file ends the player made by the first.
        assertEquals(ShadowMediaPlayer.State.END, first.getState());

        click(evp, R.id.record_btn);
        String recorded = recorder(evp).getOutputPath();
        click(evp, R.id.record_btn);
        click(evp, R.id.play_btn);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // After a recording stops, play plays the file that was just written.
        assertEquals(DataSource.toDataSource(recorded), player.getDataSource());

        idle(2500);
        click(evp, R.id.pause_btn);
        ShadowMediaPlayer paused = player;
        // Opening and closing the manager without choosing anything leaves the paused player
        // loaded.
        click(evp, R.id.file_btn);
        ShadowDialog.getLatestDialog().findViewById(R.id.manager_close).performClick();
        idle(0);
        click(evp, R.id.record_btn); // ends the paused playback, then counts from zero
        assertEquals(ShadowMediaPlayer.State.END, paused.getState());
        idle(1500);
        // The timer restarts for the recording, so 1.5 s reads one whole second instead of
        // continuing from the paused position.
        assertEquals("00:00:01", text(evp, R.id.timer));
    }
}
