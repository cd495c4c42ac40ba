/*
 * Holds one Google Analytics tracker for the whole process, built from the app_tracker XML
 * configuration. It is created lazily behind a synchronized singleton. The tracker is stored under
 * the single APP target. get() repeats init, so a tracker is created only when it is missing.
 */
package pl.weldevo.netigenapi;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsTrackers {

    /**
     * Created by the first getInstance call; later calls ignore their context.
     */
    private static AnalyticsTrackers sInstance;

    public static synchronized AnalyticsTrackers getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AnalyticsTrackers(context);
        }

        return sInstance;
    }

    public enum Target {
        APP
    }

    private final Map<Target, Tracker> mTrackers = new HashMap<Target, Tracker>();
    private final Context mContext;

    private AnalyticsTrackers(Context context) {
        // The application context is kept rather than the caller's, so no activity is held for the
        // life of the process.
        mContext = context.getApplicationContext();
        init();
    }

    public synchronized Tracker get() {
        init();
        return mTrackers.get(Target.APP);
    }

    private void init() {
        if (!mTrackers.containsKey(Target.APP)) {
            Tracker tracker;
            // Switches on a constant whose only enum value is APP, so the default branch cannot be
            // reached.
            switch (Target.APP) {
                case APP:
                    tracker = GoogleAnalytics.getInstance(mContext).newTracker(R.xml.app_tracker);
                    mTrackers.put(Target.APP, tracker);
                    break;

                default:
                    throw new IllegalArgumentException("Unhandled analytics target " + Target.APP);
            }
        }
    }
}
