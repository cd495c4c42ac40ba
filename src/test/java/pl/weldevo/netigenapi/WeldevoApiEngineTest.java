/*
 * Each test starts from cleared process state and an engine initialized on the test application.
 * The games address is read from a system property, which stop clears. The first test feeds a list
 * straight into xmlLoaded, with bitmaps saved beforehand. The second lets a real download fail and
 * then retries once a GamesApiStub exists.
 */
package pl.weldevo.netigenapi;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import pl.weldevo.newsoundmeter.AppHost;
import pl.weldevo.stubs.GamesApiStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the house ad and the more-apps list rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class WeldevoApiEngineTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private WeldevoApiEngine engine;
    private GamesApiStub games;

    @Before
    public void start() throws Exception {
        AppHost.newProcess();
        // Nothing listens here, so a download fails at once.
        System.setProperty("weldevo.games.server", "http://127.0.0.1:9");
        engine = WeldevoApiEngine.initialize(application);
    }

    @After
    public void stop() {
        System.clearProperty("weldevo.games.server");
        if (games != null) {
            games.stop();
        }
    }

    private static AppInfo app(String packageName, boolean isAd) {
        AppInfo appInfo = new AppInfo();
        appInfo.packageName = packageName;
        appInfo.isAd = isAd;
        // Paths that are never downloaded here, so the assertions hold only if the bitmaps come
        // from the saved files.
        appInfo.iconLink = "/missing/icon.png";
        appInfo.fullAdLink = "/missing/ad.png";
        return appInfo;
    }

    @Test
    public void loadedListIsSplitIntoAdsAndMoreAppsAndSavedBitmapsAreUsedWithoutDownload() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        BitmapFileManager files = new BitmapFileManager(application);
        // The ad app gets both an ad picture and an icon, the plain app only an icon.
        files.saveAdBitmap(bitmap, "pl.example.ad");
        files.saveIconBitmap(bitmap, "pl.example.app");
        files.saveIconBitmap(bitmap, "pl.example.ad");

        engine.requestAd(400, 300);
        // One entry of each kind; the ad entry must not appear among the more-apps, which hold
        // only pl.example.app.
        engine.xmlLoaded(Arrays.asList(app("pl.example.ad", true), app("pl.example.app", false)));
        assertTrue(engine.isAdReady());
        engine.requestMoreApps(64);
        assertEquals(Arrays.asList("pl.example.app"), Arrays.asList(engine.getMoreAppsList().keySet().toArray()));
        // Width 40 shows that the icon is the 40 by 30 bitmap read back from its file.
        assertEquals(40, engine.getMoreAppsList().get("pl.example.app").getIconBitmap().getWidth());
    }

    @Test
    public void failedListDownloadLetsALaterRequestTryAgain() throws Exception {
        engine.requestAd(400, 300);
        // Waits for a line under the PromoAds tag, gives the task time to finish, then runs the
        // main looper so its result has been delivered.
        AppHost.await(() -> !ShadowLog.getLogsForTag("PromoAds").isEmpty());
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(engine.isAdReady());

        games = new GamesApiStub();
        engine.requestAd(400, 300);
        // Success on the second request shows that the failed one did not block a later try.
        AppHost.await(engine::isAdReady);
    }
}
