package pl.weldevo.newsoundmeter;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioRecord;
import android.os.Looper;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import io.paperdb.Paper;

import pl.weldevo.newsoundmeter.services.RecordingService;
import pl.weldevo.newsoundmeter.soundProcessing.AudioSettings;
import pl.weldevo.stubs.GamesApiStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run, done as Android would: starting the app at its launcher activity,
 * granting the microphone, running the started service, the microphone's samples and the audio
 * system's periodic notification, and a surface to draw the meter on.
 */
public class AppHost {
    ActivityController<SplashActivity> splash;
    ActivityController<MainActivity> main;
    ServiceController<RecordingService> service;
    /** The meter's last finished frame. */
    volatile Bitmap meter;
    GamesApiStub games;
    volatile String meterText;
    private volatile int frames;
    private volatile int blocksBegun;
    private Bitmap meterBuffer;
    private String drawnText;
    private SurfaceHolder.Callback meterCallback;
    private SurfaceHolder meterHolder;

    /** Starts the app at SplashActivity and lets it hand over to the main screen. */
    MainActivity start(boolean grantMicrophone) throws Exception {
        newProcess();
        if (games == null) {
            games = new GamesApiStub();
        }
        splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        if (grantMicrophone) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        // The window manager gives the shown window the focus.
        main = Robolectric.buildActivity(MainActivity.class, next).setup().windowFocusChanged(true);
        return main.get();
    }

