package com.ralvavex.karplayer;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one analytics tracker per target. KaraokeApplication initializes it in onCreate, and a
 * new Application replaces the instance, along with its trackers.
 */
public final class AnalyticsTrackers {

    public enum Target {
        APP
    }

    public static final String TRACKING_ID = "YOUR_ANALYTICS_TRACKING_ID";

    private static AnalyticsTrackers sInstance;

    public static synchronized void initialize(Context context) {
        sInstance = new AnalyticsTrackers(context);
    }

    public static synchronized AnalyticsTrackers getInstance() {
        return sInstance;
    }

    private final Map<Target, Tracker> mTrackers = new HashMap<>();
    private final Context mContext;

    private AnalyticsTrackers(Context context) {
        mContext = context;
    }

    /** The tracker is made on first use. */
    public synchronized Tracker get(Target target) {
        if (!mTrackers.containsKey(target))
            mTrackers.put(target, GoogleAnalytics.getInstance(mContext).newTracker(TRACKING_ID));
        return mTrackers.get(target);
    }
}
