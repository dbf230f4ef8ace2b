package com.cf40.research.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cf40.research.android.R;

import java.io.IOException;
import java.io.InputStream;

public class MgifView extends ImageView {
    private int imageWidth, imageHeight;
    private Movie movie;
    private long movieStart;

    public MgifView(Context context) {
        super(context);
    }

    public MgifView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MgifView(Context context, AttributeSet attrs,
                    int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.GifView);
        int resourceId = getResourceId(typedArray, context, attrs);
        if (resourceId != 0) {
            InputStream inputStream = getResources().openRawResource(resourceId);
            this.movie = Movie.decodeStream(inputStream);
            if (this.movie != null) {
                // The bitmap, read only for its size, is decoded from the resource again, since
                // the Movie has already read the stream to its end.
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
                this.imageWidth = bitmap.getWidth();
                this.imageHeight = bitmap.getHeight();
                bitmap.recycle();
            }
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Retrieves the resource of the image to be displayed.
     */
    private int getResourceId(TypedArray typedArray, Context context,
                              AttributeSet attrs) {
        int resourceId = 0;

        try {
            // The GIF is the resource the layout gives as android:src; GifView declares no
            // attribute of its own.
            resourceId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);

        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (typedArray != null) {
                typedArray.recycle();
            }
        }

        return resourceId;
    }

    /**
     * Plays the GIF image.
     */
    private boolean playGif(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        int duration;
        boolean flag;
        if(movieStart == 0){
            movieStart = now;
        }

        // A movie reporting zero duration is treated as one second long, which also keeps the
        // modulo below from dividing by zero.
        if(movie.duration() == 0){
            duration = 1000;
        }else{
            duration = movie.duration();
        }

        // The elapsed time is wrapped into one loop, e.g. 2500 ms elapsed on a 1000 ms movie shows
        // frame time 500.
        movie.setTime((int)((now-movieStart)%duration));
        movie.draw(canvas, 0,0);
        // Returns true once a full loop has passed and resets movieStart, so the next frame starts
        // timing from zero again.
        if(now - movieStart >= duration){
            flag = true;
            movieStart = 0;
        }else{
            flag = false;
        }
        return flag;
    }

    /**
     * Measures the bounds of the View.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With a movie loaded the view always takes the bitmap's size, ignoring the parent's
        // measure specs.
        if (this.movie != null) {
            setMeasuredDimension(this.imageWidth, this.imageHeight);
        }
    }

    /**
     * The Android framework calls this method to display the View.
     */
    protected void onDraw(Canvas canvas) {
        if (this.movie == null) {
            super.onDraw(canvas);
        } else {
            playGif(canvas);
            // Invalidating after every draw keeps frames coming for as long as a movie is shown.
            invalidate();
        }
    }
}
