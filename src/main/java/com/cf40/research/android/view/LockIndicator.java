/*
 * Draws nine circles in a square grid sized by the view's shorter side, filling each circle whose
 * digit occurs in the path string.
 */
package com.cf40.research.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A small 3x3 grid that shows which points a gesture code (digits 1-9) uses.
 */
public class LockIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String path = "";

    public LockIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPath(String path) {
        // Null is treated as empty, which shows every point as unused.
        this.path = path == null ? "" : path;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = Math.min(getWidth(), getHeight()) / 3f;
        for (int i = 0; i < 9; i++) {
            // Only presence counts: order, repeats and characters outside 1-9 are ignored.
            boolean used = path.indexOf((char) ('1' + i)) >= 0;
            paint.setStyle(used ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setColor(used ? Color.rgb(0x3D, 0x9B, 0xF5) : Color.rgb(0xC8, 0xCC, 0xD2));
            // Example: a 300x600 view gives a cell of 100, so digit 5 (i = 4) is centred at (150,
            // 150) with a radius of about 33.
            canvas.drawCircle(cell * (i % 3) + cell / 2, cell * (i / 3) + cell / 2, cell / 3, paint);
        }
    }
}
