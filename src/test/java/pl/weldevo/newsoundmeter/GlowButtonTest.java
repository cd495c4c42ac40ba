/*
 * Checks that a GlowButton's glow image keeps changing its alpha while the main looper's clock
 * runs and the button is shown. Once the button is gone, the alpha must stop changing.
 */
package pl.weldevo.newsoundmeter;

import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's glow buttons blink through BlinkManager while shown.
 */
@RunWith(RobolectricTestRunner.class)
public class GlowButtonTest {
    private final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void glowFadesWhileShownAndStopsWhenHidden() throws Exception {
        GlowButton button = host.start(true).findViewById(R.id.rate_us_button);
        float before = button.getGlowImage().getAlpha();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        float during = button.getGlowImage().getAlpha();
        assertNotEquals(before, during, 0.01f);

        // One 800 ms period is run after hiding so a fade already under way can end before the
        // alpha is sampled.
        button.setVisibility(View.GONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        float hidden = button.getGlowImage().getAlpha();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // A delta of 0 demands the alpha be exactly unchanged.
        assertEquals(hidden, button.getGlowImage().getAlpha(), 0);
    }
}
