/*
 * Reads values from a context's theme: resource ids for attributes, colour data for colour
 * attributes, and a ContextThemeWrapper when a theme overlay is to be applied.
 */
package com.car.insurance.music.queen;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads the colours of the app's theme and of the toolbar's theme overlay. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource that a theme attribute points at, or 0 when the theme doesn't set it. */
    public static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a reference attribute is followed to its final value, whose
        // resourceId is returned.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context themed by the given theme overlay. */
    public static Context getThemeOverlay(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getPrimaryColor(Context context) {
        return resolveColor(context, R.attr.colorPrimary);
    }

    /** The theme's accent, or the given colour when it has none. */
    public static int getSwatchColor(Context context, int defaultColor) {
        TypedValue value = new TypedValue();
        // value.data is used only when resolveAttribute reports success.
        return context.getTheme().resolveAttribute(R.attr.colorAccent, value, true) ? value.data : defaultColor;
    }

    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The success result is ignored here, unlike in getSwatchColor.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
