/*
 * Shows a modal wait dialog. onCreate inflates a custom layout, has Glide decode a looping GIF
 * scaled to two dimension resources into its image view, and dims the window behind it by half.
 * The Activity given to either constructor supplies both the resources and the lifecycle Glide
 * ties the load to.
 */
package com.cf40.research.android.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cf40.research.android.R;

public class WaitDialog extends ProgressDialog {
    private Activity activity;

    // 用来设置对话框中的文字
    private String msg = "";
    // 对话框中的显示动画GIF的组件
    ImageView gf1;

    public WaitDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public WaitDialog(Activity activity, int theme) {
        super(activity, theme);
        this.activity = activity;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.waitdialog_layout);
        // This lookup must follow setContentView, because the Glide callback later writes into
        // gf1.
        gf1 = ((ImageView) findViewById(R.id.gif1));
        int width = (int) activity.getResources().getDimension(R.dimen.activity_horizontal_width);
        int height = (int) activity.getResources().getDimension(R.dimen.activity_horizontal_height);
        // The load is asynchronous: the target fires once the GifDrawable is decoded at width by
        // height and center-cropped to fill that box.
        Glide.with(activity).asGif().load(R.drawable.waitdioag_loadinggif)
                .apply(new RequestOptions().override(width, height).centerCrop())
                .into(new SimpleTarget<GifDrawable>() {
                    @Override
                    public void onResourceReady(GifDrawable resource, Transition<? super GifDrawable> transition) {
                        gf1.setImageDrawable(resource);
                        // A loop count of -1 makes the GIF repeat forever instead of stopping
                        // after its own loop count.
                        resource.setLoopCount(-1);
                        resource.start();
                    }
                });

        setScreenBrightness();
    }

    private void setScreenBrightness() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // 0.5 darkens whatever is behind the dialog to half; 0 would leave it undimmed and 1 would
        // turn it fully black.
        params.dimAmount = 0.5f;
        window.setAttributes(params);
    }

    public void setMessage(String message) {
        msg = message;
    }

    /**
     * Every touch is reported as unhandled without calling Dialog's version, so a touch outside
     * the dialog does not cancel it through this path.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
