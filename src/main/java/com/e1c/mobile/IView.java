package com.e1c.mobile;

import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.Keep;
import android.view.animation.Animation;

@Keep
public interface IView {
	void applyLayout();
	void detachNative();
	/**
	 * All arguments are positional. Any change to their order or types must be matched by every
	 * caller and every implementation at once.
	 */
	void doSync(boolean visible, boolean clip, boolean touchable, boolean notTouchable, boolean contentSize,
		int bkColor, int bIndex, boolean picture, float pictureAlpha, boolean alphaMask, int tag,
		boolean animationGroupTransparent, float transformA, float transformB, float transformC, float transformD,
		boolean animation, float alpha, float rotation, boolean rotationSet, float scaleX, boolean scaleXSet,
		float scaleY, float sizeX, boolean sizeXSet, float sizeY, boolean sizeYSet, boolean sizeChanged,
		float tx, float ty, float cx, float cy,
		boolean noDescendantsClip, Object light, int translucences[], boolean active, int opacity, int pictureWidth,
		int pictureHeight, int pictureMode, int pictureParams, boolean hasScrollView, int scrollSizeX, int scrollSizeY,
		int periodX, int periodY, boolean extendedTouch,
		int flags, boolean clickEffect, boolean selected, boolean delayedTransform, float shadowBlurRadius,
		int shadowColor, boolean fallbackMotionEventTarget, boolean allowPartialTouch);
	/**
	 * The array is the complete set of children to sync.
	 */
	void doSyncChildren(IView children[]);

	Animation getAnimation();
	int getBackgroundColor();
	int getBorderColor();
	void getBounds(RectF bounds);
	long getNativeView();
	void getPivot(PointF pivot);
	void getPosition(PointF pivot);
	boolean isEnabledRecursive();
	void removeFromParent();
	void setAnimation(Animation animation);
	void setBackgroundColor(int color);
	void setBorderColor(int color);
	void setBounds(float x, float y, float w, float h);
	void setPosition(float x, float y);
	void setVisible(boolean visible);
	void traceViews(int mode);
}
