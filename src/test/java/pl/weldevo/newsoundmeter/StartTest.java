package pl.weldevo.newsoundmeter;

import android.widget.ImageView;

import com.jjoe64.graphview.GraphView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The start run: the splash hands over to the meter screen, which measures a 60 dB tone from the
 * microphone. Screenshots go to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    private final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void splashHandsOverToTheMeterWhichShowsTheLevel() throws Exception {
        MainActivity activity = host.start(true);
        ImageView logo = host.splash.get().findViewById(pl.weldevo.netigenapi.R.id.loader_logo);
        assertNotNull(logo.getDrawable());
        assertTrue(host.splash.get().isFinishing());
        AppHost.screenshot(host.splash.get().getWindow().getDecorView(), "splash");

        host.startService(1000, 1000);
        host.showMeter(activity);
        for (int i = 0; i < 10; i++) {
            host.notifyBlock();
        }
        assertEquals("60", host.shownLevel());
        GraphView graph = activity.findViewById(R.id.graphView);
        assertEquals(60, graph.getSeries().get(0).getHighestValueY(), 0.5);
        System.out.println("The meter shows " + host.meterText + " dB");
        AppHost.screenshot(activity.getWindow().getDecorView(), "main");
        AppHost.screenshot(host.meter, "meter");
    }

    @Test
    @Config(qualifiers = "w360dp-h462dp")
    public void startsOnAScreenBarelyTallerThanItIsWide() throws Exception {
        MainActivity activity = host.start(true);
        System.out.println("DBG " + activity.getResources().getDisplayMetrics());
        GraphView graph = activity.findViewById(R.id.graphView);
        assertEquals(2, graph.getSeries().size());
    }
}
