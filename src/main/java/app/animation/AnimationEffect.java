package app.animation;

import com.e1c.mobile.anim.AnimationSet;

/**
 * One child of an AnimationSet. The type is its bit in the set's flags: 1 fade, 2 background
 * color, 4 border color, 8 bounds, 16 position, 32 rotate, 64 scale, 128 flipbook frames.
 */
public interface AnimationEffect
{
	int getType();

	/**
	 * A handle of 0 means no end is pending; the shown finish methods report to native code only
	 * while it is nonzero.
	 */
	void setNativeHandle(long handle);

	boolean isFade();

	/**
	 * Called once the animation has left the set, completed or replaced/cancelled.
	 */
	void finish(AnimationSet animationSet, boolean completed);

	/**
	 * Effects that only recolor the view or swap its content image answer false.
	 */
	default boolean willChangeAppearance()
	{
		return true;
	}
}
