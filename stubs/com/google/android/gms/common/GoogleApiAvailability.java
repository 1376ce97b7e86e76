// Stand-in for play-services-base's GoogleApiAvailability (com.google.android.gms.common): its error
// dialog is a plain alert with basement's "having trouble with Google Play services" text.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** Every errorCode gets the same text; requestCode is unused, since no resolution is offered. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        CharSequence appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager());
        return new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.common_google_play_services_unknown_issue, appName))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
