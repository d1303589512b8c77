package com.norneNix.almunchedhamoodalkhder;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task on the main thread every half second between start() and stop(); the screens'
 * task flips the current-time view between shown and hidden.
 */
public class BlinkTimer
    {
        private static final long INTERVAL_MS = 500L;

        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable tick;

        public BlinkTimer(final Runnable task)
            {
                tick = new Runnable()
                    {
                        @Override
                        public void run()
                            {
                                task.run();
                                handler.postDelayed(this, INTERVAL_MS);
                            }
                    };
            }

        public void start()
            {
                handler.removeCallbacks(tick);
                handler.postDelayed(tick, INTERVAL_MS);
            }

        public void stop()
            {
                handler.removeCallbacks(tick);
            }
    }
