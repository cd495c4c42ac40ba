/*
 * Drives the whole app through AppHost. Each test starts at the splash screen with the microphone
 * granted and a GamesApiStub created, and the host is stopped afterwards. The checks look at
 * views, saved files, started intents and log lines rather than at the library's inner state.
 * adShown finds whatever fragment sits in the activity's content root, which is where the house ad
 * is placed.
 */
package pl.weldevo.newsoundmeter;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import pl.weldevo.netigenapi.AdsFragment;
import pl.weldevo.netigenapi.AnalyticsManager;
import pl.weldevo.netigenapi.MoreAppItem;
import pl.weldevo.netigenapi.WeldevoApiEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The house ad, the more-apps page and analytics, from the app's start, with the games API
 * served by its stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final AppHost host = new AppHost();
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        activity = host.start(true);
    }

    @After
    public void stop() {
        host.stop();
    }

    private AdsFragment adShown() {
        // The house ad is added to android.R.id.content, so null here means no ad is on screen.
        return (AdsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void bannerIsPlacedAndHouseAdIsShownBeforeSettingsTapOpensTheStoreAndCloseDismissesIt() throws Exception {
        // After start, the banner layout's first child must already be an AdView.
        assertTrue(((ViewGroup) activity.findViewById(R.id.adsLayout)).getChildAt(0) instanceof AdView);
        AppHost.await(() -> WeldevoApiEngine.getInstance().isAdReady());
        Application application = RuntimeEnvironment.getApplication();
        // The ad picture is saved under the ad_ prefix and the advertised package's name, as
        // BitmapFileManager names it.
        assertTrue(new File(application.getFilesDir(), "weldevo/ad_pl.weldevo.sample.flashlight.png").exists());

        // Drawer entry 3 opens the settings, and the house ad must be shown with its picture
        // drawn.
        AppHost.drawerItem(activity, 3);
        assertNotNull(((ImageView) adShown().getView().findViewById(pl.weldevo.netigenapi.R.id.adImageView)).getDrawable());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragments_placeholder) instanceof AppSettingsFragment);
        // Closing must dismiss the ad without starting any activity.
        adShown().getView().findViewById(pl.weldevo.netigenapi.R.id.closeAdImageView).performClick();
        AppHost.settle(activity);
        assertNull(adShown());
        assertNull(shadowOf(application).getNextStartedActivity());

        // Back, then entry 3 again, brings the ad up a second time for the tap case.
        AppHost.press(activity, android.view.KeyEvent.KEYCODE_BACK);
        AppHost.drawerItem(activity, 3);
        // Tapping the picture must both dismiss the ad and open the store page of the advertised
        // package.
        adShown().getView().findViewById(pl.weldevo.netigenapi.R.id.adImageView).performClick();
        AppHost.settle(activity);
        assertNull(adShown());
        Intent market = shadowOf(application).getNextStartedActivity();
        assertEquals("market://details?id=pl.weldevo.sample.flashlight", market.getData().toString());
    }

    @Test
    public void moreAppsPageListsBundledAndFetchedAppsAndTappingOneOpensTheStore() throws Exception {
        activity.findViewById(R.id.more_button).performClick();
        AppHost.settle(activity);
        // The list is looked up in the whole activity, so the more-apps page must have been
        // created by now.
        ListView list = activity.findViewById(pl.weldevo.viewpager.R.id.more_apps_list);
        // 5 rows are three bundled apps plus two fetched ones, a count the once-a-second refresh
        // must reach.
        AppHost.await(() -> list.getAdapter().getCount() == 5);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            MoreAppItem item = (MoreAppItem) list.getAdapter().getItem(i);
            assertNotNull(item.getIconBitmap());
            names.append(item.name).append(';');
        }
        // Bundled apps come first in their file's order. The fetched two are only checked for
        // presence, as their order follows the engine's map.
        assertTrue(names.toString(), names.toString().startsWith("Sample Compass;Sample Level;Sample Ruler;"));
        assertTrue(names.toString(), names.toString().contains("Sample Timer;") && names.toString().contains("Sample Notes;"));

        // Row 1 is the second bundled app, so its package is the one opened in the store.
        list.performItemClick(null, 1, 1);
        assertEquals("market://details?id=pl.weldevo.sample.level",
                shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void analyticsEventsAndErrorsReachTheTracker() {
        // Both calls are checked through the log lines under the Analytics tag. An error lands in
        // the Error category, with its text after the errorMessage prefix.
        new AnalyticsManager().report("Meter", "calibrate", "3 dB");
        AnalyticsManager.logError(this, "no microphone");
        String hits = ShadowLog.getLogsForTag("Analytics").toString();
        assertTrue(hits, hits.contains("category=Meter") && hits.contains("action=calibrate"));
        assertTrue(hits, hits.contains("category=Error") && hits.contains("errorMessage :no microphone"));
    }
}
