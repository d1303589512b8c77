package com.norneNix.almunchedhamoodalkhder;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * The episode screens tint their controls like the toolbar: resolveAttribute finds the toolbar
 * theme (R.attr.toolbar_theme), getThemedContext applies it, and getTextColor reads the text
 * colour it gives, the colour that stands out on the toolbar.
 */
public final class ThemeUtils
    {
        private ThemeUtils()
            {
            }

        /** Resource id the attribute holds in the context's theme, 0 when it holds none. */
        public static int resolveAttribute(Context context, int attr)
            {
                TypedValue value = new TypedValue();
                return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
            }

        public static Context getThemedContext(Context context, int themeId)
            {
                return new ContextThemeWrapper(context, themeId);
            }

        /** android:textColorPrimary of the context's theme. */
        public static int getTextColor(Context context)
            {
                TypedArray array = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
                int color = array.getColor(0, 0);
                array.recycle();
                return color;
            }
    }
