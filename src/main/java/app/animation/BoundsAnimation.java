package app.animation;

import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;
import com.e1c.mobile.anim.AnimationSet;

import app.util.StringUtils;

/**
 * Animates the view's bounds by calling IView.setBounds on each frame, not through the
 * Transformation.
 */
public class BoundsAnimation extends android.view.animation.Animation implements AnimationEffect
{
	public long m_NativeHandle;
	public IView view;
	public float m_StartLeft;
	public float m_StartTop;
	public float m_StartRight;
	public float m_StartBottom;
	public float m_EndLeft;
	public float m_EndTop;
	public float m_EndRight;
	public float m_EndBottom;
	public float m_LeftValue;
	public float m_TopValue;
	public float m_RightValue;
	public float m_BottomValue;
	
	public BoundsAnimation(float fromLeft, float fromTop, float fromRight, float fromBottom, float toLeft, float toTop, float toRight, float toBottom, IView view)
	{
		m_StartLeft = fromLeft;
		m_LeftValue = fromLeft;
		m_StartTop = fromTop;
		m_TopValue = fromTop;
		m_StartRight = fromRight;
		m_RightValue = fromRight;
		m_StartBottom = fromBottom;
		m_BottomValue = fromBottom;
		m_EndLeft = toLeft;
		m_EndTop = toTop;
		m_EndRight = toRight;
		m_EndBottom = toBottom;
		this.view = view;
		// It does not fill before, so the view keeps its bounds until the animation starts.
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
		// Only edges that actually move are interpolated. An unchanged edge keeps its constructor
		// value, which avoids float drift.
		if(m_StartLeft != m_EndLeft)
			m_LeftValue = StringUtils.lerp(m_EndLeft, m_StartLeft, interpolatedTime, m_StartLeft);
		
		if(m_StartTop != m_EndTop)
			m_TopValue = StringUtils.lerp(m_EndTop, m_StartTop, interpolatedTime, m_StartTop);
		
		if(m_StartRight != m_EndRight)
			m_RightValue = StringUtils.lerp(m_EndRight, m_StartRight, interpolatedTime, m_StartRight);
		
		if(m_StartBottom != m_EndBottom)
			m_BottomValue = StringUtils.lerp(m_EndBottom, m_StartBottom, interpolatedTime, m_StartBottom);
		
		view.setBounds(m_LeftValue, m_TopValue, m_RightValue, m_BottomValue);
	}

	@Override
	public int getType()
	{
		return 8;// Bounds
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

	/**
	 * Left empty so fill-after can never be turned on. After the end, the bounds come from
	 * finish() instead.
	 */
	@Override
	public void setFillAfter(boolean fillAfter)
	{
	}

	@Override
	public void finish(AnimationSet animationSet, boolean completed)
	{
		// Restores the bounds stored in the AnimationSet before notifying native code. The handle
		// is then zeroed so a second finish does nothing.
		if(m_NativeHandle != 0)
		{
			animationSet.view.setBounds(animationSet.m_BoundsLeft, animationSet.m_BoundsTop, animationSet.m_BoundsRight, animationSet.m_BoundsBottom);
			UIView.NativeOnAnimationEnd(m_NativeHandle, completed);
			m_NativeHandle = 0;
		}
	}
}
