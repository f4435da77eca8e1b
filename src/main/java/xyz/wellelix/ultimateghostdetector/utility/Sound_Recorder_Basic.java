/*
 * Records audio clips into a folder per day on external storage and plays back either the latest
 * recording or a chosen file, updating a record button, a play button, a status icon and a text
 * label. onRecord toggles between startRecording and stopRecording, onPlay toggles between
 * startPlaying and stopPlaying, and onPlayerPause pauses or resumes playback. Both modes share one
 * Handler whose 50 ms ticks, gated by the handle flag and the mode flags, refresh the label. While
 * recording, the tick calls performClick on the record button once the minute count passes one.
 * releaseAll frees the recorder and the player.
 */
package xyz.wellelix.ultimateghostdetector.utility;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import xyz.wellelix.ultimateghostdetector.R;

public class Sound_Recorder_Basic {
    private ImageView rec_btn;
    private ImageView play_btn;
    private ImageView player_status;
    private AnimationDrawable anim;
    /**
     * Static, so every instance shares the current day folder and file path; startRecording and
     * setCurrentFile both overwrite mFilePath.
     */
    private static String mDayFolder, mFilePath;
    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;
    private Context context;
    private boolean mStartRecording = false;
    private boolean mStartPlaying = false;
    private boolean mPaused = false;
    private TextView timer_text;
    private String time;
    private String date;
    /**
     * Timer ticks run every 50 ms and only act when counter is 19, so the label updates once per
     * 20 ticks, about once a second. Presetting 19 makes the first tick act at once.
     */
    private int counter = 19;
    private boolean hasFile = false;
    private boolean source = true;
    private Handler handler = new Handler();
    /**
     * Starts at -1 so the first acting tick raises it to 0.
     */
    private int seconds = -1;
    private int minutes = 0;
    private int hours = 0;
    private int paused_length = 0;
    /**
     * Gates the timer runnables: once false, the next tick neither updates nor reposts, so the
     * loop ends.
     */
    private boolean handle = false;
    DecimalFormat Format = new DecimalFormat("00");

    /**
     * The array needs at least five entries; only indices 0, 1 and 4 are used.
     */
    public Sound_Recorder_Basic(Context context, ImageView[] imageViews, TextView textView) {
        this.context = context;
        rec_btn = imageViews[0];
        play_btn = imageViews[1];
        player_status = imageViews[4];
        timer_text = textView;
    }

    /**
     * The folder name comes from the current date in day-month-year form, with the month as a
     * default-locale abbreviation. mkdirs leaves an existing folder as it is, and its result is
     * not checked.
     */
    public void setFilePath() {

        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");

        date = df.format(c.getTime());
        mDayFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Ultimate Ghost Detector/EVP/" + date;

        new File(Environment.getExternalStorageDirectory() + "/Ultimate Ghost Detector/EVP/" + date).mkdirs();

    }

    /**
     * true selects UNPROCESSED on API 24 and up, or VOICE_RECOGNITION below that; false selects
     * the plain MIC. The choice applies from the next startRecording.
     */
    public void setSource(boolean source) {

        this.source = source;
    }

