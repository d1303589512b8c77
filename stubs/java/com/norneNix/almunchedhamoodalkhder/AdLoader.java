/*
 * STAND-IN: the ad service. Ads are not rebuilt here: this loads no ad into the screens' ad
 * layouts, and where a screen asks for an interstitial before it opens another screen, it runs
 * that pending start at once.
 */
package com.norneNix.almunchedhamoodalkhder;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader
    {
        private AdLoader()
            {
            }

        /** Would fill the screen's ad layout; no ad is loaded, the layout stays as it is. */
        public static void loadAd(Activity activity, LinearLayout adLayout)
            {
            }

        /** Would show an interstitial first; runs the pending start at once. */
        public static void showInterstitial(Activity activity, ActivityStarter pendingStart)
            {
                pendingStart.run();
            }

        /** Would reset the interstitial count of a session; there is none. */
        public static void reset()
            {
            }

        /** Would pause the ads of a screen that stops; there are none. */
        public static void onActivityStopped(Activity activity)
            {
            }
    }
