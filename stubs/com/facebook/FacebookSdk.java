// Stand-in for the Facebook SDK's FacebookSdk (com.facebook). The real SDK is initialized at start-up
// by a content provider that its own manifest declares; this one needs no initializing and hands out
// the application of the running process.
package com.facebook;

import android.app.ActivityThread;
import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static Context getApplicationContext() {
        return ActivityThread.currentApplication();
    }
}
