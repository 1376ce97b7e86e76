// Stand-in for the Facebook SDK's FacebookSdk (com.facebook): it only keeps the application context,
// which com.facebook.internal.FacebookInitProvider gives it at start-up, as the real SDK's provider does.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized Context getApplicationContext() {
        if (applicationContext == null) throw new IllegalStateException("The Facebook SDK has not been initialized");
        return applicationContext;
    }
}
