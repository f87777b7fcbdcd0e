/*
 * Builds the shared Database and Preferences objects and the analytics trackers once, when the
 * application process starts, and exposes them through static getters. Those getters return null
 * if they are called before onCreate runs. Also provides helpers that check for a companion
 * license app, build a banner AdView whose load results are only logged, and send analytics events
 * and screen views through the app tracker.
 */
package com.ralvavex.karplayer;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class KaraokeApplication extends Application {

    /**
     * These static fields are set only in onCreate and are shared by every caller in the process.
     */
    private static KaraokeApplication m_application;
    private static Database m_database;
    private static Preferences m_preferences;
    public static final String ADMOB_KEY = "YOUR_ADMOB_AD_UNIT_ID";

    public static KaraokeApplication getApp() {
        return m_application;
    }
    public static Database getDB() {
        return m_database;
    }
    public static Preferences getPrefs() {
        return m_preferences;
    }

    public static boolean keyAppExist(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        try {
            // A missing package throws NameNotFoundException, which yields false, as does a
            // versionCode below 5.
            if( pm.getPackageInfo("com.ralvavex.karplayerlicense", 0).versionCode<5 )
                return false;
            // Returns true only when both packages are signed with matching certificates, so a
            // package of that name from another signer gives false.
            return pm.checkSignatures("com.ralvavex.karplayer","com.ralvavex.karplayerlicense")==PackageManager.SIGNATURE_MATCH;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static AdView createAdView(Context ctx) {
        AdView adv = new AdView(ctx);
        adv.setAdSize(AdSize.SMART_BANNER);
        adv.setAdUnitId(ADMOB_KEY);
        adv.setAdListener(adListener);
        // The emulator is registered as a test device, so requests from it get test ads.
        AdRequest adRequest = new AdRequest.Builder().
                addTestDevice(AdRequest.DEVICE_ID_EMULATOR).
                        addTestDevice("YOUR_TEST_DEVICE_ID").
                        build();
        adv.loadAd(adRequest);
        return adv;
    }

    /**
     * One static listener is shared by every AdView from createAdView. It only logs, including the
     * error code when a load fails.
     */
    private static AdListener adListener = new AdListener() {
        @Override
        public void onAdFailedToLoad(int errorCode) {
            Util.ErrorLog("Advertisement failed to load: code " + errorCode);
        }
        @Override
        public void onAdLoaded() {
            Util.DebugLog("Advertisement loaded");
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        m_application = this;
        m_database = new Database(this);
        m_preferences = new Preferences(this);
        AnalyticsTrackers.initialize(this);
    }

    public static void sendAnalytics(String category, String action, String label) {
        Tracker t = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
        t.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    public static void sendAnalyticsScreen(String screenName) {
        Tracker t = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
        // The screen name stays set on the shared tracker, so later hits from any caller carry it
        // too.
        t.setScreenName(screenName);
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
