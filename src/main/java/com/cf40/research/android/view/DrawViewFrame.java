/*
 * Draws a scan-frame overlay on top of an ImageView. The area outside a rectangle is dimmed with
 * translucent black, and green L-shaped marks are drawn at its four corners. The frame's corners
 * come from setConnerLocation, which mirrors left and top insets against the view size; that size
 * is cached on the first onDraw. setCardConnerLocation derives the insets from a card's
 * width-to-height proportions. Each onDraw also advances a slide counter that decides whether the
 * scan-line drawable is drawn.
 */
package com.cf40.research.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cf40.research.android.R;

public class DrawViewFrame extends ImageView{


	
	//左上角位置
	private Point leftTop;
	/**
	 * The four frame corners, always rebuilt together by setConnerLocation.
	 */
	private Point rightTop;
	private Point rightBottom;
	private Point leftBottom;
	
	private Paint connerPaint = new Paint();
	
	/**
	 * Side length in pixels of each corner bitmap, set from 20dp.
	 */
	private int size;
	
	private enum LocationSelect {
		LEFT_TOP, RIGHT_TOP, RIGHT_BOTTOM, LEFT_BOTTOM
	}
	Paint grayRectPaint;
	/**
	 * View size cached on the first onDraw; zero means it has not been captured yet.
	 */
	private int sWidth;
	private int sHeight;
	
	private int mConnerToleft,mConnerTotop;
	
	private Drawable lineDrawable;
	private Rect mRect;
	
	private float multiple;
	/**
	 * Card dimensions in dp before scaling by multiple, e.g. 34.2 × 6 = 205.2dp wide.
	 */
	private static final double cardWidth=34.2;
	private static final double cardHeight=54.47;
	private  int slideTop;//中间绿线移动
	/**
	 * Pixels added to slideTop on every draw pass.
	 */
	private int slideSpeed;
	public DrawViewFrame(Context context) {
		this(context, null);
	}

	public DrawViewFrame(Context context, AttributeSet attrs) {
		super(context, attrs);

		connerPaint.setAntiAlias(true);
		connerPaint.setColor(Color.GREEN);
		connerPaint.setStyle(Paint.Style.STROKE); //空心的意思
		connerPaint.setStrokeWidth(8); //设置宽度
		

		//背景变暗
		grayRectPaint = new Paint();
		grayRectPaint.setAntiAlias(true);
		grayRectPaint.setColor(Color.BLACK);
		grayRectPaint.setStyle(Paint.Style.FILL);//表示的是实心的意思
		//STROKE 描边,FILL 填充,FILL_AND_STROKE 描边加填充


		grayRectPaint.setAlpha(100);
		size = Dp2Px(getContext(), 20);
		multiple=6.0f;
		slideSpeed=12;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// On the first draw, capture the view size and apply default 20dp insets on both axes.
		if(sWidth==0||sHeight==0){
			sWidth=getWidth();
			sHeight=getHeight();
			int x1=Dp2Px(getContext(), 20);
			int x2=Dp2Px(getContext(), 20);
			this.setConnerLocation(x1, x2);
		}
		lineDrawable = getResources().getDrawable(R.drawable.qr_scan_line);
		drawOutRect(canvas);
		drawConnerPath(canvas);
		
	}
	
