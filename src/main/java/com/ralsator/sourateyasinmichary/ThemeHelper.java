package com.ralsator.sourateyasinmichary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
public class ThemeHelper {

    private ThemeHelper() {
    }

    /**
     * The style or resource a theme attribute points to, 0 when the theme does not set it.
     */
    public static int resolveThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context with the theme (e.g. a toolbar theme overlay) applied on top of its own.
     */
    public static Context themeContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * Colour of icons on a toolbar with this theme: colorControlNormal, else the primary text
     * colour.
     */
    public static int getIconColor(Context context) {
        int textColor = resolveColor(context, android.R.attr.textColorPrimary, Color.BLACK);
        return resolveColor(context, R.attr.colorControlNormal, textColor);
    }

    /**
     * The colour dimmed by the theme's disabled alpha, as for an indicator that is off.
     */
    public static int blend(Context context, int color) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return ColorUtils.setAlphaComponent(color, Math.round(Color.alpha(color) * alpha));
    }

    /**
     * The colour a theme attribute holds, 0 when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        return resolveColor(context, attr, 0);
    }

    private static int resolveColor(Context context, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }
}
