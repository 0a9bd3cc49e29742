package com.ralsator.sourateyasinmichary;

import android.content.Context;

/**
 * Names of the app's screens, as listed in R.array.activity_000_classes.
 */
public class ActivityNames {

    private ActivityNames() {
    }

    /**
     * The class name (without the package) at that index, or null outside the list.
     */
    public static String getName(Context context, int activityIndex) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        if (activityIndex < 0 || activityIndex >= names.length) {
            return null;
        }
        return names[activityIndex];
    }
}
