// Stand-in for the ad service's AdListener, which is not served here: only the members the app calls.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
