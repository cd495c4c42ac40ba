/*
 * Main sound meter screen. It passes each level from SPLReady to a DetectorManager and runs a left
 * drawer menu, a settings fragment, a pager fragment for rating and more apps, banner and
 * full-screen ads, and a recording service. Fragments are committed only between onStart and
 * onStop, which is what canCommitFragments tracks. The recording service starts once RECORD_AUDIO
 * is held, at creation or on each restart, and onStop stops it unless the stop follows the user's
 * own orientation switch. Back leaves the full-screen graph, the drawer, the settings and the
 * pager in that order. At the main screen the first Back shows the rating page and the second
 * leaves.
 */
package pl.weldevo.newsoundmeter;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import pl.weldevo.netigenapi.AdmobManager;
import pl.weldevo.netigenapi.AnalyticsTrackers;
import pl.weldevo.netigenapi.OnAddClosedCallback;
import pl.weldevo.netigenapi.Utils;
import pl.weldevo.newsoundmeter.services.RecordingService;
import pl.weldevo.newsoundmeter.utilities.SPLDisplayActivity;
import pl.weldevo.viewpager.ViewPagerFragment;

public class MainActivity extends SPLDisplayActivity {


    private static final String SETTINGS_KEY = "settingsMetalDetector";
    /**
     * Because this is static, it outlives the instance, so an instance created again for the
     * requested orientation still knows the graph is full screen.
     */
    private static boolean isFullScreenGraphMode = false;
    /**
     * Set when Back opens the rating page. The next Back then takes the default handling, which
     * leaves the activity. openViewPager clears it.
     */
    private boolean shouldBeClosed = false;
    private Activity activity;
    private DetectorManager detectorManager;

    private DrawerLayout drawerMenuLayout;
    private ListView drawerMenuList;
    private FragmentTransaction fragmentTransaction;
    private ViewPagerFragment viewPagerFragment;
    private boolean canCommitFragments;
    /**
     * Set only after RECORD_AUDIO is found or granted. startRecordService does nothing while this
     * is false.
     */
    private boolean audioPermissionGranted = false;


