package app.capture.listeners;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.DrawFilter;
import android.widget.FrameLayout;

/**
 * Base of the engine's views: a FrameLayout that draws itself through an extra transform, a
 * horizontal scale sx and a horizontal skew kx about the view's center. The transform is kept
 * and rebuilt when the view changes size, because its pivot depends on the size.
 */
public class BaseView extends FrameLayout {

	/**
	 * Clears no flags and sets bitmap filtering.
	 */
	public static final DrawFilter filterBitmaps = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);

	public boolean interpolation;
	public float transformScaleX = 1f;
	public float transformSkewX;
	public Matrix transformMatrix;

	public BaseView(Context context) {
		super(context);
	}

	/**
	 * interp asks for filtered (smooth) sampling of bitmaps drawn through the transform.
	 */
	public void setTransform(boolean interp, float sx, float kx) {
		interpolation = interp;
		transformScaleX = sx;
		transformSkewX = kx;
		updateTransform();
		invalidate();
	}

	public void updateTransform() {
		// An identity transform drops the matrix, so draw takes the plain path.
		if (transformScaleX == 1f && transformSkewX == 0f) {
			transformMatrix = null;
			return;
		}
		if (transformMatrix == null)
			transformMatrix = new Matrix();
		// Row (sx, kx) about the center: a skew of 0.5 moves the bottom edge right by h/4.
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		transformMatrix.setScale(transformScaleX, 1f, cx, cy);
		transformMatrix.postSkew(transformSkewX, 0f, cx, cy);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateTransform();
	}

	@Override
	public void draw(Canvas canvas) {
		if (transformMatrix == null) {
			super.draw(canvas);
			return;
		}
		// Canvas.save does not cover the draw filter, so it is kept and put back by hand.
		int saveCount = canvas.save();
		DrawFilter filter = canvas.getDrawFilter();
		// Moving to the scroll origin and back keeps the transform about the visible center rather
		// than the content origin.
		canvas.translate(getScrollX(), getScrollY());
		canvas.concat(transformMatrix);
		canvas.translate(-getScrollX(), -getScrollY());
		if (interpolation)
			canvas.setDrawFilter(filterBitmaps);
		super.draw(canvas);
		canvas.setDrawFilter(filter);
		canvas.restoreToCount(saveCount);
	}
}
