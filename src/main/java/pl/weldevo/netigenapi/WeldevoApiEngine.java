/*
 * A process-wide singleton that fetches the list of promoted apps from the games server and splits
 * it into ad entries and more-apps entries. It then loads their images with Picasso, first trying
 * files saved earlier. requestAd and requestMoreApps record what is wanted and start the list
 * download. xmlLoaded then begins whichever image loads were asked for. A ready ad bitmap is
 * handed to AdsFragment by showAdDialog, which reports taps back through adClick and adClose.
 * Flags and counters shared by these methods and by the Picasso callbacks stop the same work from
 * being started twice.
 */
package pl.weldevo.netigenapi;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.Toast;

import com.google.gson.Gson;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class WeldevoApiEngine {
    private static final String MORE_APPS_JSON = "moreapps/moreapps.json";
    private static WeldevoApiEngine instance;
    private final Context context;
    private final String appPackageName;
    /**
     * Set when the list download starts and cleared only by xmlLoadError; while it is set,
     * requests reuse lists already loaded instead of downloading again.
     */
    private boolean isXmlLoadingActive;
    private List<AppInfo> adsInfoList = new ArrayList<>();
    private List<AppInfo> moreAppsInfoList = new ArrayList<>();
    /**
     * Held in a field so the target stays reachable while Picasso keeps it only weakly.
     */
    private Target bitmapLoaderListener;
    private AppInfo currentAppInfo;
    private Map<String, MoreAppItem> moreAppItemMap = new Hashtable<>();
    /**
     * The icon edge in pixels; it defaults to 200 and is capped at 300 by requestMoreApps.
     */
    private int moreAppIconSizeInPixels = 200;
    private RequestCreator requestCreator;
    private boolean isAdReady;
    private boolean loadAd;
    private boolean loadMoreApps;
    /**
     * The number of icon downloads in flight; a new batch of more-apps loads starts only when it
     * is zero.
     */
    private int moreAppsLoadingActiveCounter;
    private boolean isAdLoadingActive;
    private Bitmap adBitmap;
    private BitmapFileManager bitmapFileManager;
    private int screenWidth;
    private int screenHeight;
    /**
     * Filled on the first successful read of the assets JSON.
     */
    private MoreAppItem[] localMoreAppItems;

    private WeldevoApiEngine(Context context) {
        this.context = context;
        appPackageName = context.getPackageName();
        bitmapFileManager = new BitmapFileManager(context);
    }

    /**
     * Only the first call's context is kept; later calls return the existing engine unchanged.
     */
    public static WeldevoApiEngine initialize(Context context) {
        if (instance == null) {
            instance = new WeldevoApiEngine(context);
        }
        return instance;
    }

    /**
     * Returns null until initialize or getInstance(Context) has run, which is why callers such as
     * AnalyticsManager check for null.
     */
    public static WeldevoApiEngine getInstance() {
        return instance;
    }

    public static WeldevoApiEngine getInstance(Context context) {
        if (instance == null) {
            instance = new WeldevoApiEngine(context);
        }
        return instance;
    }

    /**
     * Requires a ready ad bitmap of nonzero width. The fragment's view does not exist yet when the
     * transaction is queued, so the bitmap is stored as pending and applied in onCreateView.
     */
    public boolean showAdDialog(final FragmentManager supportFragmentManager, final int containerViewId) {
        if (adBitmap != null && adBitmap.getWidth() > 0) {
            AdsFragment newFragment = new AdsFragment();
            supportFragmentManager.beginTransaction().replace(containerViewId, newFragment).commitAllowingStateLoss();
            newFragment.sendAdImageBitmap(adBitmap);
            return true;
        } else {
            return false;
        }
    }

    void adClose() {
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the stored context need not be an activity. Any
     * failure, including no app handling the market URI, ends in a toast.
     */
    void adClick() {
        try {
            Intent goToMarket = new Intent(Intent.ACTION_VIEW);
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            goToMarket.setData(Uri
                    .parse("market://details?id=" + currentAppInfo.packageName));
            context.startActivity(goToMarket);
        } catch (Exception e) {
            Toast toast = Toast.makeText(context, "browser not found", Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    private void destroy() {
        destroyAd();
        instance = null;
    }

    /**
     * With adBitmap null again, a later requestAd starts a fresh load.
     */
    private void destroyAd() {
        bitmapLoaderListener = null;
        requestCreator = null;
        if (adBitmap != null) {
            adBitmap.recycle();
            adBitmap = null;
        }
    }

    /**
     * The games API and its images are served at the given addresses; the system property
     * weldevo.games.server points both at another server, such as a local stand-in.
     */
    private static String gamesServer(String defaultAddress) {
        // Both the list address and the image addresses go through this lookup, so one property
        // moves them together.
        return System.getProperty("weldevo.games.server", defaultAddress);
    }

    private void loadXmlData() {
        isXmlLoadingActive = true;
        new DownloadXmlTask().execute(gamesServer("https://api.games.example") + "/v2/games/" + appPackageName);
    }

    /**
     * New entries are appended to the existing lists. Loads start only for the kinds that were
     * requested, and only when none of that kind is already running.
     */
    void xmlLoaded(List<AppInfo> result) {
        if (result.size() > 0) {
            for (AppInfo appInfo : result) {
                if (appInfo.isAd) {
                    adsInfoList.add(appInfo);
                } else {
                    moreAppsInfoList.add(appInfo);
                }
            }
        }
        if (loadAd && !isAdLoadingActive && adsInfoList.size() > 0) {
            loadAd(adsInfoList);
        }
        if (loadMoreApps && moreAppsLoadingActiveCounter == 0 && moreAppsInfoList.size() > 0) {
            loadMoreApps(moreAppsInfoList);
        }
    }

    private void loadMoreApps(List<AppInfo> moreAppsList) {
        for (final AppInfo appInfo : moreAppsList) {
            // Packages that already have an item are skipped; otherwise a saved icon file is used
            // before any network load.
            if (moreAppItemMap.get(appInfo.packageName) == null) {
                // inaczej pobierz ikone w wielkosci moreAppIconSizeInPixels
                final Bitmap bitmap = bitmapFileManager.tryLoadIconBitmap(appInfo.packageName);
                if (bitmap != null) {
                    addMoreAppItem(bitmap, appInfo, appInfo.packageName);
                } else {
                    loadMoreApp(appInfo);
                }
            }
        }

    }

    private void loadMoreApp(final AppInfo appInfo) {
        // Incremented before the fetch. Exactly one of onBitmapLoaded, onBitmapFailed or onError
        // decrements it, so the counter returns to zero when all downloads settle.
        moreAppsLoadingActiveCounter++;
        String baseUrl = gamesServer("https://games.example");
        String url = baseUrl + appInfo.iconLink;
        Picasso picasso = Picasso.with(context);
        // Local to this download, so each icon reaches its own app when several load at once.
        final RequestCreator requestCreator =
                picasso.load(url).resize(moreAppIconSizeInPixels, moreAppIconSizeInPixels);
        final Target bitmapLoaderListener = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                moreAppsLoadingActiveCounter--;
                addMoreAppItem(bitmap, appInfo, appInfo.packageName);
                // Saved after the item is added, so the next run finds the icon through
                // tryLoadIconBitmap.
                bitmapFileManager.saveIconBitmap(bitmap, appInfo.packageName);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                moreAppsLoadingActiveCounter--;
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        Callback callback = new Callback() {
            @Override
            public void onSuccess() {
                // fetch only warms Picasso's cache; into then delivers the cached bitmap to the
                // target.
                requestCreator.into(bitmapLoaderListener);
            }

            @Override
            public void onError() {
                moreAppsLoadingActiveCounter--;
            }
        };
        requestCreator.fetch(callback);
    }

    private void addMoreAppItem(Bitmap bitmap, AppInfo appInfo, String resultId) {
        MoreAppItem item = new MoreAppItem(appInfo);
        item.setIconBitmap(bitmap);
        moreAppItemMap.put(resultId, item);
    }

    private void loadAd(List<AppInfo> result) {
        // Picks an entry at random; the list must not be empty, because nextInt(0) throws. Callers
        // check the size first.
        currentAppInfo = result.get(new Random().nextInt(result.size()));
        // try to load it from the saved files
        adBitmap = bitmapFileManager.tryLoadAdBitmap(currentAppInfo.packageName);
        // return if it is found
        if (adBitmap != null) {
            // A saved file makes the ad ready at once, with no network request.
            isAdReady = true;
            return;
        }
        isAdLoadingActive = true;
        // ad with modified size
        String baseUrl = gamesServer("https://games.example");
        String url = baseUrl + currentAppInfo.fullAdLink;

        Picasso picasso = Picasso.with(context);
        int width, height;
        float aspectRatio = 4.0f / 3.0f;
        float screenAspectRatio = (float) screenWidth / (float) screenHeight;
        // For a 1080x1920 screen, 0.5625 < 1.333, so the ad is 972 wide and 729 high. For
        // 1920x1080, 1.78 >= 1.333, so it is 972 high and 1296 wide.
        if (screenAspectRatio < aspectRatio) {
            // portrait
            width = (int) (screenWidth * 0.9f);
            height = (int) (width / aspectRatio);
        } else {
            height = (int) (screenHeight * 0.9f);
            width = (int) (height * aspectRatio);
        }
        requestCreator = picasso.load(url).resize(width, height);
        bitmapLoaderListener = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                isAdLoadingActive = false;
                // Saved before the ad is marked ready, so later runs take the file path in loadAd.
                bitmapFileManager.saveAdBitmap(bitmap, currentAppInfo.packageName);
                isAdReady = true;
                adBitmap = bitmap;
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                isAdLoadingActive = false;
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                isAdLoadingActive = false;
            }
        };
        Callback callback = new Callback() {
            @Override
            public void onSuccess() {
                isAdLoadingActive = false;
                requestCreator.into(bitmapLoaderListener);
            }

            @Override
            public void onError() {
                isAdLoadingActive = false;
            }
        };
        requestCreator.fetch(callback);
    }

    public void requestAd(Display display) {
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        requestAd(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Once an ad bitmap exists, only the flag is set. Otherwise the screen size is kept for
     * sizing. The first call downloads the list, and later calls load an ad from the list if one
     * is neither loading nor ready.
     */
    public void requestAd(int screenWidth, int screenHeight) {
        loadAd = true;
        if (adBitmap == null) {
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
            if (!isXmlLoadingActive) {
                loadXmlData();
            } else {
                if (!isAdLoadingActive && !isAdReady && adsInfoList.size() > 0) {
                    loadAd(adsInfoList);
                }
            }
        }
    }

    public void requestMoreApps(int moreAppIconSizeInPixels) {
        loadMoreApps = true;
        // A request for 512 becomes 300.
        this.moreAppIconSizeInPixels = Math.min(moreAppIconSizeInPixels, 300);
        if (!isXmlLoadingActive) {
            loadXmlData();
        } else {
            if (moreAppsLoadingActiveCounter == 0 && moreAppsInfoList.size() > 0) {
                loadMoreApps(moreAppsInfoList);
            }
        }
    }

    public boolean isAdReady() {
        return isAdReady;
    }

    /**
     * Clearing the flag lets the next request retry the download.
     */
    public void xmlLoadError() {
        isXmlLoadingActive = false;
    }

    /**
     * Returns the live map, which fills in as icon loads finish; Hashtable synchronizes each
     * access.
     */
    public Map<String, MoreAppItem> getMoreAppsList() {
        return moreAppItemMap;
    }

    public AnalyticsTrackers getAnalytics() {
        if (context != null) {
            return AnalyticsTrackers.getInstance(context);
        }
        return null;
    }

    /**
     * Parses the bundled JSON with Gson once and keeps the array. An IOException returns null
     * without caching, so the next call reads the asset again.
     */
    public MoreAppItem[] getLocalMoreAppsList() {
        if (localMoreAppItems == null) {
            try (InputStream is = context.getAssets().open(MORE_APPS_JSON)) {
                Gson gson = new Gson();
                localMoreAppItems = gson.fromJson( new InputStreamReader(is), MoreAppItem[].class);
                return localMoreAppItems;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return localMoreAppItems;
        }
    }
}
