package pl.weldevo.newsoundmeter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * Settings are kept by Paper across a restart of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    private final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void calibrationAndRefreshRateSurviveARestart() throws Exception {
        host.start(true);
        AppSettings.getInstance().setCalibrationArg(-2);
        AppSettings.getInstance().setGraphRefreshRate(GraphViewManager.GraphRefreshRate.FAST);

        host.start(true);
        assertEquals(-2, AppSettings.getInstance().getCalibrationArg());
        assertEquals(75, AppSettings.getInstance().getGraphRefreshRateValue());
    }
}
