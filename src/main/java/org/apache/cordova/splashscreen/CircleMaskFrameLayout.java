/*
 * Clips everything its children draw to an ellipse that fills the view. Each size change rebuilds
 * a shared path, and every child drawing pass is clipped to that path first. The corner radii are
 * the full width and height, at least half of each side, so the rounded rectangle becomes an oval,
 * and a circle when the view is square.
 */
package org.apache.cordova.splashscreen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CircleMaskFrameLayout extends FrameLayout {
    /**
     * Rebuilt on every size change. It stays empty until the first layout, so anything drawn
     * before then is clipped away entirely.
     */
    final Path path;
    public CircleMaskFrameLayout(@NonNull Context context) {
        super(context);
        path = new Path();
    }

    public CircleMaskFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        path = new Path();
    }

    public CircleMaskFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        path = new Path();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.clipPath(path);
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        path.reset();
        RectF f = new RectF(0, 0, w, h);
        path.addRoundRect(f, w, h, Path.Direction.CW);
    }
}
