/*
 * Rotates a view by setting a rotation on the Transformation matrix each frame, about the view's
 * pivot times the factor given to the three-argument getTransformation. That overload stores the
 * factor, then delegates to the two-argument form, which runs applyTransformation. On finish, the
 * animation set applies its rotation and native code is told once.
 */
package app.animation;

import android.graphics.PointF;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;
import com.e1c.mobile.anim.AnimationSet;

import app.util.StringUtils;

public class RotateAnimation2 extends android.view.animation.Animation implements AnimationEffect
{
	public long nativeHandle;
	public float startAngle;
	public float endAngle;
	public float currentAngle;
	public IView view;
	public float m_PivotScale = 1f;
	/**
	 * Scratch point shared by all instances, refilled by getPivot on every frame.
	 */
	public static PointF pivot = new PointF();
	
	/**
	 * Holds a fixed angle: start equals end, fill-after keeps it, and the animation starts
	 * immediately.
	 */
	public RotateAnimation2(IView view, float angle)
	{
		this.view = view;
		this.setFillAfter(true);
		this.setInterpolator(AnimationSet.linearInterpolator);
		endAngle = angle;
		startAngle = endAngle;
		currentAngle = endAngle;
		this.start();
	}

	public RotateAnimation2(IView view, float fromAngle, float toAngle)
	{
		this.view = view;
		startAngle = fromAngle;
		currentAngle = startAngle;
		endAngle = toAngle;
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
		currentAngle = StringUtils.lerp(endAngle, startAngle, interpolatedTime, startAngle);
		view.getPivot(pivot);
		if(pivot.x == 0 && pivot.y == 0)
		{
			t.getMatrix().setRotate(currentAngle);
		}
		else
		{
			// For example, pivot (10, 20) with scale factor 2 rotates about (20, 40).
			t.getMatrix().setRotate(currentAngle, pivot.x * m_PivotScale, pivot.y * m_PivotScale);
		}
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
		return 32;// Rotate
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
			animationSet.applyRotation();
			UIView.NativeOnAnimationEnd(nativeHandle, completed);
			nativeHandle = 0;
		}
	}
}
