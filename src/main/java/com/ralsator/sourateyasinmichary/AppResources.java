package com.ralsator.sourateyasinmichary;

import android.content.Context;

/**
 * The app's name and colour, for texts and screens that have no own title or colour.
 */
public class AppResources {

    private AppResources() {
    }

    /**
     * The app label from the manifest. The colour the screen uses does not change the text.
     */
    public static String getAppTitle(Context context, int appColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The theme's colorPrimary.
     */
    public static int getAppColor(Context context) {
        return ThemeHelper.resolveColor(context, R.attr.colorPrimary);
    }
}
