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

    public MgifView(Context paramContext) {
        super(paramContext);
    }

    public MgifView(Context paramContext, AttributeSet paramAttributeSet) {
        this(paramContext, paramAttributeSet, 0);
    }

    public MgifView(Context paramContext, AttributeSet paramAttributeSet,
                    int paramInt) {
        super(paramContext, paramAttributeSet, paramInt);
        Bitmap localBitmap;
        InputStream localInputStream;
        TypedArray localTypedArray = paramContext.obtainStyledAttributes(paramAttributeSet, R.styleable.GifView);
        int i = getResourceId(localTypedArray, paramContext, paramAttributeSet);
        if (i != 0) {
            localInputStream = getResources().openRawResource(i);
            this.movie = Movie.decodeStream(localInputStream);
            if (this.movie != null) {
                // The bitmap, read only for its size, is decoded from the resource again, since
                // the Movie has already read the stream to its end.
                localBitmap = BitmapFactory.decodeResource(getResources(), i);
                int j = localBitmap.getWidth();
                this.imageWidth = j;
                int k = localBitmap.getHeight();
                this.imageHeight = k;
                localBitmap.recycle();
            }
            try {
                localInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Retrieves the resource of the image to be displayed.
     */
    private int getResourceId(TypedArray paramTypedArray, Context paramContext,
                              AttributeSet paramAttributeSet) {
        int i = 0;

        try {
            // The GIF is the resource the layout gives as android:src; GifView declares no
            // attribute of its own.
            i = paramAttributeSet.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);

        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (paramTypedArray != null) {
                paramTypedArray.recycle();
            }
        }

        return i;
    }

    /**
     * Plays the GIF image.
     */
    private boolean playGif(Canvas canvas) {
        long l = SystemClock.uptimeMillis();
        int i;
        boolean flag;
        if(movieStart == 0){
            movieStart = l;
        }

        // A movie reporting zero duration is treated as one second long, which also keeps the
        // modulo below from dividing by zero.
        if(movie.duration() == 0){
            i = 1000;
        }else{
            i = movie.duration();
        }

        // The elapsed time is wrapped into one loop, e.g. 2500 ms elapsed on a 1000 ms movie shows
        // frame time 500.
        movie.setTime((int)((l-movieStart)%i));
        movie.draw(canvas, 0,0);
        // Returns true once a full loop has passed and resets movieStart, so the next frame starts
        // timing from zero again.
        if(l - movieStart >= i){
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
    protected void onMeasure(int i, int j) {
        super.onMeasure(i, j);
        // With a movie loaded the view always takes the bitmap's size, ignoring the parent's
        // measure specs.
        if (this.movie != null) {
            int k = this.imageWidth;
            int l = this.imageHeight;
            setMeasuredDimension(k, l);
        }
    }

    /**
     * The Android framework calls this method to display the View.
     */
    protected void onDraw(Canvas paramCanvas) {
        if (this.movie == null) {
            super.onDraw(paramCanvas);
        } else {
            playGif(paramCanvas);
            // Invalidating after every draw keeps frames coming for as long as a movie is shown.
            invalidate();
        }
    }
}
