/*
 * Fades a shared set of image views in and out together on the main thread. Adding a view starts a
 * loop that reposts itself on a main-looper handler. Each tick moves one common alpha by a fixed
 * step and applies it to every view, and the loop ends by itself once the list is empty.
 */
package pl.weldevo.newsoundmeter;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class BlinkManager {
    private static final long DEFAULT_BLINK_REFRESH_MS = 80;
    /**
     * Static and read at each repost, so a change takes effect from the next tick of the one
     * shared loop.
     */
    private static long blinkRefreshMs = DEFAULT_BLINK_REFRESH_MS;
    private float currentAlpha;
    private static final float ALPHA_STEP = 0.025f;
    private float direction = 1f;

    private final Runnable blinkingRunnable = new Runnable() {
        @Override
        public void run() {
            final int size = imageViewList.size();
            if (size > 0) {
                running = true;

                refreshAlpha(size);
                mainHandler.postDelayed(blinkingRunnable, blinkRefreshMs);
            } else {
                // Nothing is reposted here, so the loop stops; the next addGlowImage starts a new
                // one, which continues from the kept alpha.
                running = false;
            }
        }
    };
    private Handler mainHandler;
    private boolean running;
    private final List<ImageView> imageViewList = new ArrayList<>();


    public static long getBlinkRefreshMs() {
        return blinkRefreshMs;
    }

    public static void setBlinkRefreshMs(long blinkRefreshMs) {
        BlinkManager.blinkRefreshMs = blinkRefreshMs;
    }

    private final static BlinkManager ourInstance = new BlinkManager();

    public static BlinkManager getInstance() {
        return ourInstance;
    }

    private BlinkManager() {

    }

    public void addGlowImage(ImageView glowImage) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        if(!imageViewList.contains(glowImage)) {
            imageViewList.add(glowImage);
        }
        if (!running) {
            startBlinking();
        }
    }

    private void startBlinking() {
        // Set at once, so a second view added before the first tick starts no second loop.
        running = true;
        mainHandler.postDelayed(blinkingRunnable, blinkRefreshMs);
    }

    private void refreshAlpha(int size) {
        currentAlpha += direction * ALPHA_STEP;

        // The step reverses once alpha reaches either end, so with a 0.025 step and 80 ms ticks
        // one sweep from 0 to 1 takes about 40 ticks, or 3.2 seconds.
        if(currentAlpha >= 1f || currentAlpha <= 0f){
            direction = direction * -1;
        }

        for (int i = 0; i < size; i++) {
            ImageView imageView = imageViewList.get(i);

            imageView.setAlpha(currentAlpha);
        }
    }

    public void removeGlowImage(ImageView glowImage) {
        imageViewList.remove(glowImage);
    }
}
