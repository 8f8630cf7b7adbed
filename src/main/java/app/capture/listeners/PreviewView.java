/*
 * Legacy Camera preview on a SurfaceView. The constructor may change the camera's preview size to
 * match the picture size and records the size in effect. surfaceCreated binds the camera to the
 * surface and starts it. onMeasure letterboxes the view to that size turned upright.
 */
package app.capture.listeners;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.e1c.mobile.CaptureActivity;

import java.io.IOException;

/**
 * Legacy camera preview: takes the largest preview size with the picture's aspect, starts the
 * preview on its surface and sizes itself to the upright preview (display orientation 90).
 */
public class PreviewView extends SurfaceView implements SurfaceHolder.Callback {

	public final Camera camera;
	public Camera.Size previewSize;

	public PreviewView(CaptureActivity activity, Camera camera, Camera.Size pictureSize) {
		super(activity);
		this.camera = camera;
		Camera.Parameters param = camera.getParameters();
		if (pictureSize != null) {
			Camera.Size best = null;
			for (Camera.Size size : param.getSupportedPreviewSizes()) {
				// A size matches when its aspect is within 0.01 of the picture's, and the largest
				// area wins: for a 4000x3000 picture, 1440x1080 beats 640x480, and 1920x1080 is
				// skipped.
				if (Math.abs((double) size.width / size.height - (double) pictureSize.width / pictureSize.height) < 0.01
						&& (best == null || size.width * size.height > best.width * best.height)) {
					best = size;
				}
			}
			// When no size matches, the camera keeps its current preview size.
			if (best != null) {
				param.setPreviewSize(best.width, best.height);
				camera.setParameters(param);
			}
		}
		// Read back from the parameters, so previewSize is set even when no picture size was
		// given.
		previewSize = param.getPreviewSize();
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (previewSize != null) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			// Preview width and height are swapped for the upright view: 1440x1080 in a 1080x2000
			// area gives 1080x1440.
			if ((long) width * previewSize.width < (long) height * previewSize.height) {
				height = width * previewSize.width / previewSize.height;
			} else {
				width = height * previewSize.height / previewSize.width;
			}
			setMeasuredDimension(width, height);
		}
	}
}
