/*
 * Moves a view between two points by calling its setPosition on each frame, leaving the
 * Transformation untouched. Both coordinates are interpolated from their start values and kept as
 * the current position. On finish, the animation set's stored position is applied before native
 * code is told once.
 */
package app.animation;

import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;
import com.e1c.mobile.anim.AnimationSet;

import app.util.StringUtils;

public class PositionAnimation extends android.view.animation.Animation implements AnimationEffect
{
	public long nativeHandle;
	public IView view;
	public float m_StartX;
	public float m_StartY;
	public float m_EndX;
	public float m_EndY;
	public float currentX;
	public float currentY;
	
	/**
	 * Arguments run x start, x end, y start, y end, unlike the edge order taken by the bounds
	 * animation.
	 */
	public PositionAnimation(float fromX, float toX, float fromY, float toY, IView view)
	{
		m_StartX = fromX;
		currentX = fromX;
		m_StartY = fromY;
		currentY = fromY;
		m_EndX = toX;
		m_EndY = toY;
		this.view = view;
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
		float x = StringUtils.lerp(m_EndX, m_StartX, interpolatedTime, m_StartX);
		currentX = x;
		float y = StringUtils.lerp(m_EndY, m_StartY, interpolatedTime, m_StartY);
		currentY = y;
		view.setPosition(x, y);
	}

	@Override
	public int getType()
	{
		return 16;// Position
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

	@Override
	public void finish(AnimationSet animationSet, boolean completed)
	{
		// Guarded by the handle, which is cleared after the callback so a second finish call has
		// no effect.
		if(nativeHandle != 0)
		{
			animationSet.view.setPosition(animationSet.positionX, animationSet.positionY);
			UIView.NativeOnAnimationEnd(nativeHandle, completed);
			nativeHandle = 0;
		}
	}
}
