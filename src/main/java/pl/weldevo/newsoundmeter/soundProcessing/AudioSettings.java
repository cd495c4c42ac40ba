/*
 * Constants shared by recording and level calculation: mono 16-bit PCM at 44100 Hz, handed on in
 * blocks eight times a second.
 */
package pl.weldevo.newsoundmeter.soundProcessing;

import android.media.AudioFormat;

/**
 * Settings related to audio recording and processing
 */
public class AudioSettings {
    public static final int SAMPLE_RATE = 44100;
    public static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    public static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    public static final int SPL_SAMPLING_FREQUENCY = 8;
    /**
     * Integer division truncates 44100 / 8 = 5512.5 to 5512 samples per block.
     */
    public static final int PERIODIC_READ_SAMPLE_NUMBER = SAMPLE_RATE / SPL_SAMPLING_FREQUENCY;
}
