// Stand-in for the analytics service's tracker, which is not served here: it logs each hit.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    public void send(Map<String, String> params) {
        Log.i("Analytics", "hit " + params);
    }
}