	/**
	 * 按卡片长宽比例设置四个角的位置
	 */
	public void setCardConnerLocation(){
		// Example at density 2: cx = (int)(205.2 × 2 + 0.5) = 410 and cy = (int)(326.82 × 2 + 0.5)
		// = 654.
		int cx=Dp2Px(getContext(), multiple* cardWidth);
		int cy=Dp2Px(getContext(), multiple* cardHeight);
		// If the card does not fit, fall back to the view size minus 100 pixels.
		if (cx >=sWidth||cy>sHeight) {
			cx=sWidth-100;
			cy=sHeight-100;
		}
		// The inset is a third of the leftover space, e.g. (1080 - 410) / 3 = 223.
		this.setConnerLocation((sWidth - cx) / 3,(sHeight-cy)/3);
		mRect = new Rect();
	}
	/**
	 * 以左上角的位置为原点，方向向右，向下
	 * @param mConnerToleft 距左边的距离
	 * @param mConnerTotop 距上边的距离
	 */
	public void setConnerLocation(int mConnerToleft,int mConnerTotop){
		
		this.mConnerToleft=mConnerToleft;
		this.mConnerTotop=mConnerTotop;
		
		leftTop = new Point(mConnerToleft, mConnerTotop);
		// Right and bottom edges mirror the left and top insets, so the frame is symmetric.
		rightTop = new Point(sWidth - mConnerToleft, mConnerTotop);
		rightBottom = new Point(sWidth - mConnerToleft, sHeight - mConnerTotop);
		leftBottom = new Point(mConnerToleft, sHeight - mConnerTotop);
		
		invalidate();//重新绘制
		
	}
	/**
	 * The left and right rectangles span the full height; the top and bottom rectangles fill the
	 * width between them.
	 */
	private void drawOutRect(Canvas canvas) {
		// 左 矩形
		canvas.drawRect(new Rect(0, 0, mConnerToleft, sHeight), grayRectPaint);
		// 上 矩形
		canvas.drawRect(new Rect(mConnerToleft, 0, rightTop.x, rightTop.y), grayRectPaint);
		
		// 右 矩形
		canvas.drawRect(new Rect(sWidth-mConnerToleft, 0, sWidth, sHeight), grayRectPaint);
		// 下 矩形
		canvas.drawRect(new Rect(leftBottom.x, leftBottom.y, sWidth- mConnerToleft, sHeight), grayRectPaint);
		
		
		
		//------ zhongjianhuadong
		slideTop+=  slideSpeed;
		// Once slideTop reaches this threshold it resets to 0, and the line is not drawn on that
		// pass.
		if( slideTop<(rightTop.x - rightTop.y)){
			lineDrawable.setBounds(mRect);
			lineDrawable.draw(canvas);
		}else {
			slideTop=0;
		}
	}

	private void drawConnerPath(Canvas canvas) {
		// Right and bottom corners are shifted by size so each mark stays inside the frame.
		canvas.drawBitmap(getConnerPath(size, LocationSelect.LEFT_TOP),leftTop.x, leftTop.y, null);
		canvas.drawBitmap(getConnerPath(size, LocationSelect.RIGHT_TOP),rightTop.x - size, rightTop.y, null);
		canvas.drawBitmap(getConnerPath(size, LocationSelect.RIGHT_BOTTOM),rightBottom.x - size, rightBottom.y - size, null);
		canvas.drawBitmap(getConnerPath(size, LocationSelect.LEFT_BOTTOM),leftBottom.x, leftBottom.y - size, null);
	}

	private Bitmap getConnerPath(int size, LocationSelect select) {
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmap); 
		// An L is drawn at the top-left and then rotated for the other corners.
		canvas.drawLine(0, 0, size, 0, connerPaint); // 上横线
		canvas.drawLine(0, 0, 0, size, connerPaint); // 左竖线
		Matrix matrix = new Matrix();
		switch (select) {
		case LEFT_TOP:
			matrix.postRotate(0);
			break;
		case RIGHT_TOP:
			matrix.postRotate(90);
			break;
		case RIGHT_BOTTOM:
			matrix.postRotate(180);
			break;
		case LEFT_BOTTOM:
			matrix.postRotate(270);
			break;
		default:
			break;
		}
		// The bitmap is square, so a rotation by a multiple of 90 degrees keeps it size by size.
		return Bitmap.createBitmap(bitmap, 0, 0, size, size, matrix, false);
	}

	
	public  int Dp2Px(Context context , double dp){
		final float scale = context.getResources().getDisplayMetrics().density ;
		// Adding 0.5 before the int cast rounds positive values to the nearest pixel, e.g. 20dp at
		// density 2 gives 40.
		return ( int)(dp*scale+0.5);
	}
	public  int Px2Dp(Context context ,double px){
		final float scale = context.getResources().getDisplayMetrics().density ;
		return ( int)(px/scale+0.5);
	}
	
	
	
}
