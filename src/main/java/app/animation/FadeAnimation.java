/*
 * Fades a view by writing an interpolated alpha into the Transformation on each frame, and reports
 * the end to native code once through the stored handle.
 */
package app.animation;

import android.view.animation.Transformation;

import com.e1c.mobile.UIView;
import com.e1c.mobile.anim.AnimationSet;

import app.util.StringUtils;

public class FadeAnimation extends android.view.animation.Animation implements AnimationEffect
{
	public long nativeHandle;
	public float toAlpha;
	public float fromAlpha;
	public float currentAlpha;

	/**
	 * Holds a constant alpha: start equals end, fill-after keeps the value after the end, and the
	 * animation starts at once.
	 */
	public FadeAnimation(float fromAlpha)
	{
		this.setFillAfter(true);
		this.setInterpolator(AnimationSet.linearInterpolator);
		this.toAlpha = fromAlpha;
		this.fromAlpha = fromAlpha;
		this.currentAlpha = fromAlpha;
		this.start();
	}
	
	public FadeAnimation(float fromAlpha, float toAlpha)
	{
		this.fromAlpha = fromAlpha;
		this.currentAlpha = fromAlpha;
		this.toAlpha = toAlpha;
		this.setFillBefore(false);
	}
	
	@Override
	public boolean isFade()
	{
		return true;
	}

	@Override
	public void applyTransformation(float interpolatedTime, Transformation t)
	{
		currentAlpha = StringUtils.lerp(toAlpha, fromAlpha, interpolatedTime, fromAlpha);
		t.setAlpha(currentAlpha);
	}
	
	@Override
	public int getType()
	{
		return 1;// Fade
	}

	@Override
	public void setNativeHandle(long handle)
	{
		nativeHandle = handle;
	}

	@Override
	public void finish(AnimationSet animationSet, boolean completed)
	{
		// Runs only while a handle is set; the set applies its own alpha before native code is
		// told, and zeroing the handle makes later calls do nothing.
		if(nativeHandle != 0)
		{
			animationSet.applyAlpha();
			UIView.NativeOnAnimationEnd(nativeHandle, completed);
			nativeHandle = 0;
		}
	}

	@Override
	public boolean willChangeBounds()
	{
		return false;
	}

	@Override
	public boolean willChangeTransformationMatrix()
	{
		return false;
	}
}
