// Stand-in for zxing's Android ViewfinderView (barcode scanner library): shades the screen outside the
// scanning frame and draws a red line across it while scanLineVisible is set.
package com.google.zxing.client.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.google.zxing.client.android.oldcamera.CameraManager;

public final class ViewfinderView extends View {

	/** Scanning line shown; cleared while a result is displayed over the frame. */
	public boolean scanLineVisible = true;
	public final Paint paint = new Paint();

	public ViewfinderView(Context context) {
		super(context);
	}

	/** The frame in view pixels: 3/4 of the width and 1/2 of the height, centred, as CameraManager crops frames. */
	public Rect getFrame() {
		return CameraManager.centredFrame(getWidth(), getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect frame = getFrame();
		paint.setColor(0x60000000);
		canvas.drawRect(0, 0, getWidth(), frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), paint);
		if (scanLineVisible) {
			paint.setColor(0xFFFF0000);
			canvas.drawRect(frame.left, frame.centerY() - 1, frame.right, frame.centerY() + 1, paint);
		}
	}
}
