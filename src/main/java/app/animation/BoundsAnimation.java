/*
 * Animates a view's four edges by calling the view's setBounds on each frame, leaving the
 * Transformation untouched. Current edges start at the starting values and change only for edges
 * that move. On finish, the animation set's stored bounds are applied to its view and native code
 * is told once through the handle.
 */
package app.animation;

import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;
import com.e1c.mobile.anim.AnimationSet;

import app.util.StringUtils;

public class BoundsAnimation extends android.view.animation.Animation implements AnimationEffect
{
	public long nativeHandle;
	public IView view;
	public float m_StartLeft;
	public float m_StartTop;
	public float m_StartRight;
	public float m_StartBottom;
	public float m_EndLeft;
	public float m_EndTop;
	public float m_EndRight;
	public float m_EndBottom;
	public float currentLeft;
	public float currentTop;
	public float currentRight;
	public float currentBottom;
	
	public BoundsAnimation(float fromLeft, float fromTop, float fromRight, float fromBottom, float toLeft, float toTop, float toRight, float toBottom, IView view)
	{
		m_StartLeft = fromLeft;
		currentLeft = fromLeft;
		m_StartTop = fromTop;
		currentTop = fromTop;
		m_StartRight = fromRight;
		currentRight = fromRight;
		m_StartBottom = fromBottom;
		currentBottom = fromBottom;
		m_EndLeft = toLeft;
		m_EndTop = toTop;
		m_EndRight = toRight;
		m_EndBottom = toBottom;
		this.view = view;
		// With fill-before off, the start edges are not applied while the animation waits to
		// begin.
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
		// An edge whose start equals its end is not interpolated, so its current value stays at
		// the start value set in the constructor.
		if(m_StartLeft != m_EndLeft)
			currentLeft = StringUtils.lerp(m_EndLeft, m_StartLeft, interpolatedTime, m_StartLeft);
		
		if(m_StartTop != m_EndTop)
			currentTop = StringUtils.lerp(m_EndTop, m_StartTop, interpolatedTime, m_StartTop);
		
		if(m_StartRight != m_EndRight)
			currentRight = StringUtils.lerp(m_EndRight, m_StartRight, interpolatedTime, m_StartRight);
		
		if(m_StartBottom != m_EndBottom)
			currentBottom = StringUtils.lerp(m_EndBottom, m_StartBottom, interpolatedTime, m_StartBottom);
		
		// Bounds are set on the view directly rather than through the Transformation, which fits
		// willChangeTransformationMatrix returning false.
		view.setBounds(currentLeft, currentTop, currentRight, currentBottom);
	}

	@Override
	public int getType()
	{
		return 8;// Bounds
	}

	@Override
	public void setNativeHandle(long handle)
	{
		nativeHandle = handle;
	}

	@Override
	public boolean willChangeTransformationMatrix()
	{
		return false;
	}

	/**
	 * Ignores the request, so callers cannot change the fill-after flag on this animation.
	 */
	@Override
	public void setFillAfter(boolean fillAfter)
	{
	}

	@Override
	public void finish(AnimationSet animationSet, boolean completed)
	{
		// A zero handle means it already finished or was never given one; clearing it after the
		// callback makes repeated calls do nothing.
		if(nativeHandle != 0)
		{
			animationSet.view.setBounds(animationSet.boundsLeft, animationSet.boundsTop, animationSet.boundsRight, animationSet.boundsBottom);
			UIView.NativeOnAnimationEnd(nativeHandle, completed);
			nativeHandle = 0;
		}
	}
}