    /**
     * Positions follow the order of leftMenuItemsArraySoundmeter. Each choice also closes the
     * drawer, and any other position only closes it.
     */
    private final AdapterView.OnItemClickListener drawerMenuClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            switch (position) {

                case 0:
                    openRateUs();
                    closeDrawerMenu();
                    break;
                case 1:
                    openMoreApps();
                    closeDrawerMenu();
                    break;
                case 2:
                    openRating();
                    closeDrawerMenu();
                    break;
                case 3:
                    openSettings();
                    closeDrawerMenu();
                    break;
                case 4:
                    openAbout();
                    closeDrawerMenu();
                    break;
                case 5:

                    SoundMeterUtils.showDialog(Const.HELP_DIALOG, activity);
                    closeDrawerMenu();
                    break;


                default:
                    closeDrawerMenu();
                    break;
            }
        }
    };
    /**
     * Set by changeGraphMode so that the onStop following the orientation request keeps the
     * recording service running. onStop clears it again.
     */
    private boolean orientationChangedByUser;
    /**
     * Set when the settings interstitial is closed. onResume then shows the settings fragment and
     * clears the flag.
     */
    private boolean openSettingsOnRestart = false;
    private AppSettingsFragment appSettingsFragment;
    private RelativeLayout bannerLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_metal_detector);

        activity = this;

        initDrawerMenu();
        initViewManager();
        initButtons();


        // When AppSettings reports the service as active, the permission check and service start
        // are skipped here. onRestart still runs them later.
        if (!AppSettings.getInstance().getServiceActive()) {
            checkForGrantedPermission();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passes the teardown on to the manager that initViewManager created.
        detectorManager.onDestroy();
    }


    private void initButtons() {
        GlowButton rateUsButton = findViewById(R.id.rate_us_button);
        rateUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showDialog(Const.RATE_US_DIALOG, activity);

            }
        });

        GlowButton calibrateButton = findViewById(R.id.calibrate_button);
        calibrateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calibrate();

            }
        });

        GlowButton moreButton = findViewById(R.id.more_button);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMoreApps();

            }
        });

        initResizeGraphViewButton();

        // The ads button may be absent from the layout, so the listener is attached only when the
        // lookup finds it.
        if (findViewById(R.id.adsButton) != null)
            findViewById(R.id.adsButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.openMarketLink(activity, getString(R.string.ads_button_package_name));
                }
            });
    }


    private void initResizeGraphViewButton() {
        ImageView resizeGraphView = findViewById(R.id.graphResizeImage);
        resizeGraphView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeGraphMode();

            }
        });
    }

    private void changeGraphMode() {
        // Each call toggles between the landscape full-screen graph and portrait. Back in
        // full-screen mode calls this too, to return to portrait.
        isFullScreenGraphMode = !isFullScreenGraphMode;
        orientationChangedByUser = true;
        if (isFullScreenGraphMode) {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Settings are not shown directly here. loadAds shows an interstitial first, and its callbacks
     * decide when the fragment appears.
     */
    private void openSettings() {



        loadAds();

    }

    private void showSettings() {
        // After onStop a commit is refused, and the request then has no effect.
        if (canCommitFragments) {
            fragmentTransaction = getFragmentManager().beginTransaction();
            appSettingsFragment = new AppSettingsFragment();
            // The settings fragment reports preference changes to detectorManager.
            appSettingsFragment.setCustomPreferenceListener(detectorManager);
            fragmentTransaction.replace(R.id.fragments_placeholder, appSettingsFragment).commit();
        }
    }

    private void loadAds() {

        AdmobManager admobManager = AdmobManager.getInstance(this);
        admobManager.settingsAdLoader(this);

        // If the ad is closed, settings wait for onResume through openSettingsOnRestart. If no ad
        // was loaded, settings open right away.
        admobManager.setOnAddClosedCallback(new OnAddClosedCallback() {
            @Override
            public void addClosed() {
                openSettingsOnRestart=true;
            }

            @Override
            public void notLoaded() {
                showSettings();
            }
        });
        admobManager.showFullScreenAndChangeFragments(true);

    }

    private void calibrate() {
        SoundMeterUtils.showDialog(Const.CALIBRATE_DIALOG, this);
    }

    private void openRateUs() {
        Utils.openMarketLink(activity, activity.getPackageName());
    }

    private void initDrawerMenu() {
        String[] drawerMenuItems = getResources().getStringArray(R.array.leftMenuItemsArraySoundmeter);
        drawerMenuList = findViewById(R.id.left_drawer);
        drawerMenuLayout = findViewById(R.id.drawer_layout);
        drawerMenuLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Raises the drawer above the other children and redraws on every slide step, so
                // it stays in front while it moves.
                drawerMenuLayout.bringChildToFront(drawerView);
                drawerMenuLayout.requestLayout();
                drawerMenuLayout.invalidate();

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Level processing and the banner pause while the drawer is open. They resume when
                // it closes.
                detectorManager.onPause();
                onBannerAdPause();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                detectorManager.onResume();
                onBannerAdResume();
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        drawerMenuList.setAdapter(new ArrayAdapter<>(this, R.layout.drawer_list_item, drawerMenuItems));

        drawerMenuList.setOnItemClickListener(drawerMenuClickListener);


        ImageView settingsButton = findViewById(R.id.setting_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHideDrawerMenu();
            }
        });
    }

    private void showHideDrawerMenu() {
        if (isDrawerMenuOpen()) {
            closeDrawerMenu();
        } else {
            openDrawerMenu();
        }
    }

    private void openDrawerMenu() {

        drawerMenuLayout.openDrawer(drawerMenuList);

    }

    private void initViewManager() {
        detectorManager = new DetectorManager(this);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        SurfaceView surfaceView = findViewById(R.id.surfaceView);
        RelativeLayout surfaceViewRelativeLayout = findViewById(R.id.surfaceViewRelativeLayout);
        // The surface container is made a square as wide as the screen, for example 1080x1080 px
        // on a display 1080 px wide. GraphViewManager subtracts this same width when it sizes its
        // marker.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surfaceViewRelativeLayout.getLayoutParams();
        layoutParams.width = metrics.widthPixels;
        layoutParams.height = metrics.widthPixels;
        surfaceViewRelativeLayout.setLayoutParams(layoutParams);

        // The surface is handed to the manager only after its container has its final size.
        detectorManager.initSurfaceView(surfaceView);
    }

    @Override
    protected void onPause() {
        // Pauses the manager and the banner before the superclass call.
        detectorManager.onPause();
        AdmobManager.getInstance(this).onBannerAdPause();
        super.onPause();
    }

    @Override
    protected void SPLReady(double SPL) {

        detectorManager.onSPLDataChanged(((float) SPL));

    }

    public void buttonClick(View view) {
        // The view's tag must be a String. A null tag makes the switch throw NullPointerException.
        // Only "RateUsYes" has an action.
        String id = (String) view.getTag();

        switch (id) {
            case "RateUsYes":
                Utils.openMarketLink(this, getPackageName());
                break;

            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        detectorManager.onResume();
        onBannerAdResume();

        // Shows the settings that were held back while the interstitial was open. This runs after
        // onStart, when commits are allowed again.
        if(openSettingsOnRestart){
            showSettings();
            openSettingsOnRestart=false;
        }

    }

    private void onBannerAdResume() {

        // The banner area is the smart banner height for this device plus 2 px. It is set again on
        // every resume and on every drawer close.
        int heightInPixel = AdSize.SMART_BANNER.getHeightInPixels(this) + 2;
        bannerLayout = findViewById(R.id.adsLayout);
        RelativeLayout.LayoutParams bannerLayoutParams = (RelativeLayout.LayoutParams) bannerLayout.getLayoutParams();
        bannerLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        bannerLayoutParams.height = heightInPixel;
        bannerLayout.setGravity(Gravity.TOP);
        bannerLayout.setLayoutParams(bannerLayoutParams);

        AdmobManager.getInstance(this).onBannerAdResume(bannerLayout);

    }

    private void onBannerAdPause() {
        AdmobManager.getInstance(this).onBannerAdPause();

    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        // true marks the key as handled. Only the paths that call super return its result instead.
        boolean value = true;
        switch (keycode) {
            case KeyEvent.KEYCODE_MENU:
                showHideDrawerMenu();
                break;
            case KeyEvent.KEYCODE_BACK:
                // Each press undoes one open state, starting with the innermost. Example: in
                // portrait with the drawer open, one press closes the drawer. With nothing open,
                // the next press shows the rating page and sets shouldBeClosed, and the press
                // after that exits even though the pager is still shown.
                if (isFullScreenGraphMode) {
                    changeGraphMode();
                } else if (isDrawerMenuOpen()) {
                    closeDrawerMenu();
                } else if (isSettingsOpened()) {
                    closeSettings();
                } else if (shouldBeClosed) {
                    value = super.onKeyDown(keycode, e);
                } else if (isViewPagerOpened()) {
                    closeViewPagerFragment();
                } else {

                    openRating();
                    shouldBeClosed = true;
                }
                break;
            default:
                value = super.onKeyDown(keycode, e);
                break;

        }
        return value;
    }


    private void closeSettings() {

        // Removal needs a committable state. The filter broadcast below is sent either way.
        if (appSettingsFragment != null && canCommitFragments) {
            fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.remove(appSettingsFragment);
            fragmentTransaction.commit();
            appSettingsFragment = null;
        }

        // Sends the current getAFilter() value to RecordingService by broadcast each time settings
        // close, so a change made there reaches the running service.
        Intent filterIntent = new Intent(RecordingService.ACTION_FILTER);
        filterIntent.putExtra(RecordingService.FILTER_ARG, AppSettings.getInstance().getAFilter());
        sendBroadcast(filterIntent);
    }


    private boolean isSettingsOpened() {
        // Settings count as open while this field holds the fragment. closeSettings clears the
        // field only when it could commit.
        return appSettingsFragment != null;
    }


    private void closeDrawerMenu() {
        drawerMenuLayout.closeDrawer(drawerMenuList);
    }


    private boolean isDrawerMenuOpen() {
        return drawerMenuLayout.isDrawerOpen(drawerMenuList);
    }

    public void openAbout() {
        // Closing the settings first also sends the filter broadcast.
        if (isSettingsOpened()) {
            closeSettings();
        }

        Utils.showDialog(Const.ABOUT_DIALOG, activity);

    }

    public void openMoreApps() {
        // Page 1 is chosen before openViewPager creates the fragment. openRating uses page 0 the
        // same way.
        ViewPagerFragment.setCurrentItem(1);
        openViewPager();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Fragment commits are allowed from here until onStop.
        canCommitFragments = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        canCommitFragments = false;

        // The user's own rotation keeps the service running through this one stop. Any other stop
        // ends recording, and onRestart starts it again.
        if (orientationChangedByUser) {
            orientationChangedByUser = false;
        } else {
            stopRecordService();
        }
    }

    private void openViewPager() {
        try {

            if (canCommitFragments) {
                fragmentTransaction = getFragmentManager().beginTransaction();
                viewPagerFragment = new ViewPagerFragment();
                fragmentTransaction.replace(R.id.fragments_placeholder, viewPagerFragment).commit();
                // Only the rating page that Back itself shows makes the next Back exit.
                shouldBeClosed = false;
            }
        } catch (Exception e) {
            Tracker tracker = AnalyticsTrackers.getInstance(activity).get();
            tracker.send(new HitBuilders.EventBuilder()

                    .setCategory("Catch exception")
                    .setLabel("openViewPager(): " + e.getMessage())
                    .build());
        }
    }

    private boolean isViewPagerOpened() {
        return (viewPagerFragment != null);
    }

    private void openRating() {
        ViewPagerFragment.setCurrentItem(0);
        openViewPager();
    }

    private void closeViewPagerFragment() {
        if (viewPagerFragment != null && canCommitFragments) {
            fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.remove(viewPagerFragment);
            fragmentTransaction.commit();
            viewPagerFragment = null;
        }
    }


    /**
     * Starts the service at once when the permission is already held. Otherwise it requests the
     * permission with code 0, and the start happens in onRequestPermissionsResult.
     */
    private void checkForGrantedPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    0);
        } else {
            audioPermissionGranted = true;
            startRecordService();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // The request code is not checked, since only one request is made. An empty result, as
        // when the request is interrupted, counts as denied and closes the activity.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            audioPermissionGranted = true;
            startRecordService();
        } else {

            Toast.makeText(this, "This app won't work without Microphone permission", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop has stopped the service by now, so restarting checks the permission again and
        // restarts recording.
        checkForGrantedPermission();
    }

    private void startRecordService() {
        // Does nothing until this instance has found or been granted the permission.
        if(audioPermissionGranted) {
            Intent intent = new Intent(getApplicationContext(), RecordingService.class);
            startService(intent);
        }
    }

    private void stopRecordService() {
            // Stops the service with no check; stopping a service that is not running has no
            // effect.
            Intent intent = new Intent(getApplicationContext(), RecordingService.class);
            stopService(intent);
    }


}