    public void setNoFile() {
        timer_text.setText(context.getString(R.string.evp_ready));
        hasFile = false;
    }
    /**
     * filePath is relative to the EVP folder, so it includes the day folder. The prepared player
     * is kept for startPlaying. If loading fails, hasFile stays true, so onPlay will try once more
     * from mFilePath with a new player.
     */
    public void setCurrentFile(String filePath) {
        mFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Ultimate Ghost Detector/EVP/" + filePath;
        timer_text.setText(context.getString(R.string.evp_ready));
        hasFile = true;

        // The player of an earlier file is freed before a new one takes its place.
        if (mPlayer != null)
            mPlayer.release();
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(mFilePath);
            mPlayer.setVolume(1, 1);
            mPlayer.prepare();
            mPlayer.getDuration();


        } catch (IOException e) {
            handle = false;
            // A player that failed to load is dropped, so startPlaying builds a new one.
            mPlayer.release();
            mPlayer = null;
        }

    }

    /**
     * Flips the state first. If startRecording could not start, it resets mStartRecording, and the
     * method returns false before any animation is set. The stop branch runs only after a
     * successful start, so anim has been set by then.
     */
    public boolean onRecord() {

        mStartRecording = !mStartRecording;

        if (mStartRecording) {
            handle = false;
            startRecording();
            if (!mStartRecording)
                return false;
            rec_btn.setBackgroundResource(R.drawable.rec_btn_anim);

            anim = (AnimationDrawable) rec_btn.getBackground();

            anim.start();

        } else {
            stopRecording();

            Toast.makeText(context, "Recording stopped", Toast.LENGTH_LONG).show();


            rec_btn.setBackgroundResource(R.drawable.rec_off_xml);

            if (anim.isRunning())
                anim.stop();
        }

        return mStartRecording;
    }

    /**
     * Pausing rounds the position down to whole seconds. For example, 83456 ms becomes 83000,
     * which gives hours 0, minutes 1 and seconds 23. Resuming seeks to that rounded value, so up
     * to a second is replayed. When resuming during playback, startTimer clears mPaused, so the
     * result is false.
     */
    public boolean onPlayerPause() {
        if (!mPaused) {
            mPaused = true;
            handle = false;

            try {
                if (mPlayer != null) {
                    mPlayer.pause();
                    paused_length = mPlayer.getCurrentPosition();

                    // Integer division drops the milliseconds before the multiplication restores
                    // the scale.
                    paused_length = paused_length / 1000;
                    paused_length = paused_length * 1000;

                    hours = (int) TimeUnit.MILLISECONDS.toHours(paused_length);
                    minutes = (int) (TimeUnit.MILLISECONDS.toMinutes(paused_length) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(paused_length)));
                    seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(paused_length) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(paused_length)));

                    player_status.setImageResource(R.drawable.pause_red);

                    player_status.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                // ignored
            }

        } else {
            try {
                if (mPlayer != null) {
                    handle = true;
                    startTimer();
                    mPlayer.seekTo(paused_length);
                    mPlayer.start();

                    player_status.setImageResource(R.drawable.play_red);
                    player_status.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                // ignored
            }

        }

        return mPaused;
    }

    /**
     * Each call builds a runnable that reposts itself. removeCallbacksAndMessages drops any
     * earlier one, so only one loop ticks at a time.
     */
    private void startTimer() {
        handle = true;

        if (mStartRecording) {

            counter = 19;
            // A resume keeps the counted time; a fresh start resets it so that the first tick
            // shows 0 seconds.
            if (ismPaused())
                mPaused = false;
            else {
                seconds = -1;
                minutes = 0;
                hours = 0;
            }
            Runnable timerTask = new Runnable() {
                @Override
                public void run() {
                    if (handle) {
                        if (mStartRecording) {
                            if (counter == 19) {
                                counter = 0;

                                seconds++;
                                // Rollover: 59 seconds plus one tick gives 0 seconds and one more
                                // minute. Minutes roll into hours the same way.
                                if (seconds == 60) {
                                    seconds = 0;
                                    minutes++;
                                }
                                if (minutes == 60) {
                                    minutes = 0;
                                    hours++;
                                }

                                timer_text.setText("Recording");

                                // stop the recording automatically after the time limit
                                if (minutes > 1)
                                    rec_btn.performClick();
                            } else
                                counter++;

                            // The repost happens only while recording, so clearing mStartRecording
                            // or handle ends the loop.
                            handler.postDelayed(this, 50);
                        }
                    }
                }

            };

            handler.removeCallbacksAndMessages(null);
            handler.post(timerTask);

        } else if (mStartPlaying) {
            // Playback keeps no elapsed time; the label only shows a fixed word.
            counter = 19;
            if (ismPaused())
                mPaused = false;

            Runnable timerTask = new Runnable() {
                @Override
                public void run() {
                    if (handle) {
                        if (mStartPlaying) {
                            if (counter == 19) {
                                counter = 0;

                                time = "Playing";


                                timer_text.setText(time);


                            } else
                                counter++;

                            handler.postDelayed(this, 50);
                        }
                    }
                }

            };

            handler.removeCallbacksAndMessages(null);
            handler.post(timerTask);

        }

    }

    /**
     * With no file, nothing changes and the current playing state is returned.
     */
    public boolean onPlay() {

        if(hasFile) {
            mStartPlaying = !mStartPlaying;
            if (mStartPlaying) {
                mPaused = false;
                startPlaying();
                setButtons();

            } else {

                stopPlaying();

                setButtons();
            }
            return mStartPlaying;
        }
        return mStartPlaying;
    }

    private void startPlaying() {

        // Reuses the player prepared by setCurrentFile. If there is none, a new one is built from
        // mFilePath, which setCurrentFile or startRecording set last.
        if (mPlayer != null) {
            try {

                mPlayer.start();
                startTimer();
                player_status.setImageResource(R.drawable.play_red);
                player_status.setVisibility(View.VISIBLE);

            } catch (Exception e) {
                mStartPlaying = false;
                setButtons();
                Toast.makeText(context, "Playback failed", Toast.LENGTH_LONG).show();
                player_status.setImageResource(R.drawable.stop_red);
                player_status.setVisibility(View.VISIBLE);
                handle = false;
            }
        } else {
            mPlayer = new MediaPlayer();

            try {
                mPlayer.setDataSource(mFilePath);
                mPlayer.setVolume(1, 1);
                mPlayer.prepare();
                mPlayer.start();
                startTimer();
                player_status.setImageResource(R.drawable.play_red);
                player_status.setVisibility(View.VISIBLE);

            } catch (IOException e) {
                mStartPlaying = false;
                setButtons();
                Toast.makeText(context, "Playback failed", Toast.LENGTH_LONG).show();
                player_status.setImageResource(R.drawable.stop_red);
                player_status.setVisibility(View.VISIBLE);
                handle = false;
                mPlayer.release();
                mPlayer = null;
                return;
            }
        }

        // When the clip ends, onPlay runs with mStartPlaying true, so it toggles to stopped,
        // releases the player through stopPlaying and resets the buttons.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                try {
                    onPlay();
                    handle = false;
                    player_status.setImageResource(R.drawable.stop_red);
                    player_status.setVisibility(View.VISIBLE);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * If no player exists, release throws, and the catch branch resets the flag and shows the
     * failure toast instead.
     */
    private void stopPlaying() {
        try {
            mPlayer.release();
            mPlayer = null;
            handle = false;
            player_status.setImageResource(R.drawable.stop_red);
            player_status.setVisibility(View.VISIBLE);
            mPaused = false;
            mStartPlaying = false;
        } catch (Exception e) {
            mStartPlaying = false;
            setButtons();
            Toast.makeText(context, "Playback failed", Toast.LENGTH_LONG).show();
            handle = false;
        }
    }

    /**
     * MediaRecorder requires the source to be set before setOutputFormat, which is why this runs
     * first.
     */
    private void setAudioSource() {
        if (source) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mRecorder.setAudioSource(MediaRecorder.AudioSource.UNPROCESSED);
            } else
                mRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
        } else
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    }

    private void startRecording() {

        player_status.setImageResource(R.drawable.play_red);
        player_status.setVisibility(View.INVISIBLE);

        setFilePath();

        Calendar cal = Calendar.getInstance(Locale.getDefault());

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int s = cal.get(Calendar.SECOND);

        // The time becomes HHmmss. For example, 21:05:09 gives EVP_210509.3gp. Two recordings
        // started within the same second get the same path.
        String name = String.format("%02d%02d%02d", hour, minute, s);

        mFilePath = mDayFolder + "/EVP_" + name + ".3gp";
        // A player still prepared for a chosen file would otherwise play instead of this recording.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        mRecorder = new MediaRecorder();

        setAudioSource();

        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(mFilePath);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);


        try {
            mRecorder.prepare();
        } catch (IOException e) {
            Toast.makeText(context, "Recording failed", Toast.LENGTH_LONG).show();
            handle = false;
        }

        try {

            mRecorder.start();
            // mStartPlaying is set to false so that startTimer takes the recording branch. handle
            // is cleared here, and startTimer sets it again.
            mStartRecording = true;
            mStartPlaying = false;
            handle = false;
            counter = 19;
            startTimer();
        } catch (Exception e) {
            Toast.makeText(context, "Recording failed", Toast.LENGTH_LONG).show();
            handle = false;
            // A failed prepare ends here too, as start() then throws. Nothing was recorded.
            mRecorder.release();
            mRecorder = null;
            mStartRecording = false;
            return;
        }

        // With mPlayer released above, a later onPlay builds a new player from this recording's
        // path.
        hasFile = true;

    }

    /**
     * The outer catch also absorbs a call made while no recorder exists, so the label and icon are
     * then left as they were.
     */
    private void stopRecording() {

        try {

            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                // stop() right after start() throws, as no audio came yet; release all the same.
            }
            mRecorder.release();
            mRecorder = null;

            handle = false;
            timer_text.setText(context.getString(R.string.evp_ready));

            player_status.setImageResource(R.drawable.stop_red);
            player_status.setVisibility(View.VISIBLE);

        } catch (Exception e) {

        }

    }

    /**
     * Setting handle to false stops whichever timer loop is running at its next tick.
     */
    public void releaseAll() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }

        handle = false;

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * There are three cases. Paused or idle shows the normal play image and enables the button;
     * playing shows the pressed image and disables it, so only pause or completion can end
     * playback.
     */
    public void setButtons() {
        if (ismPaused()) {
            play_btn.setBackgroundResource(R.drawable.play_xml);
            play_btn.setEnabled(true);
        } else if (ismStartPlaying()) {
            play_btn.setBackgroundResource(R.drawable.play_on_pressed);
            play_btn.setEnabled(false);
        } else {
            play_btn.setBackgroundResource(R.drawable.play_xml);
            play_btn.setEnabled(true);
        }
    }


    public boolean ismStartPlaying() {
        return mStartPlaying;
    }

    public boolean ismPaused() {
        return mPaused;
    }

    public boolean ismStartRecording() {
        return mStartRecording;
    }

    public boolean hasFile() {
        return hasFile;
    }
}
