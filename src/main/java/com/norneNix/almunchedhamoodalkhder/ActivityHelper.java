package com.norneNix.almunchedhamoodalkhder;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.TypedValue;

/**
 * The app's screens by index: R.array.activity_000_classes holds the full class names of the
 * list screens, and a screen's index is its position there. Also the app name and theme colour
 * that the share texts use.
 */
public final class ActivityHelper
    {
        private ActivityHelper()
            {
            }

        /** Index of the class name in R.array.activity_000_classes, -1 when it is not there. */
        public static int getActivityId(Context context, String className)
            {
                String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
                for (int i = 0; i < classes.length; i++)
                    {
                        if (classes[i].equals(className))
                            {
                                return i;
                            }
                    }
                return -1;
            }

        /** Title (manifest label) of the screen at that index, null for an index outside the array. */
        public static String getActivityName(Context context, int index)
            {
                String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
                if (index < 0 || index >= classes.length)
                    {
                        return null;
                    }
                PackageManager packageManager = context.getPackageManager();
                try
                    {
                        return packageManager.getActivityInfo(new ComponentName(context, classes[index]), 0)
                                .loadLabel(packageManager).toString();
                    }
                catch (PackageManager.NameNotFoundException e)
                    {
                        return null;
                    }
            }

        /** The app's name; the screens pass the theme colour they got from getThemeColor, which the name does not depend on. */
        public static String getAppName(Context context, int themeColor)
            {
                return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            }

        /** colorPrimary of the context's theme, -1 when the theme has none. */
        public static int getThemeColor(Context context)
            {
                TypedValue value = new TypedValue();
                return context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : -1;
            }
    }
