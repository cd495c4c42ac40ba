/*
 * Checks that a calibration and three chart settings chosen while the service records survive
 * closing the app with Back and starting it again. The first run must finish the activity and see
 * RecordingService stopped. The second run goes through AppHost.start, which clears the app's
 * static state, so the stored values have to come back from Paper. That run must start the service
 * again and show a level measured with the restored settings.
 */
package pl.weldevo.newsoundmeter;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import pl.weldevo.newsoundmeter.services.RecordingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings are kept by Paper across a restart of the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppSettingsTest {
    private final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void settingsMadeWhileMeasuringSurviveARestartWhichMeasuresAgain() throws Exception {
        MainActivity activity = host.start(true);
        host.startService(100, 1000);
        AppHost.calibrate(activity, 8);
        AppHost.drawerItem(activity, 3);
        AppHost.choose(activity, "chart_refresh_rate", "1");
        AppHost.choose(activity, "filters", "1");
        AppHost.choose(activity, "chart_max_points", "20");
        // Once settings are open, three Backs are expected to be enough to finish the activity.
        for (int i = 0; i < 3; i++) {
            AppHost.press(activity, KeyEvent.KEYCODE_BACK);
        }
        assertTrue(activity.isFinishing());
        host.main.pause().stop().destroy();
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(RecordingService.class.getName(), stopped.getComponent().getClassName());
        // The first run's controller is dropped so the @After stop cannot destroy it twice if the
        // second run fails early.
        host.service.destroy();
        host.service = null;

        activity = host.start(true);
        // Peeked rather than taken, because startService below takes this same intent from the
        // queue to build the service.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(RecordingService.class.getName(), started.getComponent().getClassName());
        assertEquals(20, AppSettings.getInstance().getGraphMaxPoints());
        // The value "1" chosen earlier must be read back as FAST.
        assertEquals(GraphViewManager.GraphRefreshRate.FAST.refreshRateValue,
                AppSettings.getInstance().getGraphRefreshRateValue());
        host.startService(100, 1000);
        host.showMeter(activity);
        // level sends eight full blocks so the meter's average holds only this tone, and the shown
        // number must be 44 within 1.
        assertEquals(41 + 3, host.level(), 1);
    }
}
