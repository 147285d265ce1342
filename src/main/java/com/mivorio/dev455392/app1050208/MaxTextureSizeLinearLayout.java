/*
 * LinearLayout that, on its first hardware-accelerated draw, stores the canvas's maximum bitmap
 * width and height in TextureLimits' static fields for other code to read, then turns its own
 * drawing off.
 */
package com.mivorio.dev455392.app1050208;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Layouts skip onDraw by default; this turns it on so the limits can be read.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (canvas.isHardwareAccelerated()) {
                // Record the maximum texture size.
                TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
            }
        }

        // Drawing is turned off after the first pass whether or not a size was recorded, so later
        // frames skip onDraw.
        setWillNotDraw(true);
    }
}
