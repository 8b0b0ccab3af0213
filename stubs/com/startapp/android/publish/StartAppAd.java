/*
 * Stand-in for StartApp's interstitial ads: with no ad network here there is no splash or
 * back-press ad to show, so these do nothing.
 */
package com.startapp.android.publish;

import android.content.Context;

public class StartAppAd {

    public static void disableSplash() {
    }

    public static void onBackPressed(Context context) {
    }
}
