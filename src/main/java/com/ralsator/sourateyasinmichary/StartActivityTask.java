package com.ralsator.sourateyasinmichary;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run, e.g. after an interstitial ad (see PlaybackRegistry).
 */
public class StartActivityTask implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public StartActivityTask(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
