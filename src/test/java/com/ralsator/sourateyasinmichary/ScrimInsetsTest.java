/*
 * Checks by pixels that a ScrimInsetsFrameLayout given a red insetForeground paints red only over
 * the system window insets and leaves the inner area transparent.
 */
package com.ralsator.sourateyasinmichary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

/**
 * The scrim views (the three share their code; the frame one stands for all): a colour scrim is
 * painted over the system window insets and nowhere else.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsTest {

    @Test
    public void colourScrimCoversTheInsetStripsOnly() {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build());
        // With insets left 10, top 20, right 30 and bottom 40 on a 200 by 300 layout, the strips
        // are y < 20, x < 10, x >= 170 and y >= 260.
        layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(10, 20, 30, 40)).build());
        layout.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 200, 300);
        Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));

        // One pixel inside each of the four strips must be red.
        assertEquals(Color.RED, bitmap.getPixel(100, 10));
        assertEquals(Color.RED, bitmap.getPixel(5, 150));
        assertEquals(Color.RED, bitmap.getPixel(185, 150));
        assertEquals(Color.RED, bitmap.getPixel(100, 280));
        // The centre and points 5 px inside the inner area's left and right edges (x 15 and x 165)
        // must stay 0, the value of the untouched bitmap.
        assertEquals(0, bitmap.getPixel(100, 150));
        assertEquals(0, bitmap.getPixel(15, 150));
        assertEquals(0, bitmap.getPixel(165, 150));
    }
}
