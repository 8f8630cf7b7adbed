/*
 * Contract for a view object that has a native counterpart, returned as a long by getNativeView,
 * and that is updated in batches. doSync carries the whole state in one call, each ...Changed flag
 * heading the values that follow it, and doSyncChildren passes the child views as one array. The
 * remaining methods read or set single properties such as bounds, position, colours, visibility
 * and animation, detach or remove the view, and trace the view tree from a given level.
 */
package com.e1c.mobile;

import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.Keep;
import android.view.animation.Animation;

@Keep
public interface IView {
	void applyLayout();
	void detachNative();
	void doSync(boolean enabledChanged, boolean enabled, boolean visibilityChanged, boolean visible, boolean borderWidthChanged,
		int borderColor, int borderWidth, boolean cornerRadiusChanged, float cornerRadius, boolean bgColorChanged, int bgColor,
		boolean boundsChanged, float left, float top, float right, float bottom,
		boolean positionChanged, float x, float y, boolean rotationChanged, float rotation, boolean scaleChanged,
		float scaleX, float scaleY, boolean alphaChanged, float alpha, boolean transformationChanged, boolean interpolation,
		float sx, float sy, float kx, float ky,
		boolean contentImageChanged, Object contentImage, int frameDelays[], boolean tintColorChanged, int tintColor, int paddingLeft,
		int paddingTop, int paddingRight, int paddingBottom, boolean hasNinePatch, int ninePatchLeft, int ninePatchTop,
		int ninePatchRight, int ninePatchBottom, boolean flagsChanged,
		int flags, boolean clipToBoundsChanged, boolean clipToBounds, boolean shadowChanged, float shadowRadius,
		int shadowColor, boolean clipChildrenChanged, boolean clipChildren);
	void doSyncChildren(IView children[]);

	Animation getAnimation();
	int getBackgroundColor();
	int getBorderColor();
	void getBounds(RectF bounds);
	long getNativeView();
	void getPivot(PointF pivot);
	void getPosition(PointF position);
	boolean isEnabledRecursive();
	void removeFromParent();
	void setAnimation(Animation animation);
	void setBackgroundColor(int color);
	void setBorderColor(int color);
	void setBounds(float x, float y, float w, float h);
	void setPosition(float x, float y);
	void setVisible(boolean visible);
	void traceViews(int level);
}
