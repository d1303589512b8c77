/*
 * Builds the layout with an opaque red inset foreground and a blue child, lays it out at 100 by
 * 200, and hands it insets. It then draws it into a bitmap and samples pixels. NATIVE graphics
 * mode is needed so the canvas really paints into the bitmap and getPixel returns the drawn
 * colours.
 */
package com.norneNix.almunchedhamoodalkhder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsLayoutTest {

    /** The scrim covers the four inset bands, over the children, and the insets are consumed. */
    @Test
    public void paintsScrimOverInsetBandsAndConsumesInsets() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The insetForeground attribute sets the colour of the scrim, opaque red here.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, attrs);
        View child = new View(activity);
        child.setBackgroundColor(Color.BLUE);
        layout.addView(child);
        // Exact specs make the layout the same size as the bitmap below, so pixel positions line
        // up.
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 200);

        // The insets are left 5, top 10, right 15 and bottom 20. A true result means the layout
        // consumed them.
        assertTrue(layout.fitSystemWindows(new Rect(5, 10, 15, 20)));

        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        // The bands are rows 0–9 at the top, rows 180–199 at the bottom, columns 0–4 on the left
        // and columns 85–99 on the right. Each sample below falls inside one band, and (50, 100)
        // falls inside none.
        assertEquals(Color.RED, bitmap.getPixel(50, 5));    // top band
        assertEquals(Color.RED, bitmap.getPixel(50, 190));  // bottom band
        assertEquals(Color.RED, bitmap.getPixel(2, 100));   // left band
        assertEquals(Color.RED, bitmap.getPixel(90, 100));  // right band
        assertEquals(Color.BLUE, bitmap.getPixel(50, 100)); // the child, uncovered
    }
}
