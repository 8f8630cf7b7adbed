/*
 * The host's part: the phone's old-API camera, Robolectric's ShadowCamera with what the lens does. Focusing
 * ends at once (the callback comes through the looper, as on a phone), and a picture is a JPEG of the scene
 * (Media.scene) at the picture size the app set, delivered through the looper too. The camera opened last is the
 * one in use, whose preview Media.frame feeds.
 */
package engine;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Camera.class)
public class ShadowCamera extends org.robolectric.shadows.ShadowCamera
{
	static Camera inUse;

	@RealObject
	private Camera camera;

	@Implementation
	protected static Camera open(int id)
	{
		return inUse = org.robolectric.shadows.ShadowCamera.open(id);
	}

	@Implementation
	protected static Camera open()
	{
		return inUse = org.robolectric.shadows.ShadowCamera.open();
	}

	@Override
	@Implementation
	protected void autoFocus(Camera.AutoFocusCallback callback)
	{
		super.autoFocus(callback);
		// Always succeeds here; a phone can report false.
		new Handler(Looper.getMainLooper()).post(() -> {
			if (hasRequestedAutoFocus())
				invokeAutoFocusCallback(true, camera);
		});
	}

	@Override
	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg)
	{
		// Unlike the framework, no running preview is needed.
		Camera.Size size = camera.getParameters().getPictureSize();
		byte[] picture = Media.jpeg(size.width, size.height);
		new Handler(Looper.getMainLooper()).post(() -> {
			if (shutter != null)
				shutter.onShutter();
			if (raw != null)
				raw.onPictureTaken(null, camera);
			if (jpeg != null)
				jpeg.onPictureTaken(picture, camera);
		});
	}
}
