/*
 * Turns touches over a GestureContentView into an ordered list of point indexes, marks each point
 * selected through the content view, and draws lines between them. When the finger lifts, the path
 * becomes a digit string. The string goes to the callback as input, or is checked against
 * passWord, and on a mismatch the points turn red. The path stays on screen until
 * clearDrawlineState's delay runs or a new stroke begins.
 */
package com.cf40.research.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.cf40.research.android.util.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the finger over a GestureContentView: each point touched joins the path once, in order,
 * and lifting the finger gives the code of the path (digits 1-9).
 */
public class GestureDrawline extends View {
    private final GestureContentView contentView;
    private final boolean isVerify;
    private final String passWord;
    private final GestureCallBack callBack;
    /**
     * Point indexes 0-8 in the order they were touched; no index appears twice.
     */
    private final List<Integer> path = new ArrayList<>();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float fingerX;
    private float fingerY;
    /**
     * A single shared instance, so removeCallbacks can cancel a clear posted earlier.
     */
    private final Runnable clearRunnable = this::clearPath;

    public interface GestureCallBack {
        /** The code of a finished drawing, when not verifying. */
        void onGestureCodeInput(String inputCode);

        void checkedSuccess();

        void checkedFail();
    }

    public GestureDrawline(Context context, GestureContentView contentView, boolean isVerify,
                           String passWord, GestureCallBack callBack) {
        super(context);
        this.contentView = contentView;
        this.isVerify = isVerify;
        this.passWord = passWord;
        this.callBack = callBack;
        linePaint.setColor(Color.rgb(0x3D, 0x9B, 0xF5));
        linePaint.setStrokeWidth(8);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        fingerX = event.getX();
        fingerY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new stroke cancels any pending clear so it cannot wipe the path now being
                // drawn, then drops the old path.
                removeCallbacks(clearRunnable);
                clearPath();
                touch();
                break;
            case MotionEvent.ACTION_MOVE:
                touch();
                break;
            case MotionEvent.ACTION_UP:
                finishDrawing();
                break;
            default:
                break;
        }
        invalidate();
        // Returning true keeps MOVE and UP events coming to this view.
        return true;
    }

    private void touch() {
        int index = contentView.pointAt(fingerX, fingerY);
        // Passing over a point already in the path again adds nothing.
        if (index >= 0 && !path.contains(index)) {
            path.add(index);
            contentView.setPointState(index, Constants.POINT_STATE_SELECTED);
        }
    }

    private void finishDrawing() {
        // A stroke that touched no point reports nothing to the callback.
        if (path.isEmpty()) {
            return;
        }
        StringBuilder code = new StringBuilder();
        for (int index : path) {
            // Indexes are shifted to the digits 1-9: path [0, 1, 2, 4] gives "1235".
            code.append(index + 1);
        }
        if (!isVerify) {
            callBack.onGestureCodeInput(code.toString());
        } else if (code.toString().equals(passWord)) {
            callBack.checkedSuccess();
        } else {
            // These points stay red until clearPath resets them.
            for (int index : path) {
                contentView.setPointState(index, Constants.POINT_STATE_WRONG);
            }
            callBack.checkedFail();
        }
    }

    public void clearDrawlineState(long delayTime) {
        removeCallbacks(clearRunnable);
        // A later call replaces a pending clear, so only the last delay counts.
        postDelayed(clearRunnable, delayTime);
    }

    private void clearPath() {
        for (int index : path) {
            contentView.setPointState(index, Constants.POINT_STATE_NORMAL);
        }
        path.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Starts at 1 so each segment joins a point to the one before it; a single point draws no
        // line.
        for (int i = 1; i < path.size(); i++) {
            canvas.drawLine(contentView.centerX(path.get(i - 1)), contentView.centerY(path.get(i - 1)),
                    contentView.centerX(path.get(i)), contentView.centerY(path.get(i)), linePaint);
        }
    }
}
