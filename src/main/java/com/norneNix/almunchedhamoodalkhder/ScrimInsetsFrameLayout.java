/*
 * Frame layout that paints a scrim drawable over the bands taken by system window insets. The
 * drawable is read from the first attribute of the ScrimInsetsFrameLayout styleable at
 * construction, and drawing stays off at first. fitSystemWindows then records the insets, turns
 * drawing on when a drawable exists and schedules a redraw, after which draw paints four bands on
 * top of the children. Attaching and detaching connect and disconnect the drawable's callback to
 * this view.
 */
package com.norneNix.almunchedhamoodalkhder;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout
    {
        /**
         * Null when the attribute is absent, in which case no scrim is drawn.
         */
        private Drawable scrimDrawable;

        /**
         * Copy of the last insets; null until fitSystemWindows runs, and draw paints nothing
         * before then.
         */
        private Rect insets;
        /**
         * Reused for every band, so draw allocates nothing.
         */
        private Rect scrimRect = new Rect();

        /**
         * Stored by setOnInsetsCallback; InsetsCallback declares no methods.
         */
        private InsetsCallback insetsCallback;

        public ScrimInsetsFrameLayout(Context context, AttributeSet attrs)
            {
                super(context, attrs);
                initAttributes(context, attrs, 0);
            }

        public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr)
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
                
                // Index 0 is the first attribute of the styleable, read as a drawable.
                scrimDrawable = a.getDrawable(0);
                
                // The TypedArray is recycled only after the drawable has been read from it.
                a.recycle();

                // Drawing stays off until insets arrive in fitSystemWindows.
                setWillNotDraw(true);
            }
        
        @Override
        public void draw(Canvas canvas)
            {
                // Children are drawn first, so the scrim lies over them.
                super.draw(canvas);

                int width = getWidth();
                int height = getHeight();

                if (insets != null && scrimDrawable != null)
                    {
                        int restore = canvas.save();
                        // Shifting by the scroll offset keeps the bands on the visible area when
                        // content scrolls; restoreToCount below undoes the shift.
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
                        // Left and right bands run between the top and bottom bands, so corners
                        // are painted once: width 1080, height 1920, top 63 and bottom 126 give a
                        // left band from y 63 to 1794.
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
                // Copied, so later changes to the caller's Rect do not alter the stored insets.
                this.insets = new Rect(insets);
                
                setWillNotDraw(scrimDrawable == null);
                
                // The redraw happens on the next animation frame, and returning true marks the
                // insets as consumed.
                ViewCompat.postInvalidateOnAnimation(this);
                
                return true;
            }

        @Override
        protected void onAttachedToWindow()
            {
                super.onAttachedToWindow();
                
                if (scrimDrawable != null)
                    {
                        // Lets the drawable's invalidations reach this view while attached;
                        // detaching clears it so the drawable keeps no reference to this view.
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
