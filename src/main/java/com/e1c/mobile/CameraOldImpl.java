/*
 * Runs one legacy android.hardware.Camera for the capture screen. init only stores settings and
 * resolves a camera id, resume opens the camera and inserts a PreviewView into the container, and
 * pause or release stop the preview, free the camera and remove the view. A photo is requested
 * through autofocus, whose callback calls takePicture; onPictureTaken decodes the JPEG, builds a
 * mirror/rotation matrix and returns either the untouched bytes or the bitmap plus matrix to the
 * activity. savePhoto writes either form to a timestamped JPEG, re-rendering through renderPhoto
 * when needed. The previewing flag gates flash changes and switching, and each change is posted to
 * the UI through PreviewStateUpdater.
 */
package com.e1c.mobile;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.support.annotation.Keep;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.capture.listeners.CameraHelper;
import app.capture.listeners.PreviewStateUpdater;
import app.capture.listeners.PreviewView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as its own autofocus and JPEG callback, so the camera calls back into onAutoFocus and
 * onPictureTaken on this same instance.
 */
public class CameraOldImpl implements CaptureActivity.CaptureController, Camera.AutoFocusCallback,
		Camera.PictureCallback
{

	/* -------------------------------------
	 * Nested classes.
	 * ------------------------------------- */

	public static class AreaComparator implements Comparator
	{
		/**
		 * Orders sizes by pixel area, widened to long so the product cannot overflow int; e.g.
		 * 1920x1080 (2073600) against 1280x720 (921600) gives signum of a positive difference, 1.
		 */
		@Override
		public int compare(Object lhs, Object rhs)
		{
			Camera.Size a = (Camera.Size)lhs;
			Camera.Size b = (Camera.Size)rhs;
			long area1 = (long)a.width * a.height;
			long area2 = (long)b.width * b.height;
			return Long.signum(area1 - area2);
		}
	}

	/* -------------------------------------
	 * Fields.
	 * ------------------------------------- */

	public FrameLayout container;
	public CaptureActivity activity;

	/**
	 * Null whenever no camera is held; resume relies on that to decide whether to open one.
	 */
	public Camera camera;
	public CameraHelper cameraHelper;
	public PreviewView preview;

	/**
	 * Holds 0 or 1 after a successful open, because openCamera overwrites it with the id actually
	 * opened after any fallback; resolveCameraId can also give -1.
	 */
	public int cameraId;
	public int captureMode;
	/**
	 * Doubles as the JPEG quality for photos and, in configureRecorder, as a switch where zero
	 * selects the high camcorder profile.
	 */
	public int jpegQuality;
	/**
	 * When this or pictureHeight is zero, openCamera takes the largest picture size instead of the
	 * closest match.
	 */
	public int pictureWidth;
	public int pictureHeight;
	public boolean grayscale;

	/**
	 * Holds a Camera.Parameters flash string; it is kept even when the device does not list it,
	 * and applied only when listed.
	 */
	public String flashMode;
	public boolean stamped;
	public boolean rotateEnabled;

	/**
	 * True from a successful openCamera until release; isReady reports it.
	 */
	public boolean previewing;

	@Keep
	public CameraOldImpl()
	{
	}

	/* -------------------------------------
	 * Camera capture implementation.
	 * ------------------------------------- */

	@Override
	public void init(CaptureActivity activity, FrameLayout container,
			int facing, int captureMode, int jpegQuality, int pictureWidth,
			int pictureHeight, boolean grayscale, int flashMode, boolean stamped,
			boolean rotateEnabled)
	{
		this.activity = activity;
		this.container = container;
		this.captureMode = captureMode;
		this.jpegQuality = jpegQuality;
		this.pictureWidth = pictureWidth;
		this.pictureHeight = pictureHeight;
		this.grayscale = grayscale;

		// Uses the same code mapping as setFlashMode: 0 is off, 1 is on, any other value is auto.
		switch (flashMode)
		{
		case 0:
			this.flashMode = Camera.Parameters.FLASH_MODE_OFF;
			break;

		case 1:
			this.flashMode = Camera.Parameters.FLASH_MODE_ON;
			break;

		default:
			this.flashMode = Camera.Parameters.FLASH_MODE_AUTO;
		}

		this.stamped = stamped;
		this.rotateEnabled = rotateEnabled;

		// No camera is opened here; that waits for resume.
		this.cameraId = resolveCameraId(facing);
	}

	@Override
	public void resume()
	{
		// An already open camera is left alone, so repeated resume calls do not reopen it.
		if (camera == null)
		{
			// Reopen the camera released on pause
			openCamera(cameraId);
		}
	}

	@Override
	public void pause()
	{
		release();
	}

	@Override
	public boolean hasFlash()
	{
		boolean res = false;

		if (camera != null)
		{
			Camera.Parameters param = camera.getParameters();
			List<String> modes = param.getSupportedFlashModes();
			// One listed mode offers no choice, so at least two entries are required to report
			// flash.
			res = (modes != null && modes.size() > 1);
		}

		return res;
	}

	@Override
	public boolean isReady()
	{
		return previewing;
	}

	@Override
	public void setFlashMode(int mode)
	{
		// Skipped without a running preview, since camera may be null then.
		if (previewing)
		{
			Camera.Parameters param = camera.getParameters();
			List<String> modes = param.getSupportedFlashModes();
			String newMode;

			switch (mode)
			{
			case 0:
				newMode = Camera.Parameters.FLASH_MODE_OFF;
				break;

			case 1:
				newMode = Camera.Parameters.FLASH_MODE_ON;
				break;

			default:
				newMode = Camera.Parameters.FLASH_MODE_AUTO;
			}

			// Remembered even if unsupported, so the next openCamera tries it again; it is applied
			// now only when the current camera lists it.
			flashMode = newMode;

			if (modes != null)
			{
				if (modes.contains(newMode))
				{
					param.setFlashMode(flashMode);
					camera.setParameters(param);
				}
			}
		}
	}

	@Override
	public void switchCamera()
	{
		if (previewing)
		{
			// Toggles only between ids 0 and 1, and the old camera must be released before the
			// other can be opened; openCamera may still fall back to 0.
			int newCameraId = (cameraId == 0) ? 1 : 0;
			release();

			// Open the other camera
			openCamera(newCameraId);
		}
	}

	@Override
	public void takePicture()
	{
		if (cameraHelper != null)
		{
			cameraHelper.stop(); cameraHelper = null;
		}

		// The picture is taken once focusing completes
		camera.autoFocus(this);
	}

	@Override
	public void configureRecorder(MediaRecorder recorder)
	{
		if (cameraHelper != null)
		{
			cameraHelper.stop(); cameraHelper = null;
		}

		// Set up media recorder
		camera.stopPreview();
		// unlock hands the camera to MediaRecorder, so it must follow stopPreview and precede
		// recorder.setCamera.
		camera.unlock();

		recorder.setCamera(camera);

		recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		CamcorderProfile profile;

		// Configure CamcorderProfile; a zero quality value selects the high quality profile
		if (jpegQuality == 0)
		{
			// The default-camera profile is used for id 0, and camera 1 is queried explicitly
			// otherwise.
			if (cameraId == 0)
			{
				profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
			}
			else
			{
				profile = CamcorderProfile.get(1, CamcorderProfile.QUALITY_HIGH);
			}
		}
		else
		{
			// If no low profile exists for the default camera, camera 0 is asked and its profile
			// is forced to MPEG-4 at 15 frames per second.
			profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);

			if (profile == null)
			{
				profile = CamcorderProfile.get(0, CamcorderProfile.QUALITY_LOW);
				profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
				profile.videoFrameRate = 15;
			}
		}

		recorder.setProfile(profile);
		// Uses the same rotation angle that onPictureTaken applies to photos.
		recorder.setOrientationHint(activity.getRotationAngle(cameraId == 0));
		recorder.setPreviewDisplay(preview.getHolder().getSurface());
	}

	@Override
	public void startRecording(MediaRecorder recorder)
	{
		activity.resumeRecording();
	}

	@Override
	public void release()
	{
		if (previewing)
		{
			// Cleared before anything is freed so isReady turns false at once; the UI change is
			// posted to the UI thread.
			previewing = false;
			activity.runOnUiThread(new PreviewStateUpdater(this));
		}

		if (cameraHelper != null)
		{
			cameraHelper.stop(); cameraHelper = null;
		}

		if (camera != null)
		{
			// The preview is stopped before release, and camera is nulled so resume reopens it.
			camera.stopPreview();
			camera.release();
			camera = null;
		}

		if (container != null && preview != null)
		{
			// Removing the old view keeps openCamera, which adds a new preview at index 0, from
			// stacking views.
			container.removeView(preview);
			preview = null;
		}
	}

	/* -------------------------------------
	 * Auto focus and picture callbacks.
	 * ------------------------------------- */

	@Override
	public void onAutoFocus(boolean success, Camera sender)
	{
		try
		{
			// The picture is taken whether or not focusing succeeded; only the JPEG callback is
			// given, shutter and raw are null, and any failure ends the activity with the stack
			// trace.
			camera.takePicture(null, null, this);
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			activity.finishWithError(Utils.getStackTraceString(e));
		}
	}

	@Override
	public void onPictureTaken(byte[] data, Camera sender)
	{
		// Focus and preview are stopped first, so they stop even when the activity is gone.
		sender.cancelAutoFocus();
		sender.stopPreview();

		if (activity == null)
			return;

		// Decode the bitmap
		Bitmap bitmap = null;

		try
		{
			// On out-of-memory, native memory is released and one more decode is tried; a second
			// failure cancels the capture.
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		catch (OutOfMemoryError ex)
		{
			// Release whatever we can
			App.NativeOnLowMemory();

			// Try again
			System.gc();

			try
			{
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
			catch (OutOfMemoryError ex2)
			{
				activity.cancelCapture();
				return;
			}
		}

		Matrix matrix = new Matrix();

		if (rotateEnabled)
		{
			// The front camera, or a device having only a front camera, is mirrored horizontally
			// by negating x; postConcat then postRotate applies the mirror before the rotation.
			if (cameraId == 1 || (!isSpecificDeviceCameraSupported(0) && isSpecificDeviceCameraSupported(1)))
			{
				Matrix flipMatrix = new Matrix();
				flipMatrix.setValues(new float[] {-1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f});
				matrix.postConcat(flipMatrix);
			}

			// Set the matrix to rotate
			matrix.postRotate(activity.getRotationAngle(cameraId == 0));
		}

		// Any transform, grayscale or stamp needs the bitmap re-rendered, so the matrix is passed
		// and the bytes are null; otherwise, e.g. rotation disabled with no grayscale or stamp,
		// the identity matrix sends the original JPEG bytes to be written unchanged.
		if (!matrix.isIdentity() || grayscale || stamped)
		{
			System.gc();
			activity.onPictureTaken(bitmap, matrix, null);
		}
		else
		{
			activity.onPictureTaken(bitmap, null, data);
		}
	}

	/* -------------------------------------
	 * Functionality.
	 * ------------------------------------- */

	@Keep
	public static int[] getSupportedCameraResolutions(int facing)
	{
		// Opens the camera only long enough to read its picture sizes, returning null when no
		// camera opens or no sizes are listed.
		int[] res = null;

		Camera camera = null;

		int cameraId = resolveCameraId(facing);

		// See the openCamera()
		try
		{
			camera = Camera.open(cameraId);
		}
		catch (Exception ex)
		{
			try
			{
				// Same front-to-back fallback as openCamera.
				if (cameraId == 1 && App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
				{
					camera = Camera.open(0);
				}
			}
			catch (Exception ex2)
			{
				return res;
			}
		}

		try
		{
			if (camera != null)
			{
				List<Camera.Size> sizes = camera.getParameters().getSupportedPictureSizes();

				if (sizes != null)
				{
					// Count followed by width/height pairs
					res = new int[sizes.size() * 2 + 1];
					// e.g. sizes 640x480 and 1280x720 give {2, 640, 480, 1280, 720}.
					res[0] = sizes.size();

					for (int i = 0; i < sizes.size(); i++)
					{
						res[i * 2 + 1] = sizes.get(i).width;
						res[i * 2 + 2] = sizes.get(i).height;
					}
				}

				camera.release();
			}
		}
		catch (Exception ex)
		{
			// NOP
		}

		return res;
	}

	@Keep
	public static boolean hasSeveralCameras()
	{
		// Needs both a front-camera feature and more than one camera.
		return (isSpecificDeviceCameraSupported(1) && Camera.getNumberOfCameras() > 1);
	}

	@Keep
	public static boolean isSpecificDeviceCameraSupported(int facing)
	{
		// facing is resolved first, so values other than 0 and 1 map to whichever camera exists;
		// -1 matches no case and gives false.
		int cameraId = resolveCameraId(facing);
		boolean res = false;

		switch (cameraId)
		{
		case 0:
			res = App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
			break;

		case 1:
			res = App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
		}

		return res;
	}

	/* -------------------------------------
	 * Helpers.
	 * ------------------------------------- */

	public final void openCamera(int cameraId)
	{
		// Cleared first so a failed open leaves null, which resume treats as needing another open.
		camera = null;

		try
		{
			if (Camera.getNumberOfCameras() > 0)
			{
				try
				{
					camera = Camera.open(cameraId);
				}
				catch (Exception ex)
				{
					// Fall back to the first camera if the front one cannot be opened
					if (cameraId == 1 && App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
					{
						cameraId = 0;
						camera = Camera.open(cameraId);
					}
				}

				if (camera != null)
				{
					Camera.Size size = null;
					// Stored after the fallback so cameraId names the camera actually opened.
					this.cameraId = cameraId;

					camera.setDisplayOrientation(90);

					Camera.Parameters param = camera.getParameters();
					List<String> modes;

					modes = param.getSupportedFocusModes();

					// Picture size, JPEG quality and flash are applied only in photo mode; otherwise
					// size stays null and is passed to PreviewView as such.
					if (captureMode == CaptureActivity.MODE_PHOTO)
					{
						List<Camera.Size> psizes = param.getSupportedPictureSizes();
						List<String> flashModes = param.getSupportedFlashModes();

						param.setJpegQuality(jpegQuality);

						// Use current flash mode only if it is supported
						if (flashModes != null && flashModes.contains(flashMode))
						{
							param.setFlashMode(flashMode);
						}

						// Choose the size closest to the requested one, or the largest one
						if (pictureWidth != 0 && pictureHeight != 0)
						{
							// The requested size is matched by aspect ratio, then width, in
							// chooseClosestSize.
							size = chooseClosestSize(psizes);
						}
						else
						{
							size = (Camera.Size)Collections.max(psizes, new AreaComparator());
						}

						param.setPictureSize(size.width, size.height);
					}

					// Auto focus is set only when listed, since takePicture always goes through
					// autoFocus.
					if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
					{
						param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					}

					camera.setParameters(param);
					// A new helper per open; takePicture, configureRecorder and release each stop
					// and drop it.
					cameraHelper = new CameraHelper(camera);
					preview = new PreviewView(activity, camera, size);

					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					layoutParams.gravity = Gravity.CENTER;
					// Index 0 places the centered preview beneath the container's other children.
					container.addView(preview, 0, layoutParams);

					// The UI update is posted only when the state changes from false to true.
					if (!previewing)
					{
						previewing = true;
						activity.runOnUiThread(new PreviewStateUpdater(this));
					}

					return;
				}
			}

			activity.finishWithError("Camera opening error.");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			activity.finishWithError(Utils.getStackTraceString(ex));
		}
	}

	public final Camera.Size chooseClosestSize(List<Camera.Size> sizes)
	{
		final double ASPECT_TOLERANCE = 0.1;
		// Width over height, as the loop compares; e.g. a 640x480 request gives 1.333.
		double targetRatio = (double)pictureWidth / pictureHeight;

		if (sizes == null)
			return null;

		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		for (Camera.Size size : sizes)
		{
			if (size.width == pictureWidth && size.height == pictureHeight)
				return size;

			double ratio = (double)size.width / size.height;
			// Sizes whose ratio differs from the target by more than 0.1 are skipped; the smallest
			// width difference wins. e.g. a 1000x750 request (1.333) with 1280x720 and 1280x960
			// listed: 1.778 is skipped, 1280x960 wins with difference 280.
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
				continue;
			if (Math.abs(size.width - pictureWidth) < minDiff)
			{
				optimalSize = size;
				minDiff = Math.abs(size.width - pictureWidth);
			}
		}

		// With nothing inside the tolerance, a second pass ignores aspect and takes the closest
		// width; the strict comparison keeps the first of equal candidates.
		if (optimalSize == null)
		{
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes)
			{
				if (Math.abs(size.width - pictureWidth) < minDiff)
				{
					optimalSize = size;
					minDiff = Math.abs(size.width - pictureWidth);
				}
			}
		}

		return optimalSize;
	}

	public static int resolveCameraId(int facing)
	{
		int cameraId;

		// 0 and 1 pass through; any other value picks the back camera when present, then the
		// front, else -1.
		switch (facing)
		{
		case 0:
			cameraId = 0;
			break;

		case 1:
			cameraId = 1;
			break;

		default:
			PackageManager pm = App.sActivity.getPackageManager();

			if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
			{
				cameraId = 0;
			}
			else if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
			{
				cameraId = 1;
			}
			else
			{
				cameraId = -1;
			}
		}

		return cameraId;
	}

	@Override
	public String savePhoto(Bitmap bitmap, Matrix matrix, byte[] data)
	{
		String res = null;

		File pictureFile = Utils.createTimestampedFile(CaptureActivity.photoDir, ".jpg");

		// Without a file nothing is written and null is returned with no message.
		if (pictureFile != null)
		{
			FileOutputStream out = null;

			try
			{
				out = new FileOutputStream(pictureFile);

				if (data != null)
				{
					out.write(data); out.flush();
					res = pictureFile.getAbsolutePath();
				}
				else
				{
					// The stamp text is fetched from native code only when stamping is on.
					Bitmap image = renderPhoto(bitmap, matrix, grayscale,
						stamped ? CaptureActivity.NativeGetPhotoStampString(activity.nativeHandle) : null);

					if (image != null)
					{
						// A compression failure reports a message and leaves the result null; a
						// null image, i.e. allocation failed in renderPhoto, cancels the capture.
						if (!image.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out))
						{
							activity.finishWithMessage("Bitmap to JPEG compressing error.");
						}
						else
						{
							out.flush();
							res = pictureFile.getAbsolutePath();
						}
					}
					else
					{
						activity.cancelCapture();
					}
				}
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				activity.finishWithMessage(Utils.getStackTraceString(ex));
			}
			finally
			{
				// The stream is closed on every path, and close errors are ignored.
				if (out != null)
				{
					try
					{
						out.close();
					}
					catch (IOException ex)
					{
						// NOP
					}
				}
			}
		}

		return res;
	}

	/* -------------------------------------
	 * Image operations.
	 * ------------------------------------- */

	public static Bitmap renderPhoto(Bitmap src, Matrix matrix, boolean grayscale, String stamp)
	{
		Bitmap res = null;

		RectF windowRect = null; RectF imageRect;
		int windowWidth, windowHeight; boolean transformed;

		windowWidth = src.getWidth();
		windowHeight = src.getHeight();
		imageRect = new RectF(0.0f, 0.0f, windowWidth, windowHeight);
		transformed = false;

		// Up to three allocation attempts; each out-of-memory scales the caller's matrix in place
		// by 0.75, which also makes an identity matrix non-identity so the size is recomputed;
		// e.g. 4000x3000 becomes 3000x2250, then 2250x1688. After the third failure null is
		// returned.
		for (int i = 0; ; i++)
		{
			// Compute the size of the transformed bitmap
			if (!matrix.isIdentity())
			{
				windowRect = new RectF(); matrix.mapRect(windowRect, imageRect);
				windowWidth = Math.round(windowRect.width()); windowHeight = Math.round(windowRect.height());

				transformed = true;
			}

			try
			{
				// Grayscale uses RGB_565, 16 bits per pixel instead of 32, halving the memory.
				res = Bitmap.createBitmap(windowWidth, windowHeight, grayscale ?
					Bitmap.Config.RGB_565: Bitmap.Config.ARGB_8888);

				break;
			}
			catch (OutOfMemoryError ex)
			{
				if (i >= 2)
				{
					res = null; break;
				}

				// Release whatever we can
				App.NativeOnLowMemory();

				// Try again with a smaller picture
				System.gc();

				matrix.postScale(0.75f, 0.75f);
			}
		}

		if (res != null)
		{
			res.setDensity(src.getDensity());
			Canvas canvas = new Canvas(res);

			Paint paint = null;

			if (grayscale)
			{
				ColorMatrix colorMatrix = new ColorMatrix();
				colorMatrix.setSaturation(0);

				paint = new Paint();
				paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
			}

			// A rotation can map the image to negative coordinates, e.g. 90 degrees about the
			// origin moves x to minus the height, so translating by the mapped left and top brings
			// it back inside the bitmap.
			if (transformed)
			{
				// Move the transformed image to the top left corner
				canvas.translate(-windowRect.left, -windowRect.top);
				canvas.concat(matrix);
			}

			canvas.drawBitmap(src, 0.0f, 0.0f, paint);

			if (stamp != null)
			{
				// Stamp picture
				TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
				textPaint.setColor(Color.YELLOW);
				textPaint.setShadowLayer(1, 1, 1,
					Color.argb(0x01, 0xff, 0x8c, 0x00));

				// Font size and margin scale with the smaller picture dimension
				final float FontSize = 12.0f * (((windowWidth < windowHeight) ?
					windowWidth : windowHeight) / 288.0f) + 0.5f;
				// Worked sizes: a smaller side of 1080 gives 1080/288 = 3.75, a font of 45.5 cut
				// to 45, and a margin of 30.5 cut to 30.
				textPaint.setTextSize((int)FontSize);

				final float TextMargin = 8.0f * (((windowWidth < windowHeight) ?
					windowWidth : windowHeight) / 288.0f) + 0.5f;
				// The text wraps within the bitmap width less a margin on each side.
				final int TextWrapWidth = canvas.getWidth() - (int)TextMargin * 2;

				// ALIGN_OPPOSITE right-aligns each line of left-to-right text.
				StaticLayout textLayout = new StaticLayout(stamp, textPaint, TextWrapWidth,
					Layout.Alignment.ALIGN_OPPOSITE, 1, 0, false);

				// Place the text in the bottom right corner
				float textTop = windowHeight - textLayout.getHeight() - (int)TextMargin;

				// Set the identity matrix first
				canvas.setMatrix(null);
				// After the matrix is reset, coordinates are in output pixels; the layout is
				// TextWrapWidth wide, so this x puts its right edge one margin from the right.
				canvas.translate(windowWidth - TextWrapWidth - (int)TextMargin, textTop);
				textLayout.draw(canvas);
			}

			// Detaches the bitmap from the canvas before it is returned.
			canvas.setBitmap(null);
		}

		return res;
	}

}
