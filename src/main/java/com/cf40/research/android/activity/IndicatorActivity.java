/*
 * Shows a full-screen overlay with two tappable images. Each tap hides the image that was tapped.
 * Once both are hidden, the layout is hidden and the activity finishes. The images can be tapped
 * in either order.
 */
package com.cf40.research.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cf40.research.android.R;

public class IndicatorActivity extends Activity implements View.OnClickListener {
    private RelativeLayout mFrameLayout;
    private ImageView mImageView_above;
    private ImageView mImageView_down;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.indicator_layout);

        initView();
    }

    private void initView() {
        mImageView_above = (ImageView) findViewById(R.id.button_01);
        mImageView_down = (ImageView) findViewById(R.id.button_02);
        mFrameLayout = (RelativeLayout) findViewById(R.id.iew_layout);
        mImageView_above.setOnClickListener(this);
        mImageView_down.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_01:
                if (mImageView_above.getVisibility() == View.VISIBLE) {
                    mImageView_above.setVisibility(View.GONE);
                }
                break;
            case R.id.button_02:
                if (mImageView_down.getVisibility() == View.VISIBLE) {
                    mImageView_down.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
        // Checked after every tap, so the screen closes only on the tap that hides the second
        // image, whichever that is.
        if (mImageView_above.getVisibility() == View.GONE && mImageView_down.getVisibility() == View.GONE) {
            mFrameLayout.setVisibility(View.GONE);
            finish();
        }
    }

}
