package app.animation;

import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;
import com.e1c.mobile.anim.AnimationSet;

import app.util.StringUtils;

/**
 * Moves the view through IView.setPosition on each frame. The Transformation is left unused.
 */
public class PositionAnimation extends android.view.animation.Animation implements AnimationEffect
{
	public long m_NativeHandle;
	public IView view;
	public float m_StartX;
	public float m_StartY;
	public float m_EndX;
	public float m_EndY;
	public float m_X;
	public float m_Y;
	
	/**
	 * Note the argument order: both X values come before both Y values.
	 */
	public PositionAnimation(float fromX, float toX, float fromY, float toY, IView view)
	{
		m_StartX = fromX;
		m_X = fromX;
		m_StartY = fromY;
		m_Y = fromY;
		m_EndX = toX;
		m_EndY = toY;
		this.view = view;
		// It does not fill before, so the position is not applied before the start time.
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
		m_X = x;
		float y = StringUtils.lerp(m_EndY, m_StartY, interpolatedTime, m_StartY);
		m_Y = y;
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
		m_NativeHandle = handle;
	}

	@Override
	public boolean willChangeTransformationMatrix()
	{
		return false;
	}

	@Override
	public void finish(AnimationSet animationSet, boolean completed)
	{
		// Resets the view to the AnimationSet's stored position, then reports the end once.
		// Clearing the handle makes later calls do nothing.
		if(m_NativeHandle != 0)
		{
			animationSet.view.setPosition(animationSet.m_PositionX, animationSet.m_PositionY);
			UIView.NativeOnAnimationEnd(m_NativeHandle, completed);
			m_NativeHandle = 0;
		}
	}
}
