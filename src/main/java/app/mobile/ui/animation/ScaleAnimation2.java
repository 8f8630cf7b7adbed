/*
 * Scales a view by setting a scale on the Transformation matrix each frame, about the view's pivot
 * times the factor given to the three-argument getTransformation. That overload stores the factor
 * and delegates to the two-argument form, which runs applyTransformation. Current scales are kept
 * after each frame; on finish the animation set applies its scale before native code is told once.
 */
package app.mobile.ui.animation;

import android.graphics.PointF;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;
import com.e1c.mobile.anim.AnimationSet;

import app.animation.AnimationEffect;
import app.util.StringUtils;

public class ScaleAnimation2 extends android.view.animation.Animation implements AnimationEffect
{
	public long nativeHandle;
	public float startScaleX;
	public float endScaleX;
	public float currentScaleX;
	public float startScaleY;
	public float endScaleY;
	public float currentScaleY;
	public IView view;
	public float m_PivotScale = 1f;
	/**
	 * Static scratch point shared by every instance and overwritten by getPivot on each frame.
	 */
	public static PointF pivot = new PointF();
	
	/**
	 * Holds a fixed scale: start equals end on both axes, fill-after keeps it, and the animation
	 * starts at once.
	 */
	public ScaleAnimation2(IView view, float toScaleX, float toScaleY)
	{
		this.view = view;
		this.setFillAfter(true);
		this.setInterpolator(AnimationSet.linearInterpolator);
		endScaleX = toScaleX;
		startScaleX = endScaleX;
		currentScaleX = endScaleX;
		endScaleY = toScaleY;
		startScaleY = endScaleY;
		currentScaleY = endScaleY;
		this.start();
	}

	public ScaleAnimation2(IView view, float fromScaleX, float toScaleX, float fromScaleY, float toScaleY)
	{
		this.view = view;
		startScaleX = fromScaleX;
		currentScaleX = startScaleX;
		endScaleX = toScaleX;
		startScaleY = fromScaleY;
		currentScaleY = startScaleY;
		endScaleY = toScaleY;
		this.setFillBefore(false);
	}
	
	@Override
	public boolean isFade()
	{
		return false;
	}

	@Override
	public void applyTransformation(float interpolatedTime, Transformation t)
	{
		view.getPivot(pivot);
		float scaleX = 1f;
		// An axis whose start and end are both 1 stays at exactly 1 without interpolation.
		if(startScaleX != 1 || endScaleX != 1)
			scaleX = StringUtils.lerp(endScaleX, startScaleX, interpolatedTime, startScaleX);
		float scaleY = 1f;
		if(startScaleY != 1 || endScaleY != 1)
			scaleY = StringUtils.lerp(endScaleY, startScaleY, interpolatedTime, startScaleY);
		// A pivot of (0, 0) scales about the origin; otherwise, for example, pivot (5, 8) with
		// factor 3 scales about (15, 24).
		if(pivot.x == 0 && pivot.y == 0)
		{
			t.getMatrix().setScale(scaleX, scaleY);
		}
		else
		{
			t.getMatrix().setScale(scaleX, scaleY, m_PivotScale * pivot.x, m_PivotScale * pivot.y);
		}
		currentScaleX = scaleX;
		currentScaleY = scaleY;
	}
	
	@Override
	public boolean getTransformation(long currentTime, Transformation outTransformation, float scale)
	{
		m_PivotScale = scale;
		return getTransformation(currentTime, outTransformation);
	}

	@Override
	public int getType()
	{
		return 64;// Scale
	}

	@Override
	public void setNativeHandle(long handle)
	{
		nativeHandle = handle;
	}

	@Override
	public void finish(AnimationSet animationSet, boolean completed)
	{
		if(nativeHandle != 0)
		{
			animationSet.applyScale();
			UIView.NativeOnAnimationEnd(nativeHandle, completed);
			nativeHandle = 0;
		}
	}
}
