package com.cf40.research.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView that can be told to ignore all touches; while touchDisabled is true every touch event is
 * reported as unhandled and never reaches the page.
 */
public class MYWebView extends WebView {

    public MYWebView(Context context) {
        super(context);
    }

    public MYWebView(Context context, AttributeSet attributeset) {
        super(context, attributeset);
    }

    public boolean onTouchEvent(MotionEvent motionevent){
        boolean result;
        if (!touchDisabled) {
            // Scrolling down one pixel and straight back leaves the position unchanged; it only
            // runs at the start of a gesture.
            if (motionevent.getAction() == MotionEvent.ACTION_DOWN) {
                int scrollY = getScrollY();
                scrollTo(getScrollX(), getScrollY() + 1);
                scrollTo(getScrollX(), scrollY);
            }
            result = super.onTouchEvent(motionevent);
        } else {
            result = false;
        }
        return result;
    }


    public void onClickWebview(boolean flag) {
        touchDisabled = flag;
    }

    public boolean touchDisabled;
}
