package app.animation;

import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;
import com.e1c.mobile.anim.AnimationSet;

/**
 * Fades the view's border color channel by channel through IView.setBorderColor on each frame.
 * The Transformation is left unused.
 */
public class BorderColorAnimation extends android.view.animation.Animation implements AnimationEffect
{
	public long nativeHandle;
	public IView view;
	public int startColor;
	public int endColor;
	public int currentColor;

	public BorderColorAnimation(int fromColor, int toColor, IView view)
	{
		startColor = fromColor;
		currentColor = fromColor;
		endColor = toColor;
		this.view = view;
		// With fill-before off, no color is applied before the start time.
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
		// Uses the same per-channel interpolation as the background animation; only the setter
		// differs.
		currentColor = BackgroundColorAnimation.lerpColor(startColor, endColor, interpolatedTime);
		view.setBorderColor(currentColor);
	}

	@Override
	public int getType()
	{
		return 4;// Border color
	}

	@Override
	public void setNativeHandle(long handle)
	{
		nativeHandle = handle;
	}

	@Override
	public boolean willChangeTransformationMatrix()
	{
		// Only the border color changes; matrix and bounds stay as they are.
		return false;
	}

	@Override
	public boolean willChangeBounds()
	{
		return false;
	}

	@Override
	public boolean willChangeAppearance()
	{
		return false;
	}

	@Override
	public void finish(AnimationSet animationSet, boolean completed)
	{
		// Restores the color stored in the AnimationSet, then reports the end once.
		if(nativeHandle != 0)
		{
			animationSet.view.setBorderColor(animationSet.savedBorderColor);
			UIView.NativeOnAnimationEnd(nativeHandle, completed);
			// Zeroing the handle makes any later finish call do nothing.
			nativeHandle = 0;
		}
	}
}