    /** Runs the service the app started, with a microphone that hears a tone. */
    RecordingService startService(final double frequency, final double rms) {
        return startService(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                // The same block each time: sample i of a block is the tone at i.
                for (int i = offset; i < offset + size; i++) {
                    data[i] = tone(frequency, rms, i);
                }
                return size;
            }
        });
    }

    static short tone(double frequency, double rms, int i) {
        return (short) Math.round(rms * Math.sqrt(2) * Math.sin(2 * Math.PI * frequency * i / AudioSettings.SAMPLE_RATE));
    }

    /** Runs the service the app started, with the given microphone. */
    RecordingService startService(final ShadowAudioRecord.AudioRecordSource microphone) {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                if (offset == 0) {
                    blocksBegun++;
                }
                return microphone.readInShortArray(data, offset, size, isBlocking);
            }
        });
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service = Robolectric.buildService(RecordingService.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    /** The audio system's periodic notification once a block is read whole, then the main thread's broadcasts. */
    void notifyBlock() throws Exception {
        // Once two more blocks have begun, the block between them has been read whole.
        int begun = blocksBegun + 2;
        long end = System.currentTimeMillis() + 5000;
        while (blocksBegun < begun && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        notifyPeriod();
    }

    /** The audio system's periodic notification, wherever the reading has got to, then the main thread's broadcasts. */
    void notifyPeriod() throws Exception {
        Object recordThread = field(service.get(), "recordThread");
        AudioRecord.OnRecordPositionUpdateListener listener =
                (AudioRecord.OnRecordPositionUpdateListener) field(recordThread, "onRecordPositionUpdateListener");
        listener.onPeriodicNotification(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The level the meter shows once its average holds only readings of the current tone. */
    int level() throws Exception {
        for (int i = 0; i < 8; i++) {
            notifyBlock();
        }
        return Integer.parseInt(shownLevel());
    }

    /** The compositor's part: a surface backed by a bitmap, which records the number drawn. */
    void showMeter(MainActivity activity) {
        SurfaceView surfaceView = activity.findViewById(R.id.surfaceView);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        meterCallback = shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks().iterator().next();
        meterHolder = new SurfaceHolder() {
            int size = width;

            public void addCallback(Callback callback) { }
            public void removeCallback(Callback callback) { }
            public boolean isCreating() { return false; }
            public void setType(int type) { }
            public void setFixedSize(int w, int h) { size = w; }
            public void setSizeFromLayout() { }
            public void setFormat(int format) { }
            public void setKeepScreenOn(boolean screenOn) { }
            public Canvas lockCanvas() { return lockCanvas(null); }
            public Canvas lockCanvas(Rect dirty) {
                if (meterBuffer == null || meterBuffer.getWidth() != size) {
                    meterBuffer = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                }
                meterBuffer.eraseColor(0xFF000000);
                return new Canvas(meterBuffer) {
                    @Override
                    public void drawText(String text, float x, float y, Paint paint) {
                        if (text.matches("-?\\d+")) {
                            drawnText = text;
                        }
                        super.drawText(text, x, y, paint);
                    }
                };
            }
            public void unlockCanvasAndPost(Canvas canvas) {
                meter = meterBuffer.copy(Bitmap.Config.ARGB_8888, false);
                meterText = drawnText;
                frames++;
            }
            public Rect getSurfaceFrame() { return new Rect(0, 0, size, size); }
            public Surface getSurface() { return null; }
        };
        meterCallback.surfaceCreated(meterHolder);
        meterCallback.surfaceChanged(meterHolder, PixelFormat.RGB_565, width, width);
        // The format that surfaceCreated set makes the surface be made again, at the fixed size
        // that surfaceChanged asked for.
        int size = meterHolder.getSurfaceFrame().width();
        meterCallback.surfaceDestroyed(meterHolder);
        meterCallback.surfaceCreated(meterHolder);
        meterCallback.surfaceChanged(meterHolder, PixelFormat.RGBA_8888, size, size);
    }

    /** The number the meter shows, from a frame drawn after the latest readings. */
    String shownLevel() throws InterruptedException {
        int after = frames + 1;
        long end = System.currentTimeMillis() + 5000;
        while (frames <= after && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return meterText;
    }

    void stop() {
        if (meterCallback != null) {
            meterCallback.surfaceDestroyed(meterHolder);
        }
        if (service != null) {
            service.destroy();
        }
        ShadowAudioRecord.clearSource();
        if (games != null) {
            games.stop();
        }
    }

    /**
     * A run starts in a new process with its own files: the app's singletons and static state are
     * cleared, and Paper's books opened on an earlier run's files are forgotten.
     */
    public static void newProcess() throws Exception {
        String[][] statics = {{"pl.weldevo.netigenapi.WeldevoApiEngine", "instance"},
                {"pl.weldevo.netigenapi.AdmobManager", "instance"},
                {"pl.weldevo.netigenapi.AnalyticsTrackers", "sInstance"},
                {"pl.weldevo.newsoundmeter.AppSettings", "instance"},
                {"pl.weldevo.newsoundmeter.GraphViewManager", "splSeries"},
                {"pl.weldevo.newsoundmeter.GraphViewManager", "splPointsSeries"},
                {"pl.weldevo.newsoundmeter.GraphViewManager", "timeValue"},
                {"pl.weldevo.newsoundmeter.MainActivity", "isFullScreenGraphMode"}};
        for (String[] entry : statics) {
            Field field = Class.forName(entry[0]).getDeclaredField(entry[1]);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? (Object) false
                    : field.getType() == float.class ? (Object) 0f : null);
        }
        Field books = Paper.class.getDeclaredField("mBookMap");
        books.setAccessible(true);
        ((Map<?, ?>) books.get(null)).clear();
        BlinkManager blinkManager = BlinkManager.getInstance();
        ((java.util.List<?>) field(blinkManager, "imageViewList")).clear();
        for (String name : new String[]{"running", "mainHandler"}) {
            Field field = BlinkManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(blinkManager, field.getType() == boolean.class ? (Object) false : null);
        }
    }

    /** Runs the main thread while a download or a load goes on, until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A key pressed and released, as the user does. */
    static void press(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on an entry of the drawer. */
    static void drawerItem(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.left_drawer);
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets animations run their course and draws the screen once, as the display would. */
    static void settle(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View decor = activity.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The calibrate dialog from its button, the seek bar set, then OK. */
    static void calibrate(Activity activity, int progress) {
        activity.findViewById(R.id.calibrate_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.calibrate_seekbar)).setProgress(progress);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user's choice in the open settings: the preference's change listener is told. */
    static void choose(Activity activity, String key, String value) {
        Preference preference = ((AppSettingsFragment) activity.getFragmentManager()
                .findFragmentById(R.id.fragments_placeholder)).findPreference(key);
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    /** All the text a dialog shows. */
    static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void screenshot(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        screenshot(bitmap, name);
    }

    static void screenshot(Bitmap bitmap, String name) throws Exception {
        File folder = new File("target/screens");
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
