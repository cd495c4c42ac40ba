package pl.weldevo.netigenapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The banner, the interstitial shown when the splash ends and before settings, and the house ad
 * of WeldevoApiEngine where no interstitial has loaded. getInstance keeps the latest activity,
 * which shows the ads and starts the next screen.
 */
public class AdmobManager {
    private static AdmobManager instance;
    private Activity activity;
    private InterstitialAd interstitialAd;
    private AdView adView;
    private OnAddClosedCallback onAddClosedCallback;

    public static AdmobManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdmobManager();
        }
        if (context instanceof Activity) {
            instance.activity = (Activity) context;
        }
        return instance;
    }

    /**
     * Starts loading the interstitial and asks the engine for the house ad, sized to the screen.
     */
    public void splashScreenOnCreate(Context context) {
        loadInterstitial(context);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        WeldevoApiEngine.getInstance(context).requestAd(windowManager.getDefaultDisplay());
    }

    private void loadInterstitial(Context context) {
        interstitialAd = new InterstitialAd(context.getApplicationContext());
        interstitialAd.setAdUnitId(context.getString(R.string.interstitial_ad_unit_id));
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Shows the interstitial if it has loaded and opens the intent once it closes; otherwise opens
     * the intent at once. The activity that asked is finished when finishActivity is set.
     */
    public void waitOrShowFullScreen(final Intent intent, final boolean loadNewInterstitial,
                                     final boolean finishActivity) {
        final Activity caller = activity;
        Runnable openNext = new Runnable() {
            @Override
            public void run() {
                caller.startActivity(intent);
                if (finishActivity) {
                    caller.finish();
                }
            }
        };
        showInterstitial(loadNewInterstitial, openNext, openNext);
    }

    public void settingsAdLoader(Activity activity) {
        this.activity = activity;
        if (interstitialAd == null) {
            loadInterstitial(activity);
        }
    }

    public void setOnAddClosedCallback(OnAddClosedCallback onAddClosedCallback) {
        this.onAddClosedCallback = onAddClosedCallback;
    }

    /**
     * Shows the interstitial and calls addClosed once it closes. Without one, the house ad is put
     * over the activity's content when the engine has it ready, and notLoaded is called.
     */
    public void showFullScreenAndChangeFragments(boolean loadNewInterstitial) {
        final OnAddClosedCallback callback = onAddClosedCallback;
        showInterstitial(loadNewInterstitial, new Runnable() {
            @Override
            public void run() {
                callback.addClosed();
            }
        }, new Runnable() {
            @Override
            public void run() {
                WeldevoApiEngine engine = WeldevoApiEngine.getInstance(activity);
                if (engine.isAdReady()) {
                    engine.showAdDialog(activity.getFragmentManager(), android.R.id.content);
                }
                callback.notLoaded();
            }
        });
    }

    private void showInterstitial(final boolean loadNewInterstitial, final Runnable onClosed,
                                  Runnable onNotLoaded) {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    onClosed.run();
                    if (loadNewInterstitial) {
                        loadInterstitial(activity);
                    }
                }
            });
            interstitialAd.show();
        } else {
            onNotLoaded.run();
        }
    }

    public void onBannerAdResume(RelativeLayout layout) {
        if (adView == null || adView.getParent() != layout) {
            adView = new AdView(layout.getContext());
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(layout.getContext().getString(R.string.banner_ad_unit_id));
            layout.removeAllViews();
            layout.addView(adView);
            adView.loadAd(new AdRequest.Builder().build());
        }
        adView.resume();
    }

    public void onBannerAdPause() {
        if (adView != null) {
            adView.pause();
        }
    }
}
