/*
 * Animates a view's background from one ARGB color to another. On each frame applyTransformation
 * blends the two colors per channel and pushes the result to the IView. finish runs when the
 * animation leaves its AnimationSet: it puts back the set's saved color and reports the end to
 * native code through the handle given by setNativeHandle.
 */
package app.animation;

import android.graphics.Color;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;
import com.e1c.mobile.anim.AnimationSet;

import app.util.StringUtils;

/**
 * Fades the view's background color channel by channel through IView.setBackgroundColor on each
 * frame. The Transformation is left unused.
 */
public class BackgroundColorAnimation extends android.view.animation.Animation implements AnimationEffect
{
	public long nativeHandle;
	public IView view;
	public int startColor;
	public int endColor;
	public int currentColor;

	public BackgroundColorAnimation(int fromColor, int toColor, IView view)
	{
		startColor = fromColor;
		currentColor = fromColor;
		endColor = toColor;
		this.view = view;
		// Disables fill-before, so the start color is not applied ahead of the animation's start
		// time.
		this.setFillBefore(false);
	}

	/**
	 * Interpolates alpha, red, green and blue separately.
	 */
	public static int lerpColor(int from, int to, float t)
	{
		// Each of the four channels is taken from both colors and passed to StringUtils.lerp in
		// the order to, from, t, from. Each float result is truncated to int before Color.argb
		// packs the channels.
		return Color.argb((int) StringUtils.lerp(Color.alpha(to), Color.alpha(from), t, Color.alpha(from)),
				(int) StringUtils.lerp(Color.red(to), Color.red(from), t, Color.red(from)),
				(int) StringUtils.lerp(Color.green(to), Color.green(from), t, Color.green(from)),
				(int) StringUtils.lerp(Color.blue(to), Color.blue(from), t, Color.blue(from)));
	}

	@Override
	public boolean isFade()
	{
		return false;
	}

	@Override
	public void applyTransformation(float interpolatedTime, Transformation t)
	{
		// currentColor keeps the last color pushed to the view.
		currentColor = lerpColor(startColor, endColor, interpolatedTime);
		view.setBackgroundColor(currentColor);
	}

	@Override
	public int getType()
	{
		return 2;// Background color
	}

	@Override
	public void setNativeHandle(long handle)
	{
		nativeHandle = handle;
	}

	/**
	 * The effect changes neither the matrix nor the bounds, only the background color, so both
	 * flags are false.
	 */
	@Override
	public boolean willChangeTransformationMatrix()
	{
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
			// The color saved in the AnimationSet is restored, not endColor, whether or not the
			// animation completed.
			animationSet.view.setBackgroundColor(animationSet.savedBackgroundColor);
			UIView.NativeOnAnimationEnd(nativeHandle, completed);
			nativeHandle = 0;
		}
	}
}
