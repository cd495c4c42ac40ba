/*
 * Drives the main screen through clicks, key presses, drawer taps and preference listeners. It
 * then checks the shown fragment, dialogs, requested orientation, started intents and broadcasts.
 * Each test starts from AppHost.start with the microphone granted, which clears the app's static
 * state first, and AppHost.stop tears the run down. The main looper is idled after each action so
 * posted work runs before the asserts.
 */
package pl.weldevo.newsoundmeter;

import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;

import com.jjoe64.graphview.GraphView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pl.weldevo.viewpager.ViewPagerFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen as the user drives it: settings, the full-screen graph, the drawer and Back,
 * rating and About.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final AppHost host = new AppHost();
    /**
     * Reassigned in the landscape test to the instance the controller holds after the
     * configuration change.
     */
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        activity = host.start(true);
    }

    @After
    public void stop() {
        host.stop();
    }

    /**
     * A fragment still found in the placeholder but no longer added counts as closed, so this
     * returns null for it as well as for an empty placeholder.
     */
    private Fragment shownFragment() {
        Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.fragments_placeholder);
        return fragment != null && fragment.isAdded() ? fragment : null;
    }

    private Preference preference(String key) {
        return ((AppSettingsFragment) shownFragment()).findPreference(key);
    }

    private String nextStartedUri() {
        return shadowOf(activity).getNextStartedActivity().getData().toString();
    }

    /**
     * Sends a broadcast with action lepSent carrying the value in lepArg, then idles the main
     * looper so receivers registered on it handle the reading before the test reads the graph.
     */
    private void spl(double value) {
        activity.sendBroadcast(new Intent("lepSent").putExtra("lepArg", value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsStoreTheRefreshRateRebuildTheGraphAndOpenMailMoreAppsAndAbout() {
        // After two readings the first series' highest x is 1. After the refresh rate changes it
        // must be back at 0, which shows the graph was rebuilt.
        spl(50);
        spl(50);
        GraphView graph = activity.findViewById(R.id.graphView);
        assertEquals(1, graph.getSeries().get(0).getHighestValueX(), 0);

        AppHost.drawerItem(activity, 3);
        assertTrue(shownFragment() instanceof AppSettingsFragment);
        // "3" is expected to map to SLOW, as "1" maps to FAST in the settings test.
        AppHost.choose(activity, "chart_refresh_rate", "3");
        assertEquals(GraphViewManager.GraphRefreshRate.SLOW.refreshRateValue,
                AppSettings.getInstance().getGraphRefreshRateValue());
        assertEquals(0, graph.getSeries().get(0).getHighestValueX(), 0);

        Preference contact = preference("contact_developer");
        contact.getOnPreferenceClickListener().onPreferenceClick(contact);
        // The mail action must start a chooser whose wrapped intent is ACTION_SEND.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        Preference moreApps = preference("more_apps");
        // More apps replaces settings with the pager on page 1, so settings are opened again from
        // the drawer before About is tried.
        moreApps.getOnPreferenceClickListener().onPreferenceClick(moreApps);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) shownFragment().getView()).getCurrentItem());
        AppHost.drawerItem(activity, 3);
        Preference info = preference("info");
        // About must show a dialog with the version and leave no fragment in the placeholder.
        info.getOnPreferenceClickListener().onPreferenceClick(info);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppHost.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Version 1.0"));
        assertNull(shownFragment());
    }

    @Test
    public void maxPointsKeepTheOldValueWhenNotANumber() {
        AppHost.drawerItem(activity, 3);
        AppHost.choose(activity, "chart_max_points", "50");
        assertEquals(50, AppSettings.getInstance().getGraphMaxPoints());
        // A value that is not a number must leave the stored 50 in place.
        AppHost.choose(activity, "chart_max_points", "many");
        assertEquals(50, AppSettings.getInstance().getGraphMaxPoints());
    }

    @Test
    public void fullScreenGraphShowsInLandscapeAndBackLeavesIt() {
        // The click only requests landscape, and Robolectric does not rotate on request. So the
        // test switches the qualifiers and applies the configuration change itself, then settles
        // so layout runs.
        activity.findViewById(R.id.graphResizeImage).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        activity = host.main.configurationChange().visible().get();
        AppHost.settle(activity);
        GraphView graph = activity.findViewById(R.id.graphView);
        assertEquals(View.GONE, activity.findViewById(R.id.surfaceViewRelativeLayout).getVisibility());
        // In landscape the meter's layout is gone and the graph must fill more than half the
        // window's height.
        assertTrue(graph.isShown() && graph.getHeight() > activity.getWindow().getDecorView().getHeight() / 2);

        // Back leaves graph mode by asking for portrait again instead of finishing.
        AppHost.press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void settingButtonAndMenuKeyToggleTheDrawer() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        View list = activity.findViewById(R.id.left_drawer);
        activity.findViewById(R.id.setting_button).performClick();
        // Settle is needed because the drawer animates open and closed, and isDrawerOpen is only
        // true once the animation ends.
        AppHost.settle(activity);
        assertTrue(drawer.isDrawerOpen(list));
        AppHost.press(activity, KeyEvent.KEYCODE_MENU);
        AppHost.settle(activity);
        assertFalse(drawer.isDrawerOpen(list));
        AppHost.press(activity, KeyEvent.KEYCODE_MENU);
        AppHost.settle(activity);
        assertTrue(drawer.isDrawerOpen(list));
    }

    @Test
    public void drawerEntriesRateOpenMoreAppsRatingSettingsAndAbout() {
        AppHost.drawerItem(activity, 0);
        assertEquals("market://details?id=pl.weldevo.newsoundmeter", nextStartedUri());
        AppHost.drawerItem(activity, 1);
        assertEquals(1, ((ViewPager) shownFragment().getView()).getCurrentItem());
        AppHost.drawerItem(activity, 2);
        assertEquals(0, ((ViewPager) shownFragment().getView()).getCurrentItem());
        AppHost.drawerItem(activity, 3);
        assertTrue(shownFragment() instanceof AppSettingsFragment);
        AppHost.drawerItem(activity, 4);
        String about = AppHost.text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(about, about.contains("Sound Meter") && about.contains("Version 1.0"));
    }

    @Test
    public void backClosesGraphModeDrawerSettingsPagerThenShowsRatingOnceThenExits() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        View list = activity.findViewById(R.id.left_drawer);
        activity.findViewById(R.id.more_button).performClick();
        AppHost.drawerItem(activity, 3);
        drawer.openDrawer(list, false);
        activity.findViewById(R.id.graphResizeImage).performClick();

        AppHost.press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(drawer.isDrawerOpen(list));
        AppHost.press(activity, KeyEvent.KEYCODE_BACK);
        AppHost.settle(activity);
        assertFalse(drawer.isDrawerOpen(list));
        assertTrue(shownFragment() instanceof AppSettingsFragment);
        // Closing settings must also have sent a FilterAction broadcast.
        AppHost.press(activity, KeyEvent.KEYCODE_BACK);
        assertNull(shownFragment());
        assertTrue(shadowOf(activity).getBroadcastIntents().stream()
                .anyMatch(intent -> "FilterAction".equals(intent.getAction())));
        // A further Back still shows nothing. The one after it brings up the pager at its rating
        // page instead of finishing, and only the last Back finishes.
        AppHost.press(activity, KeyEvent.KEYCODE_BACK);
        assertNull(shownFragment());
        AppHost.press(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(shownFragment() instanceof ViewPagerFragment);
        assertEquals(0, ((ViewPager) shownFragment().getView()).getCurrentItem());
        assertFalse(activity.isFinishing());
        AppHost.press(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateUsDialogAndRatingPageOpenTheStore() {
        // The rate_us_button dialog and the RateUsYes view on the rating page must both open the
        // app's store page.
        activity.findViewById(R.id.rate_us_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.text(dialog.getWindow().getDecorView()).contains("Rate us"));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=pl.weldevo.newsoundmeter", nextStartedUri());

        AppHost.drawerItem(activity, 2);
        shownFragment().getView().findViewWithTag("RateUsYes").performClick();
        assertEquals("market://details?id=pl.weldevo.newsoundmeter", nextStartedUri());
    }
}
