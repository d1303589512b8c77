/*
 * Linear layout that paints a scrim drawable over the bands taken by system window insets, reading
 * its drawable from the first attribute of the ScrimInsetsFrameLayout styleable, the same
 * styleable the frame layout variant uses. Drawing starts off. fitSystemWindows stores the insets,
 * turns drawing on when a drawable exists and asks for a redraw, and draw then paints four bands
 * above the children. The drawable's callback is tied to this view only while it is attached to a
 * window.
 */
package com.norneNix.almunchedhamoodalkhder;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout
    {
        /**
         * Null when the attribute is absent; then no scrim is drawn.
         */
        private Drawable scrimDrawable;

        /**
         * Last insets received, copied; null until fitSystemWindows runs, so draw does nothing
         * before that.
         */
        private Rect insets;
        /**
         * One Rect reused for all four bands, so drawing allocates nothing.
         */
        private Rect scrimRect = new Rect();

        /**
         * Kept by setOnInsetsCallback; InsetsCallback declares no methods.
         */
        private InsetsCallback insetsCallback;

        public ScrimInsetsLinearLayout(Context context, AttributeSet attrs)
            {
                super(context, attrs);
                initAttributes(context, attrs, 0);
            }

        public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr)
            {
                super(context, attrs, defStyleAttr);
                initAttributes(context, attrs, defStyleAttr);
            }

        private void initAttributes(Context context, AttributeSet attrs, int defStyle)
            {
                TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
                
                if (a == null)
                    {
                        return;
                    }
                
                // Index 0 is the styleable's first attribute, read as a drawable.
                scrimDrawable = a.getDrawable(0);
                
                // Recycled after the read, since the drawable is taken out first.
                a.recycle();

                // No drawing until fitSystemWindows supplies insets.
                setWillNotDraw(true);
            }
        
        @Override
        public void draw(Canvas canvas)
            {
                // Children draw first, so the bands cover them.
                super.draw(canvas);

                int width = getWidth();
                int height = getHeight();

                if (insets != null && scrimDrawable != null)
                    {
                        int restore = canvas.save();
                        // Shifting by the scroll offset keeps the bands on the visible area;
                        // restoreToCount below removes the shift.
                        canvas.translate(getScrollX(), getScrollY());
                        
                        // Top
                        scrimRect.set(0, 0, width, insets.top);
                        scrimDrawable.setBounds(scrimRect);
                        scrimDrawable.draw(canvas);
                        
                        // Bottom
                        scrimRect.set(0, height - insets.bottom, width, height);
                        scrimDrawable.setBounds(scrimRect);
                        scrimDrawable.draw(canvas);

                        // Left
                        scrimRect.set(0, insets.top, insets.left, height - insets.bottom);
                        // Side bands span only between the top and bottom bands, so corners are
                        // painted once: height 1920 with top 63 and bottom 126 gives side bands
                        // from y 63 to 1794.
                        scrimDrawable.setBounds(scrimRect);
                        scrimDrawable.draw(canvas);

                        // Right
                        scrimRect.set(width - insets.right, insets.top, width, height - insets.bottom);
                        scrimDrawable.setBounds(scrimRect);
                        scrimDrawable.draw(canvas);

                        canvas.restoreToCount(restore);
                    }
            }

        @Override
        protected boolean fitSystemWindows(Rect insets)
            {
                // Copied, so the stored insets do not change with the caller's Rect.
                this.insets = new Rect(insets);
                
                setWillNotDraw(scrimDrawable == null);
                
                // The redraw runs on the next animation frame, and returning true marks the insets
                // as consumed.
                ViewCompat.postInvalidateOnAnimation(this);
                
                return true;
            }

        @Override
        protected void onAttachedToWindow()
            {
                super.onAttachedToWindow();
                
                if (scrimDrawable != null)
                    {
                        // The drawable's invalidations reach this view only while it is attached;
                        // detaching clears the callback.
                        scrimDrawable.setCallback(this);
                    }
            }
        
        @Override
        protected void onDetachedFromWindow()
            {
                super.onDetachedFromWindow();
                
                if (scrimDrawable != null)
                    {
                        scrimDrawable.setCallback(null);
                    }
            }
        
        public interface InsetsCallback
            {
            }

        public void setOnInsetsCallback(InsetsCallback callback)
            {
                this.insetsCallback = callback;
            }
    }
