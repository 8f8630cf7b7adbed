package app.animation;

import android.graphics.PointF;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;
import com.e1c.mobile.anim.AnimationSet;

import app.util.StringUtils;

/**
 * Scale effect that writes into the Transformation matrix, optionally around the view's pivot.
 */
public class ScaleAnimation extends android.view.animation.Animation implements AnimationEffect
{
	public long m_NativeHandle;
	public float m_StartScaleX;
	public float m_EndScaleX;
	public float m_ScaleXValue;
	public float m_StartScaleY;
	public float m_EndScaleY;
	public float m_ScaleYValue;
	public IView view;
	public float m_PivotScale = 1f;
	/**
	 * This pivot object is static and shared by all instances and rewritten every frame. It must
	 * only be used on one thread.
	 */
	public static PointF pivot = new PointF();
	
	/**
	 * Single-value form: it holds the target scale on both axes, fills after, runs linearly and
	 * starts at once.
	 */
	public ScaleAnimation(IView view, float toScaleX, float toScaleY)
	{
		this.view = view;
		this.setFillAfter(true);
		this.setInterpolator(AnimationSet.linearInterpolator);
		m_EndScaleX = toScaleX;
		m_StartScaleX = m_EndScaleX;
		m_ScaleXValue = m_EndScaleX;
		m_EndScaleY = toScaleY;
		m_StartScaleY = m_EndScaleY;
		m_ScaleYValue = m_EndScaleY;
		this.start();
	}

	public ScaleAnimation(IView view, float fromScaleX, float toScaleX, float fromScaleY, float toScaleY)
	{
		this.view = view;
		m_StartScaleX = fromScaleX;
		m_ScaleXValue = m_StartScaleX;
		m_EndScaleX = toScaleX;
		m_StartScaleY = fromScaleY;
		m_ScaleYValue = m_StartScaleY;
		m_EndScaleY = toScaleY;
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
		// An axis whose start and end are both 1 stays exactly 1 without being interpolated.
		if(m_StartScaleX != 1 || m_EndScaleX != 1)
			scaleX = StringUtils.lerp(m_EndScaleX, m_StartScaleX, interpolatedTime, m_StartScaleX);
		float scaleY = 1f;
		if(m_StartScaleY != 1 || m_EndScaleY != 1)
			scaleY = StringUtils.lerp(m_EndScaleY, m_StartScaleY, interpolatedTime, m_StartScaleY);
		// A (0,0) pivot scales from the origin. Otherwise the pivot is multiplied by the scale
		// captured in getTransformation.
		if(pivot.x == 0 && pivot.y == 0)
		{
			t.getMatrix().setScale(scaleX, scaleY);
		}
		else
		{
			t.getMatrix().setScale(scaleX, scaleY, m_PivotScale * pivot.x, m_PivotScale * pivot.y);
		}
		m_ScaleXValue = scaleX;
		m_ScaleYValue = scaleY;
	}
	
	/**
	 * Saves the scale for applyTransformation before delegating to the two-argument overload.
	 */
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
		m_NativeHandle = handle;
	}

	@Override
	public void finish(AnimationSet animationSet, boolean completed)
	{
		// The guard makes this run once. The final scale is applied through the set, and then the
		// handle is cleared.
		if(m_NativeHandle != 0)
		{
			animationSet.applyScale();
			UIView.NativeOnAnimationEnd(m_NativeHandle, completed);
			m_NativeHandle = 0;
		}
	}
}
