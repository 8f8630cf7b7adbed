/*
 * The host's part: a camera2 capture session of the phone's camera, Robolectric's shadow with what the camera does
 * with a single capture: an image reader among the request's targets gets a JPEG of the scene at its size
 * (through ShadowImageReader), and the capture completes with the exposure converged and the focus as the lens
 * has it: locked from a request that triggered focusing until one cancels it (inactive then), else passively
 * focused. A repeating request gives one frame, completed the same way, when it is set.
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
	private boolean locked;

	@Override
	@Implementation
	protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
	{
		for (Surface target : request.getTargets())
			ShadowImageReader.expose(target);
		return complete(request, callback, handler);
	}

	@Override
	@Implementation
	protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
	{
		// Gives one frame; the framework keeps capturing until the request is stopped or replaced.
		return complete(request, callback, handler);
	}

	private synchronized int complete(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
	{
		Integer trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
		if (trigger != null && trigger != CaptureRequest.CONTROL_AF_TRIGGER_IDLE)
			locked = trigger == CaptureRequest.CONTROL_AF_TRIGGER_START;
		int focus = locked ? CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
			: trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_CANCEL ? CaptureResult.CONTROL_AF_STATE_INACTIVE
			: CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
		TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
			.set(CaptureResult.CONTROL_AF_STATE, focus)
			.set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
			.setSequenceId(++sequence).build();
		if (callback != null)
			(handler != null ? handler : new Handler(Looper.myLooper())).post(() -> callback.onCaptureCompleted(session, request, result));
		return sequence;
	}

	/**
	 * Empty here; the framework ends the repeating request and tells the callback.
	 */
	@Implementation
	protected void stopRepeating()
	{
	}
}
