package xyz.wellelix.ultimateghostdetector.utility;

import android.media.AudioManager;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

/**
 * Streams a sine tone at baseFrequency on a background thread until stopSound is called.
 */
public class Tone_Generator {

    private double duration = 1;                // seconds
    private int sampleRate = 192000;
    private double amplitude;
    private double amplitude_temp = 0.25;
    private double frequency;                   // Hz
    private double angle;
    private double[] sample;
    private byte[] generatedSnd;
    private int numSamples;
    private double pi = Math.PI;
    /**
     * The playback thread that may write. stopSound clears it and a later playSound replaces it;
     * either way the earlier thread ends its loop and releases its own track.
     */
    private volatile Thread thread;
    private double baseFrequency = 100;


    public void setFrequency(int frequency) {
        baseFrequency = frequency;
    }

    public void setAmplitude(double amplitude) {
        amplitude_temp = amplitude;
    }

    /**
     * Builds exactly one period. At 192,000 Hz and 100 Hz that is 1,920 samples, rounded up to an
     * even count.
     */
    private void genTone() {

        frequency = baseFrequency;
        amplitude = amplitude_temp;

        // one period of the wave
        duration = 1 / frequency;
        numSamples = (int) Math.round(duration * sampleRate);


        // The fill loop writes pairs i and i+1, so an odd count would overrun the array.
        if (numSamples % 2 != 0) {
            numSamples++;
        }

        // Sine wave
        sample = new double[numSamples];

        generatedSnd = new byte[2 * numSamples];

        // Phase step per sample is 2π·f/rate, so 100 Hz gives about 0.00327 rad.
        angle = 2 * pi / (sampleRate / frequency);

        // Fill out the array
        for (int i = 0; i < numSamples; i += 2) {
            sample[i] = amplitude * Math.sin(angle * i);
            // Each value is repeated in the next slot, so the wave changes only every second
            // sample.
            sample[i + 1] = sample[i];
        }

        // Convert to 16 bit pcm sound array
        int idx = 0;
        for (final double dVal : sample) {
            // Scales to 16-bit: an amplitude of 0.25 peaks at about 8,191.
            final short val = (short) ((dVal * Short.MAX_VALUE));
            // in 16 bit wav PCM, first byte is the low order byte
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }

    }

    public void playSound() {
        genTone();
        thread = new Thread() {
            @Override
            public void run() {
                AudioTrack audioTrack = null;
                try {
                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                            sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, numSamples,
                            AudioTrack.MODE_STREAM);

                    audioTrack.flush();
                    // Loops while this is still the generator's thread. genTone runs on every pass,
                    // so frequency or amplitude changes apply from the next period. play starts
                    // after the first write so the buffer already holds data.
                    for (int x = 0; thread == this; x++) {
                        audioTrack.write(generatedSnd, 0, generatedSnd.length);


                        if (x == 0)
                            audioTrack.play();

                        genTone();
                    }
                } catch (Exception e) {
                    Log.e("YOUR_APP_LOG_TAG", "I got an error", e);
                } catch (OutOfMemoryError error) {
                    Log.e("YOUR_APP_LOG_TAG", "I got an error2", error);
                } finally {
                    // release also stops playback; only this thread touches its track.
                    if (audioTrack != null) {
                        audioTrack.release();
                    }
                }
            }
        };
        thread.start();


    }

    public void stopSound() {

        // Ends the writing loop; the playback thread then releases its track, also one it had
        // not yet made when this was called.
        thread = null;

    }
}
