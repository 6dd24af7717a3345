package com.car.insurance.music.queen;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the screens hand it their ad slot, and it shows nothing there.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadInto(Activity activity, LinearLayout layout) {
    }

    public static void refresh() {
    }
}
