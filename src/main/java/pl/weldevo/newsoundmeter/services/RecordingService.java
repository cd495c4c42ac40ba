package pl.weldevo.newsoundmeter.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.support.annotation.Nullable;

import pl.weldevo.newsoundmeter.AppSettings;
import pl.weldevo.newsoundmeter.soundProcessing.RecordThread;
import pl.weldevo.newsoundmeter.soundProcessing.SoundProcessor;
import pl.weldevo.newsoundmeter.soundProcessing.interfaces.OnSamplesProcessedCallback;
import pl.weldevo.newsoundmeter.soundProcessing.interfaces.OnSamplesReadCallback;
import pl.weldevo.newsoundmeter.utilities.SPLDisplayActivity;

/**
 * Service responsible for recording and by that calculating further Level Equivalent Pressure.
 */
public class RecordingService extends Service implements OnSamplesProcessedCallback, OnSamplesReadCallback {

    public final static String ACTION_CALIBRATION = "CalibrationAction";
    public final static String CALIBRATION_ARG = "CalibrationArg";
    public final static String ACTION_FILTER = "FilterAction";
    public final static String FILTER_ARG = "FilterArg";
    private static final String SOUND_PROCESSOR_THREAD = "SoundProcessorThread";

    /**
     * Receiving the calibration settings.
     */
    public BroadcastReceiver calibrationBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_CALIBRATION)) {
                Bundle extras = intent.getExtras();
                if (extras.containsKey(CALIBRATION_ARG)) {
                    // soundProcessor is only created in onStartCommand, so these settings take
                    // effect once the service has been started. The 0 default is never used
                    // because the key is checked first.
                    soundProcessor.calibrate(intent.getIntExtra(CALIBRATION_ARG, 0));
                }
            }
        }
    };

    /**
     * Receiving the filter settings
     */
    public BroadcastReceiver filterBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_FILTER)) {
                Bundle extras = intent.getExtras();
                if (extras.containsKey(FILTER_ARG)) {
                    soundProcessor.setFiltration(intent.getBooleanExtra(FILTER_ARG, false));
                }
            }
        }
    };

    private HandlerThread soundProcessorThread;

    /**
     * Associate the calibration and filter broadcast receivers with this service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filterCal = new IntentFilter();
        filterCal.addAction(ACTION_CALIBRATION);
        registerReceiver(calibrationBroadcastReceiver, filterCal);
        IntentFilter filterFil = new IntentFilter();
        filterFil.addAction(ACTION_FILTER);
        registerReceiver(filterBroadcastReceiver, filterFil);
    }

    /**
     * Free recording thread and soundProcessor thread.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stop the producer first, then quit the looper that its position callbacks are posted to.
        recordThread.stopRecording();
        AppSettings.getInstance().setServiceActive(false);
        recordThread = null;
        soundProcessorThread.quit();
        soundProcessorThread = null;
        // Each receiver registered in onCreate is unregistered here exactly once. Unregistering
        // one that is not registered throws IllegalArgumentException.
        unregisterReceiver(calibrationBroadcastReceiver);
        unregisterReceiver(filterBroadcastReceiver);
    }

    /**
     * Service will start as soon as it's called and create a new {@link HandlerThread} ans {@link RecordThread}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Stored settings are applied before recording starts, so the first reading already uses
        // the saved filter and calibration.
        soundProcessor = new SoundProcessor(this);
        soundProcessor.setFiltration(AppSettings.getInstance().getAFilter());
        soundProcessor.calibrate(AppSettings.getInstance().getCalibrationArg());

        // Position callbacks and sample analysis run on this thread, off both the main thread and
        // the record thread.
        soundProcessorThread = new HandlerThread(SOUND_PROCESSOR_THREAD, Process.THREAD_PRIORITY_FOREGROUND);
        soundProcessorThread.start();

        // The HandlerThread must be started first, because getLooper returns null for a thread
        // that is not running.
        recordThread = new RecordThread(this, new Handler(soundProcessorThread.getLooper()));
        recordThread.startRecording();
        AppSettings.getInstance().setServiceActive(true);
        // If the process is killed, the system recreates the service and calls onStartCommand
        // again, possibly with a null intent.
        return START_STICKY;
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Broadcasting the calculated Level Equivalent Pressure.
     *
     * @param SPL Level equivalent pressure
     */
    @Override
    public void SPLProcessed(double SPL) {
        // Listeners must match the "lepSent" action and read the double extra "lepArg".
        Intent returnedLEP = new Intent(SPLDisplayActivity.LEP_SENT_ACTION);
        returnedLEP.putExtra(SPLDisplayActivity.LEP_ARG, SPL);
        sendBroadcast(returnedLEP);
    }

    private RecordThread recordThread;
    private SoundProcessor soundProcessor;

    /**
     * Called eight times a second by recordThread to process the recorded samples on the soundProcessor thread.
     *
     * @param samples array to be processed
     * @param offset  always 0
     * @param size    always 5512
     */
    @Override
    public void samplesRead(short[] samples, int offset, int size) {
        soundProcessor.analyseSamples(samples, offset, size);
    }
}
