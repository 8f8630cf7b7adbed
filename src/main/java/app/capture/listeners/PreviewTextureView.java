package app.capture.listeners;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.e1c.mobile.CameraNewImpl;
import com.e1c.mobile.CaptureActivity;

import java.util.Arrays;
import java.util.Collections;

/**
 * Camera2 preview: chooses the preview size, keeps the surface size, sizes itself to the preview's
 * upright aspect and starts the camera's preview once both the surface and the camera are there.
 */
public class PreviewTextureView extends TextureView implements TextureView.SurfaceTextureListener {

	public final CaptureActivity activity;
	public final CameraNewImpl impl;
	public Size previewSize;
	public Size videoSize;
	public Size[] supportedSizes;
	public int surfaceWidth;
	public int surfaceHeight;

	public PreviewTextureView(CaptureActivity activity, CameraNewImpl impl) {
		super(activity);
		this.activity = activity;
		this.impl = impl;
	}

	/**
	 * Among the sizes nearest to the aspect of width x height (within 0.01), the largest one up to
	 * 1920x1080; if all of them are larger, the first of them.
	 */
	public Size choosePreviewSize(Size[] sizes, int width, int height) {
		// Wanted aspect as width / height.
		double aspect = (double) width / height;
		double minDiff = Double.MAX_VALUE;
		// First pass: the smallest aspect difference of any size.
		for (Size size : sizes) {
			minDiff = Math.min(minDiff, Math.abs((double) size.getWidth() / size.getHeight() - aspect));
		}
		Size best = null;
		long bestArea = -1;
		for (Size size : sizes) {
			// Sizes over 1920x1080 count as area 0, so any size within the limit wins over them;
			// for 16:9, 3840x2160, 1920x1080 and 1280x720 give 1920x1080.
			long area = size.getWidth() <= 1920 && size.getHeight() <= 1080 ? (long) size.getWidth() * size.getHeight() : 0;
			if (Math.abs((double) size.getWidth() / size.getHeight() - aspect) <= minDiff + 0.01 && area > bestArea) {
				best = size;
				bestArea = area;
			}
		}
		// Null only when sizes is empty.
		return best;
	}

	public Size getPreviewSize() {
		return previewSize;
	}

	/**
	 * Video: the preview takes the aspect of the largest recording size.
	 */
	public void setSizes(Size[] sizes) {
		supportedSizes = sizes;
		// impl.videoSizes must not be empty, or Collections.max throws.
		videoSize = Collections.max(Arrays.asList(impl.videoSizes), new CameraNewImpl.SizeAreaComparator());
		previewSize = choosePreviewSize(sizes, videoSize.getWidth(), videoSize.getHeight());
		// The listener is set last, so the sizes are in place before a surface callback configures
		// the preview.
		setSurfaceTextureListener(this);
	}

	/**
	 * Turns the landscape camera buffer to the display rotation (as in the camera2 sample), then
	 * starts the preview.
	 */
	public void configurePreview(int width, int height) {
		if (previewSize != null) {
			int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
			Matrix matrix = new Matrix();
			RectF viewRect = new RectF(0, 0, width, height);
			// Sides swapped: the landscape buffer as it stands upright.
			RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
			float centerX = viewRect.centerX();
			float centerY = viewRect.centerY();
			if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
				bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
				matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
				// The larger ratio, so the view is covered and the rest of the buffer is cropped.
				float scale = Math.max((float) height / previewSize.getHeight(), (float) width / previewSize.getWidth());
				matrix.postScale(scale, scale, centerX, centerY);
				// ROTATION_90 (1) gives -90 and ROTATION_270 (3) gives 90.
				matrix.postRotate(90 * (rotation - 2), centerX, centerY);
			} else if (rotation == Surface.ROTATION_180) {
				matrix.postRotate(180, centerX, centerY);
			}
			setTransform(matrix);
		}
		// Started even without a preview size, then with no transform.
		impl.startPreview();
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (previewSize != null) {
			// Portrait screen, landscape sensor: the upright preview is height x width.
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			// Products in long; e.g. a 1080x2400 spec with a 1920x1080 preview gives 1080x1920,
			// inside the spec.
			if ((long) width * previewSize.getWidth() < (long) height * previewSize.getHeight()) {
				height = width * previewSize.getWidth() / previewSize.getHeight();
			} else {
				width = height * previewSize.getHeight() / previewSize.getWidth();
			}
			setMeasuredDimension(width, height);
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		surfaceWidth = width;
		surfaceHeight = height;
		// Without an open camera only the size is kept here; the preview is not started.
		if (impl.cameraDevice != null) {
			configurePreview(width, height);
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		surfaceWidth = width;
		surfaceHeight = height;
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}
}
