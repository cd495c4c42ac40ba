/*
 * Sends Google Analytics events through the tracker that the engine singleton supplies. Each
 * method does nothing when the engine has not been created or returns no trackers. report passes
 * category, action and label through unchanged. Both logError variants also write to Logcat under
 * the tag "PromoAds". They then send an event in the "Error" category with the message in the
 * action field.
 */
package pl.weldevo.netigenapi;

import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsManager {
    /**
     * Needs an instance, unlike the static error loggers; the tracker is looked up again on every
     * call, so none is cached here.
     */
    public void report(String category, String action, String label) {
        WeldevoApiEngine engine = WeldevoApiEngine.getInstance();
        if (engine != null) {
            AnalyticsTrackers analyticsTrackers = engine.getAnalytics();
            if (analyticsTrackers != null) {
                Tracker googleTracker = analyticsTrackers.get();
                googleTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .build());
            }
        }
    }

    /**
     * The object's toString result goes into the event label, so o must be non-null; the Logcat
     * line alone would tolerate null through string concatenation.
     */
    public static void logError(Object o, String errorMessage) {
        Log.e("PromoAds", "logError() called with: " + "object = [" + o + "], errorMessage = [" + errorMessage + "]");
        WeldevoApiEngine engine = WeldevoApiEngine.getInstance();
        if (engine != null) {
            AnalyticsTrackers analyticsTrackers = engine.getAnalytics();
            if (analyticsTrackers != null) {
                Tracker googleTracker = analyticsTrackers.get();
                googleTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Error")
                        .setLabel("class :" + o.toString())
                        .setAction("errorMessage :" + errorMessage)
                        .build());
            }
        }
    }


    /**
     * The same as the two-argument variant, but the event has no label.
     */
    public static void logError(String errorMessage) {
        Log.e("PromoAds", "logError() called with: errorMessage = [" + errorMessage + "]");
        WeldevoApiEngine engine = WeldevoApiEngine.getInstance();
        if (engine != null) {
            AnalyticsTrackers analyticsTrackers = engine.getAnalytics();
            if (analyticsTrackers != null) {
                Tracker googleTracker = analyticsTrackers.get();
                googleTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Error")
                        .setAction("errorMessage :" + errorMessage)
                        .build());
            }
        }
    }
}
