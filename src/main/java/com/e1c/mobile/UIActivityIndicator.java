/*
 * Draws a ring of up to 12 ticks spaced 30 degrees apart, each running from a quarter to half of
 * the view's smaller side. When not spinning, it shows 1 + progress*11/progressMax ticks at their
 * stored alpha. When spinning, run fires every 50 ms on the main looper: it fades every tick by
 * 20, lights a head tick that moves around the ring, and rotates the ring with an angular velocity
 * that slowly decays. Native code pushes changes through doAISync, and run only advances after
 * onDraw has cleared awaitingDraw.
 */
package com.e1c.mobile;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;

public class UIActivityIndicator extends UIView implements Runnable
{
	public float strokeWidth;
	public int color;
	
	public float progressMax = 1.f;
	public float progress;
	public boolean spinning;
	public boolean reverse;
	
	public float angle;
	
	public float angularVelocity;

	public boolean awaitingDraw;
	
	public int headIndex;
	/**
	 * Alpha from 0 to 255 for each tick; tick 0 starts fully lit.
	 */
	public int[] segmentAlpha = new int[12];
	
	public Handler handler;
	
	@Keep
	public UIActivityIndicator(long h)
	{
		nativeView = h;
		segmentAlpha[0] = 255;
	}
	
	@Keep
	public static IView create(long h)
	{
		return new UIActivityIndicator(h);
	}
	
	@Keep
	public void syncHourglassAI(boolean spinningChanged, boolean spinning)
	{
		if(spinningChanged)
			setSpinning(spinning);
		invalidate();
	}
	
	@Keep
	public void doAISync(boolean strokeWidthChanged, float strokeWidth,
			boolean progressChanged, float progress, float progressMax,
			boolean spinningChanged, boolean spinning,
			boolean reverseChanged, boolean reverse,
			boolean colorChanged, int color)
	{
		if(strokePaint == null)
		{
			strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeCap(Paint.Cap.ROUND);
		}
		
		if(strokeWidthChanged)
			this.strokeWidth = strokeWidth;
			
		if(colorChanged)
			this.color = color;
		
		if(reverseChanged)
			this.reverse = reverse;

		if(spinningChanged)
			setSpinning(spinning);
		
		if(progressChanged)
		{
			this.progress = progress;
			this.progressMax = progressMax;
			// every tick up to the progress is shown, also those a jump passes over
			if(!this.spinning)
				for(int i = (int)(progress * 11 / progressMax); i >= 0; --i)
					segmentAlpha[i] = 255;
			else 
			{
				if(progress <= 0)
					segmentAlpha[0] = 255;
			}
		}
			
		invalidate();
	}
	
	public void setSpinning(boolean spinning)
	{
		this.spinning = spinning;
		if(spinning)
		{
			if(handler == null)
				handler = new Handler(Looper.getMainLooper());
			else
				handler.removeCallbacks(this);
			
			// awaitingDraw is set below so the ticks do not advance until the first frame has been
			// drawn.
			handler.postDelayed(this, 50);
			
			headIndex = 0;
			angle = reverse ? (float)Math.PI : 0.f; 
			// Starts at 6 degrees per step; run subtracts pi/720 each step, so the rotation stops
			// after 24 steps.
			angularVelocity = (float)Math.PI * 2 / 60;
			awaitingDraw = true;
		}
		else
		{
			if(handler != null)
			{
				handler.removeCallbacks(this);
				handler = null;
			}
			
			angle = reverse ? (float)Math.PI : 0.f;
			angularVelocity = 0;
			for(int i = 0; i < 12; ++i)
				segmentAlpha[i] = 0;
		}
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{		
		super.onDraw(canvas);
		
		// Subtracting the stroke width keeps the round caps inside the view.
		final float m = Math.min(width, height) - strokeWidth;
		float r0 = m / 4;
		float r1 = m / 2;
		
		final float cx = width / 2.f;
		final float cy = height / 2.f;
		
		// draw ticks
		final int tickCount = spinning ? 12 : 1 + (int)(progress * 11 / progressMax);
		strokePaint.setStrokeWidth(strokeWidth);
		
		float a;
		for(int i = 0; i < tickCount; ++i)
		{
			// ticks are 30 degrees apart
			a = i * 0.5235988f + angle;
			// Puts tick i's alpha into the top byte of the color.
			color = (color & 0x00ffffff) | (segmentAlpha[i] << 24); 
			strokePaint.setColor(color);
			canvas.drawLine(cx + r0 * (float)Math.sin(a), cy - r0 * (float)Math.cos(a), cx + r1 * (float)Math.sin(a), cy - r1 * (float)Math.cos(a), strokePaint);
		}
		
		awaitingDraw = false;
	}
	
	@Override
	public void removeFromParent()
	{
		super.removeFromParent();
		setSpinning(false);
	}
	
	@Override
	public void run()
	{
		if(!awaitingDraw)
		{
			for(int i = 0; i < 12; ++i)
				segmentAlpha[i] = Math.max(0, segmentAlpha[i] - 20);
			// A tick lit to 255 loses 20 per step and reaches 0 after 13 steps.
			segmentAlpha[headIndex] = 255;
			headIndex = (headIndex + 1) % 12;
			angle += angularVelocity;
			angularVelocity = Math.max(0, angularVelocity - (float)Math.PI / 720);
			postInvalidate();
		}
		
		// The loop continues while the handler exists; setSpinning(false) nulls it and ends the
		// loop.
		if(handler != null)
			handler.postDelayed(this, 50);
	}
	
	/**
	 * Static, so shared by every indicator. It is created by the first doAISync, and onDraw sets
	 * its width and color before each line.
	 */
	public static Paint strokePaint;
}
