/*
 * The host's part: the phone's camera2 device, Robolectric's ShadowCameraDeviceImpl that, like the framework,
 * calls back a session without a handler on the looper of the thread that asked for it.
 */
package engine;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class ShadowCameraDeviceImpl extends org.robolectric.shadows.ShadowCameraDeviceImpl
{
	@Override
	@Implementation
	protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
		throws CameraAccessException
	{
		super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
	}
}
