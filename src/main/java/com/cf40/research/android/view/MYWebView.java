package com.cf40.research.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView that can be told to ignore all touches; while type is true every touch event is reported
 * as unhandled and never reaches the page.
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
        if (!type) {
            // Scrolling down one pixel and straight back leaves the position unchanged; it only
            // runs at the start of a gesture.
            if (motionevent.getAction() == MotionEvent.ACTION_DOWN) {
                int i = getScrollY();
                scrollTo(getScrollX(), getScrollY() + 1);
                scrollTo(getScrollX(), i);
            }
            result = super.onTouchEvent(motionevent);
        } else {
            result = false;
        }
        return result;
    }


    public void onClickWebview(boolean flag) {
        type = flag;
    }

    public boolean type;
}
