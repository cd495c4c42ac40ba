package pl.weldevo.newsoundmeter.soundProcessing;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Process;

import pl.weldevo.newsoundmeter.soundProcessing.interfaces.OnSamplesReadCallback;

import static pl.weldevo.newsoundmeter.soundProcessing.AudioSettings.PERIODIC_READ_SAMPLE_NUMBER;
import static pl.weldevo.newsoundmeter.soundProcessing.AudioSettings.RECORDER_AUDIO_ENCODING;
import static pl.weldevo.newsoundmeter.soundProcessing.AudioSettings.RECORDER_CHANNELS;
import static pl.weldevo.newsoundmeter.soundProcessing.AudioSettings.SAMPLE_RATE;

/**
 * Extension of the {@link Thread} to run record the audio
 */
public class RecordThread extends Thread {

    private static final String SOUND_RECORD_THREAD_NAME = "SoundRecordThread";

    /**
     * Initialize the callback for sending samples to {@link SoundProcessor} and {@link Handler} for it.
     */
    public RecordThread(OnSamplesReadCallback onSamplesReadCallback, Handler processingHandler) {
        super(SOUND_RECORD_THREAD_NAME);
        this.onSamplesReadCallback = onSamplesReadCallback;
        this.processingHandler = processingHandler;
    }

    private Handler processingHandler;

    private OnSamplesReadCallback onSamplesReadCallback;

    /**
     * Written by stopRecording on the caller's thread and read by the loop in run, hence volatile.
     */
    private volatile boolean recording = false;

    /**
     * The last whole block. Each block is read into its own array and handed on only once full,
     * so the notification on the processing thread never reads a block that is being written.
     */
    private volatile short[] mSamples = new short[PERIODIC_READ_SAMPLE_NUMBER];

    /**
     * Mark the recording beginning.
     */
    public void startRecording() {
        recording = true;
        // A Thread can be started only once, so a stopped RecordThread cannot be reused and a new
        // instance is needed.
        start();
    }

    /**
     * Mark the recording end.
     */
    public void stopRecording() {
        recording = false;
        // The interrupt only breaks the sleep while waiting for initialization. During recording,
        // the cleared flag ends the loop after the current block.
        interrupt();
    }

    /**
     * Overriding the {@link Thread}'s run method to start recording audio.
     */
    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        // 441000 bytes, which for 16-bit mono is 220500 samples, or 5 seconds of audio.
        int bufferSize = SAMPLE_RATE * 10;
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, bufferSize);
        // The period is in frames, so onPeriodicNotification fires every 5512 frames, about eight
        // times a second.
        recorder.setPositionNotificationPeriod(PERIODIC_READ_SAMPLE_NUMBER);

        // Passing processingHandler posts the notifications on the sound processor thread instead
        // of this one.
        recorder.setRecordPositionUpdateListener(onRecordPositionUpdateListener, processingHandler);

        while (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            try {
                sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
                recorder.release();
                return;
            }
        }
        recorder.startRecording();
        while (recording) {
            short[] samples = new short[PERIODIC_READ_SAMPLE_NUMBER];
            int readSamples = 0;
            // read can return fewer samples than requested, so reading continues until the block
            // of 5512 is full. A negative result is an error, such as a microphone that is busy,
            // and ends the recording.
            while (readSamples < PERIODIC_READ_SAMPLE_NUMBER) {
                int read = recorder.read(samples, readSamples, PERIODIC_READ_SAMPLE_NUMBER - readSamples);
                if (read < 0) {
                    recording = false;
                    break;
                }
                readSamples += read;
            }
            mSamples = samples;
        }
        if (recorder.getState() != AudioRecord.STATE_UNINITIALIZED && recorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
            recorder.stop();
        }
        recorder.release();
        Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
    }

    /**
     * @see AudioRecord.OnRecordPositionUpdateListener
     */
    AudioRecord.OnRecordPositionUpdateListener onRecordPositionUpdateListener = new AudioRecord.OnRecordPositionUpdateListener() {
        @Override
        public void onMarkerReached(AudioRecord recorder) {
            //TODO: Not yet implemented.
        }

        @Override
        public void onPeriodicNotification(AudioRecord recorder) {
            onSamplesReadCallback.samplesRead(mSamples, 0, PERIODIC_READ_SAMPLE_NUMBER);
        }
    };
}
