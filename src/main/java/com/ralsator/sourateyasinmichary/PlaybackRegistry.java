package com.ralsator.sourateyasinmichary;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad and analytics services, which are not part of this app. Its calls do
 * nothing visible: no ad is loaded or shown, nothing is registered or reported. The one call
 * with an effect, showInterstitialThen, runs the follow-up task at once, as after a closed ad.
 */
public class PlaybackRegistry {

    private PlaybackRegistry() {
    }

    /**
     * Would fill the screen's ad layout; the layout is left as it is.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would allow the next interstitial ad to show.
     */
    public static void resetInterstitial() {
    }

    /**
     * Would show an interstitial ad first; runs the task right away.
     */
    public static void showInterstitialThen(Activity activity, Runnable then) {
        if (then != null) {
            then.run();
        }
    }

    /**
     * Would drop what the services keep for the activity; any activity is accepted.
     */
    public static void unregister(Activity activity) {
    }
}
