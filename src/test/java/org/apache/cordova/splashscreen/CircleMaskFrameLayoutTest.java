/*
 * Checks under Robolectric that CircleMaskFrameLayout clips its child to a circle. A full-size red
 * child is laid out in a 100×100 mask and drawn into a bitmap, which is then sampled at the center
 * and near two opposite corners.
 */
package org.apache.cordova.splashscreen;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes the canvas really rasterize into the bitmap, so getPixel reflects
 * what was drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircleMaskFrameLayoutTest {

    @Test
    public void childrenDrawOnlyInsideTheCircle() {
        CircleMaskFrameLayout mask = new CircleMaskFrameLayout(RuntimeEnvironment.getApplication());
        View child = new View(RuntimeEnvironment.getApplication());
        child.setBackgroundColor(Color.RED);
        mask.addView(child);
        // Both specs are EXACTLY 100, so the mask and its full-size child measure to 100×100
        // before layout.
        mask.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        mask.layout(0, 0, 100, 100);

        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        mask.draw(new Canvas(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(50, 50));
        // (5,5) lies about 63.6 px from the center (50,50), outside any circle fitting the square,
        // whose radius is at most 50.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(5, 5));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(94, 94));
    }
}
