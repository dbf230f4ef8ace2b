package com.cf40.research.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import com.cf40.research.android.util.Constants;

/**
 * The 3x3 points of the gesture lock, drawn as circles in the colour of their state; a
 * GestureDrawline on top of it takes the finger and draws the path.
 */
public class GestureContentView extends View {
    /**
     * Created and owned by this view; setParentView places it above this view.
     */
    private final GestureDrawline gestureDrawline;
    /**
     * One state per point, indexed 0-8 row by row; all start at 0.
     */
    private final int[] pointStates = new int[9];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float blockWidth;
    private float blockHeight;

    /**
     * @param isVerify true: a drawing is checked against passWord; false: its code goes to
     *                 onGestureCodeInput
     */
    public GestureContentView(Context context, boolean isVerify, String passWord,
                              GestureDrawline.GestureCallBack callBack) {
        super(context);
        gestureDrawline = new GestureDrawline(context, this, isVerify, passWord, callBack);
    }

    /** Puts the points, and the path view above them, into parent. */
    public void setParentView(ViewGroup parent) {
        // Added first, so the drawline added next lies on top and receives the touches.
        parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        parent.addView(gestureDrawline, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Clears the drawn path and the point states after delayTime ms. */
    public void clearDrawlineState(long delayTime) {
        gestureDrawline.clearDrawlineState(delayTime);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // For example, a 900 x 600 view gives 300 x 200 blocks, and point 4, the centre, sits at
        // 450, 300.
        blockWidth = w / 3f;
        blockHeight = h / 3f;
    }

    /**
     * The index is row-major: index % 3 is the column and index / 3 the row.
     */
    float centerX(int index) {
        return blockWidth * (index % 3) + blockWidth / 2;
    }

    float centerY(int index) {
        return blockHeight * (index / 3) + blockHeight / 2;
    }

    private float radius() {
        // A quarter of the smaller block side, 50 for 300 x 200 blocks, so the circles leave gaps
        // where pointAt gives -1.
        return Math.min(blockWidth, blockHeight) / 4;
    }

    /** The point (0-8) whose circle holds x, y, or -1. */
    int pointAt(float x, float y) {
        for (int i = 0; i < 9; i++) {
            float dx = x - centerX(i);
            float dy = y - centerY(i);
            // Compares squared distances to avoid a square root; a touch exactly on the rim
            // counts.
            if (dx * dx + dy * dy <= radius() * radius()) {
                return i;
            }
        }
        return -1;
    }

    void setPointState(int index, int state) {
        // An index outside 0-8 throws; every change redraws.
        pointStates[index] = state;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < 9; i++) {
            switch (pointStates[i]) {
                case Constants.POINT_STATE_SELECTED:
                    paint.setColor(Color.rgb(0x3D, 0x9B, 0xF5));
                    break;
                case Constants.POINT_STATE_WRONG:
                    paint.setColor(Color.rgb(0xF2, 0x4B, 0x4B));
                    break;
                // Any other state, normal included, is drawn grey.
                default:
                    paint.setColor(Color.rgb(0xC8, 0xCC, 0xD2));
                    break;
            }
            canvas.drawCircle(centerX(i), centerY(i), radius(), paint);
        }
    }
}
