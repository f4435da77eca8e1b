/*
 * Records audio clips into dated folders on external storage and plays a chosen clip back, keeping
 * the supplied buttons, status icon and time labels in step. onRecord switches between
 * startRecording and stopRecording, onPlay between startPlaying and stopPlaying, and onPlayerPause
 * pauses or resumes at a whole-second position. The flags mStartRecording, mStartPlaying and
 * mPaused hold the current mode, and setButtons reads them to set the controls. One Handler runs a
 * 50 ms ticker, started by startTimer, that updates timer_text once per second while handle and
 * the matching mode flag stay true. mPlayer is prepared by setCurrentFile or startPlaying and
 * released by stopPlaying, startRecording, setCurrentFile and releaseAll.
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

public class Sound_Recorder
{

    private TextView path_text;
    private ImageView rec_btn;
    private ImageView play_btn;
    private ImageView pause_btn;
    private ImageView player_status;
    private TextView timer_text;
    private TextView duration_text;


    private Context context;
    private String time;
    private String date;
    /**
     * Static, so it is shared by every Sound_Recorder instance; setFilePath writes it and
     * startRecording builds the clip path from it.
     */
    private static String mDayFolder = null;
    /**
     * Absolute path of the clip being recorded or played, also static; setCurrentFile and
     * startRecording set it, and startPlaying reads it when it has to build a new player.
     */
    private static String mFilePath = null;
    private String duration;
    private MediaRecorder mRecorder = null;
    private MediaPlayer   mPlayer = null;
    private boolean mStartRecording = false;
    private boolean mStartPlaying = false;
    private boolean mPaused = false;
    /**
     * Ticks arrive every 50 ms and the label changes only when counter equals 19, so after a reset
     * to 0 it takes 20 ticks, 1000 ms, per update; starting at 19 makes the first tick update at
     * once.
     */
    private int counter = 19;
    private boolean hasFile = false;
    /**
     * True makes setAudioSource pick UNPROCESSED or VOICE_RECOGNITION; false makes it pick MIC.
     */
    private boolean source = true;
    private AnimationDrawable anim;
    private Handler handler = new Handler();
    /**
     * Starts at -1 because the recording ticker increments before it displays, so the first text
     * shown is 00:00:00.
     */
    private int seconds = -1;
    private int minutes = 0;
    private int hours = 0;
    /**
     * Playback position in milliseconds, always a whole number of seconds; onPlayerPause stores it
     * and resume seeks to it.
     */
    private int paused_length = 0;
    /**
     * Gate for the ticker: once it is false, the running Runnable does not post itself again at
     * its next run.
     */
    private boolean handle = false;
    /**
     * Pads each timer part to two digits, so 7 becomes "07".
     */
    DecimalFormat Format = new DecimalFormat("00");


    /**
     * Reads player_controls at indexes 0, 1, 2 and 4 (record, play, pause, status icon), so the
     * array needs at least five entries.
     */
    public Sound_Recorder(Context context, TextView path_text, ImageView[] player_controls, TextView timer_text, TextView duration_text)
    {
        this.context = context;
        this.path_text = path_text;

        this.rec_btn = player_controls[0];
        this.play_btn = player_controls[1];
        this.pause_btn = player_controls[2];
        this.player_status = player_controls[4];

        this.timer_text = timer_text;
        this.duration_text = duration_text;
    }

    /**
     * Builds today's folder under EVP and stores its path in mDayFolder; mkdirs throws nothing
     * when the folder already exists, so this can run before every recording.
     */
    public void setFilePath()
    {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
        date = df.format(c.getTime());
        mDayFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Ultimate Ghost Detector/EVP/" + date;
        File dir = new File(Environment.getExternalStorageDirectory() + "/Ultimate Ghost Detector/EVP/" + date);
        dir.mkdirs();
    }

    public void setSource(boolean source)
    {
        this.source = source;
    }

    /**
     * Clearing hasFile makes onPlay start nothing until another file is set or recorded.
     */
    public void setNoFile()
    {
        timer_text.setText(context.getString(R.string.timer));
        path_text.setText(context.getString(R.string.nofile));
        duration_text.setText("");
        hasFile = false;
    }

    public void setCurrentFile(String filePath)
    {
        mFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Ultimate Ghost Detector/EVP/" + filePath;
        timer_text.setText(context.getString(R.string.timer));
        hasFile = true;
        // The prepared player is kept so that startPlaying can start it without preparing again. The
        // player of a file loaded before is released first; a failed load returns to the no-file
        // state.
        if (mPlayer != null)
        {
            mPlayer.release();
        }
        mPlayer = new MediaPlayer();
        try
        {
            mPlayer.setDataSource(mFilePath);
            mPlayer.setVolume(1.0f, 1.0f);
            mPlayer.prepare();
            int dur = mPlayer.getDuration();
            // For dur = 3725000 ms this gives 1 hour, 62 − 60 = 2 minutes and 3725 − 3720 = 5
            // seconds, so "01:02:05".
            duration = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(dur), TimeUnit.MILLISECONDS.toMinutes(dur) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(dur)), TimeUnit.MILLISECONDS.toSeconds(dur) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(dur)));
            duration_text.setText("/" + duration);
        }
        catch (IOException e)
        {
            // Stops any running ticker before the labels are reset to the no-file state.
            handle = false;
            mPlayer.release();
            mPlayer = null;
            setNoFile();
        }
    }

    /**
     * Returns whether recording runs after the toggle; it is false after a stop and also after a
     * start that failed.
     */
    public boolean onRecord()
    {
        mStartRecording = !mStartRecording;
        if (mStartRecording)
        {
            handle = false;
            startRecording();
            // startRecording clears mStartRecording when the recorder could not start.
            if (mStartRecording)
            {
                rec_btn.setBackgroundResource(R.drawable.rec_btn_anim);
                anim = (AnimationDrawable) rec_btn.getBackground();
                anim.start();
            }
        }
        else
        {
            stopRecording();
            Toast.makeText(context,"Recording stopped", Toast.LENGTH_LONG).show();
            rec_btn.setBackgroundResource(R.drawable.rec_off_xml);
            if (anim.isRunning())
            {
                anim.stop();
            }
        }
        return mStartRecording;
    }

    /**
     * Each call alternates pause and resume and returns mPaused. The resume branch does not clear
     * mPaused itself: startTimer clears it while mStartPlaying is true, so with no player the
     * state stays paused.
     */
    public boolean onPlayerPause()
    {
        if (!mPaused)
        {
            mPaused = true;
            handle = false;
            try
            {
                if (mPlayer != null)
                {
                    mPlayer.pause();
                    // The next two lines truncate to whole seconds: 12345 ms becomes 12, then
                    // 12000, so resume restarts at 12.000 s, matching the time split out below.
                    paused_length = mPlayer.getCurrentPosition();
                    paused_length/=1000;
                    paused_length = paused_length*1000;
                    hours = (int) TimeUnit.MILLISECONDS.toHours(paused_length);
                    minutes = (int) (TimeUnit.MILLISECONDS.toMinutes(paused_length) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(paused_length)));
                    seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(paused_length) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(paused_length)));
                    player_status.setImageResource(R.drawable.pause_red);
                    player_status.setVisibility(View.VISIBLE);
                }
            }
            catch (Exception e)
            {


            }
        }
        else
        {
            try
            {
                if (mPlayer != null)
                {
                    handle = true;
                    // startTimer only posts its first tick, so on the handler's own thread that
                    // tick runs after seekTo and start below and reads the new position.
                    startTimer();
                    mPlayer.seekTo(paused_length);
                    mPlayer.start();
                    player_status.setImageResource(R.drawable.play_red);
                    player_status.setVisibility(View.VISIBLE);
                }
            }
            catch (Exception e)
            {

            }
        }
        return mPaused;
    }

    /**
     * Starts one ticker for the active mode, checking recording first; with neither mode flag set,
     * nothing is posted and the old ticker stops at its next run because handle alone is not
     * enough.
     */
    private void startTimer()
    {
        handle = true;
        if (mStartRecording)
        {
            counter = 19;
            // A set mPaused keeps the counted time and clears the flag; otherwise the count
            // restarts at -1 seconds.
            if (ismPaused())
            {
                mPaused = false;
            }
            else
            {
                seconds = -1;
                minutes = 0;
                hours = 0;
            }
            Runnable ticker = new Runnable()
            {
                public void run()
                {
                    if (handle && mStartRecording)
                    {
                        if (counter == 19)
                        {
                            counter = 0;
                            seconds++;
                            // Rolls over: 59 s plus one gives 60, which becomes 0 s and one more
                            // minute; 60 minutes likewise become one more hour.
                            if (seconds == 60)
                            {
                                seconds = 0;
                                minutes++;
                            }
                            if (minutes == 60)
                            {
                                minutes = 0;
                                hours++;
                            }
                            time = Format.format(hours) + ":" + Format.format(minutes) + ":" + Format.format(seconds);
                            timer_text.setText(time);
                        }
                        else
                        {
                            counter++;
                        }
                        handler.postDelayed(this, 50);
                    }
                }
            };
            // Removes any earlier ticker, so only one ticker runs on this handler at a time.
            handler.removeCallbacksAndMessages(null);
            handler.post(ticker);
        }
        else
        {
            if (mStartPlaying)
            {
                counter = 19;
                if (ismPaused())
                {
                    mPaused = false;
                }
                Runnable ticker = new Runnable()
                {
                    public void run()
                    {
                        if (handle && mStartPlaying)
                        {
                            if (counter == 19)
                            {
                                counter = 0;
                                try
                                {
                                    // Playback rounds to the nearest second, unlike the truncation
                                    // in onPlayerPause: a position of 12.6 s shows 00:00:13.
                                    double p = mPlayer.getCurrentPosition();
                                    p = p/1000;
                                    paused_length = (int)Math.round(p) * 1000;
                                    time = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(paused_length), TimeUnit.MILLISECONDS.toMinutes(paused_length) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(paused_length)), TimeUnit.MILLISECONDS.toSeconds(paused_length) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(paused_length)));
                                }
                                catch (Exception e)
                                {
                                    // Reached when the player cannot report a position, for
                                    // example after stopPlaying has nulled mPlayer.
                                    time = "00:00:00";
                                }
                                timer_text.setText(time);
                            }
                            else
                            {
                                counter++;
                            }
                            handler.postDelayed(this, 50);
                        }
                    }
                };
                handler.removeCallbacksAndMessages(null);
                handler.post(ticker);
            }
        }
    }


    /**
     * Returns whether playback runs after the toggle; it stays false when startPlaying failed,
     * because that failure clears the flag before setButtons runs.
     */
    public boolean onPlay()
    {
        // Without a file nothing starts, but a running or paused playback can still be stopped.
        if (hasFile || mStartPlaying)
        {
            mStartPlaying = !mStartPlaying;
            if (mStartPlaying)
            {
                // Clears any pause first so setButtons shows the playing state rather than the
                // paused one.
                mPaused = false;
                startPlaying();
                setButtons();
            }
            else
            {
                stopPlaying();
                setButtons();
            }
        }
        return mStartPlaying;
    }

    /**
     * Reuses the player prepared by setCurrentFile. If none exists, it builds one from
     * mFilePath. stopPlaying nulls mPlayer, so every replay after a stop takes the second path.
     */
    private void startPlaying()
    {
        if (mPlayer != null)
        {
            try
            {
                mPlayer.start();
                startTimer();
                player_status.setImageResource(R.drawable.play_red);
                player_status.setVisibility(View.VISIBLE);
            }
            catch (Exception e)
            {
                // On a failed start, clearing the flag and handle leaves the controls idle and
                // stops the ticker.
                mStartPlaying = false;
                setButtons();
                Toast.makeText(context,"Playback failed", Toast.LENGTH_LONG).show();
                player_status.setImageResource(R.drawable.stop_red);
                player_status.setVisibility(View.VISIBLE);
                handle = false;
            }
        }
        else
        {
            mPlayer = new MediaPlayer();
            try
            {
                mPlayer.setDataSource(mFilePath);
                mPlayer.setVolume(1.0f, 1.0f);
                mPlayer.prepare();
                int dur = mPlayer.getDuration();
                duration = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(dur), TimeUnit.MILLISECONDS.toMinutes(dur) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(dur)), TimeUnit.MILLISECONDS.toSeconds(dur) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(dur)));
                duration_text.setText("/" + duration);
                mPlayer.start();
                startTimer();
                player_status.setImageResource(R.drawable.play_red);
                player_status.setVisibility(View.VISIBLE);
            }
            catch (IOException e)
            {
                mStartPlaying = false;
                setButtons();
                Toast.makeText(context,"Playback failed", Toast.LENGTH_LONG).show();
                player_status.setImageResource(R.drawable.stop_red);
                player_status.setVisibility(View.VISIBLE);
                handle = false;
            }
        }
        // Set on whichever player the branches above left in mPlayer. At the end of the clip it
        // calls onPlay, which sees mStartPlaying true, switches it off and runs stopPlaying and
        // setButtons.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                try
                {
                    onPlay();
                    handle = false;
                    player_status.setImageResource(R.drawable.stop_red);
                    player_status.setVisibility(View.VISIBLE);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Releasing and nulling mPlayer makes the next startPlaying rebuild from mFilePath. If mPlayer
     * is already null, release throws and the catch only clears mStartPlaying, refreshes the
     * buttons and reports a failure.
     */
    private void stopPlaying()
    {
        try
        {
            mPlayer.release();
            mPlayer = null;
            handle = false;
            player_status.setImageResource(R.drawable.stop_red);
            player_status.setVisibility(View.VISIBLE);
            mPaused = false;
            mStartPlaying = false;
        }
        catch (Exception e)
        {
            mStartPlaying = false;
            setButtons();
            Toast.makeText(context,"Playback failed", Toast.LENGTH_LONG).show();
            handle = false;
        }
    }

    /**
     * MediaRecorder needs the source set before setOutputFormat, then the output file and encoder,
     * then prepare and start; startRecording keeps that order. UNPROCESSED exists only from API
     * level 24 (N), hence the fallback.
     */
    private void setAudioSource()
    {
        if (source)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                mRecorder.setAudioSource(MediaRecorder.AudioSource.UNPROCESSED);
            }
            else
            {
                mRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
            }

        }
        else
        {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
    }

    /**
     * Names the clip from the time of day, so 14:03:07 gives EVP_140307.3gp in today's folder; two
     * recordings started within the same second get the same path. The local hours, minutes and
     * seconds shadow the timer fields, which stay untouched.
     */
    private void startRecording()
    {
        player_status.setImageResource(R.drawable.play_red);
        player_status.setVisibility(View.INVISIBLE);

        setFilePath();
        java.util.Calendar cal = java.util.Calendar.getInstance(Locale.getDefault());
        int hours = cal.get(java.util.Calendar.HOUR_OF_DAY);
        int minutes = cal.get(java.util.Calendar.MINUTE);
        int seconds = cal.get(java.util.Calendar.SECOND);
        String name = String.format("%02d%02d%02d", hours, minutes, seconds);
        mFilePath = mDayFolder + "/EVP_" + name + ".3gp";
        // A player prepared by setCurrentFile belongs to the old file, so the next play must build
        // one for this recording.
        if (mPlayer != null)
        {
            mPlayer.release();
            mPlayer = null;
        }

        path_text.setText(context.getString(R.string.name) + " EVP_" + name + ".3gp");
        duration_text.setText("");

        mRecorder = new MediaRecorder();

        setAudioSource();

        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);

        mRecorder.setOutputFile(mFilePath);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try
        {
            mRecorder.prepare();
        }
        catch (IOException e)
        {
            recordingFailed();
            return;
        }
        try
        {

            mRecorder.start();
            // Clearing mStartPlaying lets any playback ticker stop at its next run; startTimer
            // then restarts the count unless a pause is pending.
            mStartRecording = true;
            mStartPlaying = false;
            handle = false;
            counter = 19;
            startTimer();
        }
        catch (Exception e)
        {
            recordingFailed();
            return;
        }

        // Set only after start succeeded, so the new clip can be played once recording stops.
        hasFile = true;
    }

    private void stopRecording()
    {
        try
        {
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
            handle = false;
            // The shown length is the counted timer value, not one read from the file: a timer at
            // 00:01:05 gives "/00:01:05".
            duration_text.setText("/" + timer_text.getText());
            timer_text.setText(context.getString(R.string.timer));
            player_status.setImageResource(R.drawable.stop_red);
            player_status.setVisibility(View.VISIBLE);
        }
        catch (Exception e)
        {
            // stop throws when no audio came in yet, e.g. right after start; nothing was saved.
            recordingFailed();
        }
    }

    /**
     * A recording that could not start or stop: the recorder is freed and the screen shows no
     * file.
     */
    private void recordingFailed()
    {
        Toast.makeText(context,"Recording failed", Toast.LENGTH_LONG).show();
        handle = false;
        mRecorder.release();
        mRecorder = null;
        mStartRecording = false;
        setNoFile();
    }

    /**
     * Frees the recorder and player without calling stop and without changing the mode flags;
     * clearing handle ends the ticker at its next run.
     */
    public void releaseAll()
    {
        if (mRecorder != null)
        {
            mRecorder.release();
            mRecorder = null;
        }
        handle = false;
        if (mPlayer != null)
        {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Paused is checked first because mPaused and mStartPlaying are both true during a pause.
     * Paused enables only play, playing enables only pause, and idle enables both.
     */
    public void setButtons()
    {
        if (ismPaused())
        {
            play_btn.setBackgroundResource(R.drawable.play_xml);
            pause_btn.setBackgroundResource(R.drawable.pause_on_pressed);
            pause_btn.setEnabled(false);
            play_btn.setEnabled(true);
        }
        else if (ismStartPlaying())
        {
            play_btn.setBackgroundResource(R.drawable.play_on_pressed);
            pause_btn.setBackgroundResource(R.drawable.pause_xml);
            pause_btn.setEnabled(true);
            play_btn.setEnabled(false);
        }
        else
        {
            play_btn.setBackgroundResource(R.drawable.play_xml);
            pause_btn.setBackgroundResource(R.drawable.pause_xml);
            pause_btn.setEnabled(true);
            play_btn.setEnabled(true);
        }
    }

    public boolean ismStartPlaying()
    {
        return mStartPlaying;
    }

    public boolean ismPaused()
    {
        return mPaused;
    }

    public boolean ismStartRecording()
    {
        return mStartRecording;
    }

    public boolean hasFile()
    {
        return hasFile;
    }
}
