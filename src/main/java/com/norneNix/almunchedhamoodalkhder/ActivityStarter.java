package com.norneNix.almunchedhamoodalkhder;

import android.app.Activity;
import android.content.Intent;

/**
 * A pending start of another screen: run() starts the intent from the activity that made it.
 * The list screens hand one to AdLoader.showInterstitial, which runs it when its ad step ends.
 */
public class ActivityStarter implements Runnable
    {
        private final Activity activity;
        private final Intent intent;

        public ActivityStarter(Activity activity, Intent intent)
            {
                this.activity = activity;
                this.intent = intent;
            }

        @Override
        public void run()
            {
                activity.startActivity(intent);
            }
    }
