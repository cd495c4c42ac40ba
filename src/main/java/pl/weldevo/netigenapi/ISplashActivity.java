package pl.weldevo.netigenapi;

import android.content.Intent;

/**
 * What a splash screen built on BaseSplashActivity tells the library.
 */
public interface ISplashActivity {
    /**
     * Starts the app's own loading; false when nothing was started, so the splash finishes at once.
     */
    boolean setUpLoaderClass();

    Intent getIntentToLaunch();

    boolean loadNewInterstitial();
}
