/*
 * Static helpers for the app's display name, taking the label's string resource when there is one
 * and otherwise the package manager's label.
 */
package com.car.insurance.music.queen;

import android.content.Context;

/** The app's own name, for the texts that the screens share. */
public final class AppInfo {

    /**
     * Private constructor: the class has only static members, so no instance is made.
     */
    private AppInfo() {
    }

    /** The string resource of the app's label, or 0 when the label is not a resource. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appNameResId) {
        if (appNameResId != 0) {
            return context.getString(appNameResId);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
