// Stand-in for Google Analytics (com.google.android.gms.analytics), which needs Google Play services
// and sends hits to Google: this one makes trackers from their XML configuration and sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics(context);
        return instance;
    }

    /** A tracker configured by an XML resource (e.g. R.xml.global_tracker). */
    public Tracker newTracker(int configResId) {
        return new Tracker(context, configResId);
    }
}
