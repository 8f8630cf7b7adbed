/*
 * The host's part: a camera2 capture session of the phone's camera, Robolectric's shadow with what the camera does
 * with a single capture: an image reader among the request's targets gets a JPEG of the scene at its size
 * (through ShadowImageReader), and the capture completes with the focus locked when the request triggered
 * focusing (cancelled when it cancelled it) and the exposure converged. Repeating requests give no frames.
 */
package engine;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.TotalCaptureResultBuilder;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowCameraCaptureSessionImpl extends org.robolectric.shadows.ShadowCameraCaptureSessionImpl
{
	@RealObject
	private CameraCaptureSessionImpl session;
	private int sequence;

	@Override
	@Implementation
	protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
	{
		for (Surface target : request.getTargets())
			ShadowImageReader.expose(target);
		Integer trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
		int focus = trigger == null || trigger == CaptureRequest.CONTROL_AF_TRIGGER_IDLE ? CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED
			: trigger == CaptureRequest.CONTROL_AF_TRIGGER_START ? CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
			: CaptureResult.CONTROL_AF_STATE_INACTIVE;
		TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
			.set(CaptureResult.CONTROL_AF_STATE, focus)
			.set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
			.setSequenceId(++sequence).build();
		if (callback != null)
			(handler != null ? handler : new Handler(Looper.myLooper())).post(() -> callback.onCaptureCompleted(session, request, result));
		return sequence;
	}

	@Implementation
	protected void stopRepeating()
	{
	}
}
