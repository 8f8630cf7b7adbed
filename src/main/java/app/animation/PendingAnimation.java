package app.animation;

import android.graphics.Bitmap;
import android.view.animation.Transformation;

import com.e1c.mobile.UIView;
import com.e1c.mobile.anim.AnimationSet;

/**
 * Flipbook of the view's content image: each frame is shown for its delay in milliseconds, and
 * the sequence loops until the animation is removed. The Transformation is left unused.
 */
public class PendingAnimation extends android.view.animation.Animation implements AnimationEffect
{
	public long nativeHandle;
	public UIView view;
	public Bitmap[] frames;
	public int[] delays;
	/**
	 * -1 matches no index, so the first frame is always set.
	 */
	public int currentFrame = -1;

	public PendingAnimation(UIView view, Bitmap[] frames, int[] delays)
	{
		this.view = view;
		this.frames = frames;
		this.delays = delays;
		// One cycle lasts the sum of the delays: delays of 100, 200 and 300 ms give 600 ms.
		long duration = 0;
		for(int delay : delays)
			duration += delay;
		this.setDuration(duration);
		this.setRepeatCount(INFINITE);
		// Linear timing keeps each frame on screen for exactly its delay.
		this.setInterpolator(AnimationSet.linearInterpolator);
	}

	@Override
	public boolean isFade()
	{
		return false;
	}

	@Override
	public void applyTransformation(float interpolatedTime, Transformation t)
	{
		// Walks the delays until the time elapsed in this cycle falls inside one of them.
		float time = interpolatedTime * getDuration();
		int index = 0;
		// The last frame takes any remainder. At 250 ms with those delays, 250 - 100 = 150 < 200,
		// so frame 1. frames needs at least delays.length entries.
		while(index < delays.length - 1 && time >= delays[index])
		{
			time -= delays[index];
			index++;
		}
		// Only a change of frame sets the bitmap and redraws.
		if(index != currentFrame)
		{
			currentFrame = index;
			view.contentImage.setBitmap(frames[index]);
			view.invalidate();
		}
	}

	@Override
	public int getType()
	{
		return 128;// Frames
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
		if(nativeHandle != 0)
		{
			UIView.NativeOnAnimationEnd(nativeHandle, completed);
			nativeHandle = 0;
		}
	}
}
