package com.vallario.songs;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public class ScreenUtils {

    /** True on large and extra-large screens. */
    public static boolean isLargeScreen(Context context) {
        // screenLayout packs other flags besides the size, so the size bits must be masked out
        // first.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Relies on the size constants rising from small to extra-large, with undefined below them
        // all.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The width of the screen in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The resource that the theme's attribute points at, or 0 when the theme lacks it. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so resourceId is the final resource rather than another
        // attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The wrapper applies the theme on top of the given context's own theme.
     */
    public static Context getThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /** The colour of the attribute in the context's theme, or 0 when it has none. */
    public static int getThemeColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            // An absent attribute also gives 0, so a colour that really is 0 reads the same as a
            // missing one.
            return values.getColor(0, 0);
        } finally {
            // TypedArrays are pooled and must be given back after use.
            values.recycle();
        }
    }

    /** The theme's primary text colour, which reads on its background. */
    public static int getContrastColor(Context themedContext) {
        int color = getThemeColor(themedContext, android.R.attr.textColorPrimary);
        // Any 0, including a fully transparent primary text colour, falls back to white.
        return color != 0 ? color : Color.WHITE;
    }

    /** The colour halfway between the given one and the theme's primary colour. */
    public static int blendColor(Context themedContext, int color) {
        // A ratio of 0.5 weighs both colours equally; without colorPrimary in the theme the blend
        // goes halfway toward transparent black.
        return ColorUtils.blendARGB(color, getThemeColor(themedContext, R.attr.colorPrimary), 0.5f);
    }
}
