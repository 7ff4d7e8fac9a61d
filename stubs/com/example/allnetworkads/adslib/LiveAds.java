/* Stand-in for the ad service's remote ad settings (not served here): it fetches nothing. */
package com.example.allnetworkads.adslib;

import android.content.Context;

public final class LiveAds {
    private LiveAds() {
    }

    public static void getLiveAds(Context context, String packageName) {
    }
}
