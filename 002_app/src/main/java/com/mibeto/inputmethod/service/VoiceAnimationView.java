/*
 * Custom view that keeps its height at 21/69 of its width and draws through an offscreen bitmap
 * the size of the view. Each onDraw fills that bitmap with backgroundColor, records the time when
 * state is 2, copies it into a new bitmap with corners rounded at radius 15, and draws that copy
 * onto the view. onSizeChanged creates the offscreen bitmap and canvas, so it must run with a
 * positive size before the first draw.
 */
package com.mibeto.inputmethod.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class VoiceAnimationView extends View {
	private Canvas canvas;
	private Bitmap bitmap;
	private Paint paint;
	private long lastTimeMillis;
	int backgroundColor = Color.TRANSPARENT;
	private double scale = (double) 0;   // 宽度相对69的缩放比
	private int measuredWidth = 0; // 测量宽度
	private int state=-1;		// 状态
	
	public VoiceAnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}	
	
	private Runnable tickRunnable = new Runnable() {
		@Override
		public void run() {
			// Removing any pending copy before reposting keeps at most one tick queued, so it
			// repeats every 50 ms while it runs.
			removeCallbacks(tickRunnable);
			postDelayed(tickRunnable, 50);
		}
	};
	
	private Runnable invalidateRunnable = new Runnable() {

		@Override
		public void run() {
			invalidate();
			// Reposts itself after each invalidate, so once posted it asks for a redraw on every
			// pass of the message queue until it is removed.
			post(this);
		}

	};


    private Bitmap makeRoundedBitmap(Bitmap ori, int roundPx)
    {
        //创建保存圆角的新Bitmap
        Bitmap output = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        //创建画布用于将原Bitmap以圆角的形式画到新Bitmap上
        Canvas canvas = new Canvas(output);
        //创建画笔
        Paint paint = new Paint();
		// Clears no flags and adds anti-aliasing and bitmap filtering; once set on the canvas
		// below, it smooths the scaled drawBitmap.
		PaintFlagsDrawFilter pfd=new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        //创建原Bitmap的Rect
        Rect src = new Rect(0,0,ori.getWidth(),ori.getHeight());
        //创建新Bitmap的Rect
        Rect dst = new Rect(0,0,getWidth(),getHeight());
        //创建矩形
        RectF rectF = new RectF(dst);
        //设置Anti Alias去锯齿
        paint.setAntiAlias(true);
        //将新Bitmap清为全透明
        canvas.drawARGB(0, 0, 0, 0);
        // Only the alpha of this fill matters: with SRC_IN, the later bitmap draw keeps its own
        // colors, but only where the rounded rectangle is opaque, so the corners stay transparent.
        paint.setColor(Color.BLACK);
        //圆角矩形
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        //只画原Bitmap与圆角矩形相交的部分
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        //设置style
        paint.setStyle(Paint.Style.FILL);
        //设置Bitmap抗锯齿
        canvas.setDrawFilter(pfd);
        //画方角的原Bitmap
        canvas.drawBitmap(ori, src, dst, paint);
        return output;
    }    
	
	
	protected void drawBackground(Canvas dc) {
		dc.drawColor(backgroundColor);
		switch(state){
			case 2:
				// Only state 2 has an effect, stamping lastTimeMillis on every frame drawn in that
				// state.
				lastTimeMillis = System.currentTimeMillis();
				break;
			case 3:
				break;
			case 0:
				break;
			case -1:
				break;
			default:			
				break;	
		}		
	}


	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Draws into the offscreen canvas, not the one passed in; the result reaches the screen
		// only through the rounded copy made next.
		drawBackground(this.canvas);
		Bitmap roundBitmap = makeRoundedBitmap(bitmap, 15); 
		canvas.drawBitmap(roundBitmap, 0, 0, paint);
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		measuredWidth = width;
		// 高度按宽高比 69:21 计算
		scale = (double) width / 69.0;
		// The height spec is ignored. For a width of 690, scale is 10 and the height is 210; for
		// 100, scale is about 1.449 and 30.43 truncates to 30.
		setMeasuredDimension(width, (int) (scale * 21.0));
	}
	
	protected void onSizeChanged(int w, int h, int ow, int oh){
		super.onSizeChanged(w, h, ow, oh);
		// A zero size keeps the previous bitmap; otherwise a fresh one matches the new size, so
		// makeRoundedBitmap normally draws it unscaled.
		if (w > 0 && h > 0) {
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
		}
	}
	
}
