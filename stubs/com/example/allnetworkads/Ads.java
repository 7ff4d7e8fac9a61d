/*
 * Stand-in for the ad service's Ads class (not served here). It shows no ad and does only what the
 * app relies on after an ad: showInter starts the intent (and finishes the activity when asked),
 * showFragmentInterWithNavController navigates; the other calls do nothing.
 */
package com.example.allnetworkads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.navigation.Navigation;

import com.example.allnetworkads.admob.ENUMS;

public final class Ads {
    private Ads() {
    }

    public static void loadInter(Context context, Activity activity) {
    }

    public static void adOnBack(Context context, Activity activity) {
    }

    public static void showInterEmpty(Context context, Activity activity) {
    }

    public static void loadNative(Context context, Activity activity, View container, String appName,
                                  String packageName, ENUMS size, ENUMS color, boolean isFragment) {
    }

    public static void showInter(Context context, Activity activity, Intent intent, boolean isFinish) {
        activity.startActivity(intent);
        if (isFinish) {
            activity.finish();
        }
    }

    public static void showFragmentInterWithNavController(Context context, Activity activity, int id,
                                                          View view, Bundle bundle, boolean isBackStack) {
        if (view != null) {
            Navigation.findNavController(view).navigate(id, bundle);
        }
    }
}
